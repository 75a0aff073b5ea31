/*
 * Fetches XML over HTTP and turns it into values for the app: paged city search results, a place's
 * short name and timezone, current conditions with five forecast days, and nearby webcams with
 * their pictures. City search and webcams go through openUrl and a DOM parse. The weather and
 * timezone queries use pull parsers that fill a holder object created for each call, first from
 * the query page and then from the link URLs that page lists, stopping early once the needed
 * fields are set. The forecast parsers nest as forecast, simpleforecast, forecastday, and the
 * simpleforecast level numbers forecastday elements in document order to pick each day's slot. The
 * only state kept between calls is the city search page counter and its next-page flag, so the
 * order of queryCityName calls on one instance matters.
 */
package com.dorrezo.moxiworld;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Retrieves city search results and weather data from wunderground
 */
public class WeatherAdapter {

    /**
     * Tag passed to every Log call in this class.
     */
    private static final String TAG = "WeatherAdapter";

    /*
     * 도시 검색 및 wunderground 관련 프리픽스 
     */
    private static final String URL_PREFIX_FIND_CITYNAME = "http://api.citysearch.example/service/world/citysearch/?entity=local&place="; 

    /**
     * Weather page query used by queryWeatherFromLocationName and queryTimezoneLocation; both
     * append the input URL-encoded as UTF-8, so a space becomes + and a comma becomes %2C.
     */
    private static final String URL_PREFIX = "http://www.wunderground.com/cgi-bin/findweather/getForecast?brand=YOUR_BRAND_ID&query=";

    /**
     * The coordinates are appended after query= as "latitude,longitude", URL-encoded.
     */
    private static final String URL_PREFIX_WEBCAM = "http://www.wunderground.com/cgi-bin/findweather/getWebcams?brand=YOUR_BRAND_ID&query=";

    /**
     * Length of every forecast array. getForecastDayParser writes periods 2 to 7 to indices 0 to
     * 5, so this must stay at least 6 or period 7 would index past the end.
     */
    private static final int MAX_FORECAST_DAY = 6;

    private static final int PARSERERROR = -1;

    /**
     * Written by each queryCityName response (true when its count is above 99) and read by the
     * next call to choose between the following page and page 1.
     */
    private boolean bExistNextPage = false;

    /**
     * True after a search whose count was above 99; the next queryCityName call then fetches page
     * mCitySearchPage + 1, whatever word it is given.
     */
    public boolean isExistNextPage() {
        return bExistNextPage;
    }

    /**
     * Lets callers override the flag. Setting false before a new search makes the next
     * queryCityName start again at page 1, since the page counter is only reset through this flag.
     */
    public void setExistNextPage(boolean existNextPage) {
        bExistNextPage = existNextPage;
    }

    /**
     * One-based page number sent with the last city search; it only moves forward while
     * bExistNextPage stays true.
     */
    private int mCitySearchPage = 1;

    /**
     * Holder that the weather pull parsers fill across several pages during one call. Strings
     * start as "" so TextUtils.isEmpty treats an unset field as missing; the forecast arrays start
     * full of null, which convertEpochTime and convertIconId also treat as missing.
     */
    private class WeatherInfoValueFromXml {
        public String location_name = "";
        public String cur_observation_epoch = "";
        public String cur_weather = "";
        public String cur_temp_c = "";
        public String cur_icon = "";
        public String cur_high = "";
        public String cur_low = "";
        public String cur_latitude = "";
        public String cur_longitude = "";
        public ArrayList<String>  links = new ArrayList<String>();
        /**
         * Slot i holds the forecastday numbered i + 2; the first forecastday goes to cur_high and
         * cur_low instead.
         */
        public String[] forecast_epoch = new String[MAX_FORECAST_DAY];

        public String[] forecast_high = new String[MAX_FORECAST_DAY];
        public String[] forecast_low = new String[MAX_FORECAST_DAY];
        public String[] forecast_d_conditions = new String[MAX_FORECAST_DAY];
        public String[] forecast_nt_conditions = new String[MAX_FORECAST_DAY];
        public String[] forecast_d_icon = new String[MAX_FORECAST_DAY];	// Day's icon
        public String[] forecast_nt_icon = new String[MAX_FORECAST_DAY];
    }

    /**
     * Holder for queryTimezoneLocation. Every string field is filled only while it is empty, so
     * the first page that supplies a value keeps it.
     */
    private class WeatherSimpleInfoValueFromXml {
        public String city_name = "";
        public String location_name = "";
        public String time_zone = "";
        public String is_dst = "";
        public ArrayList<String>  links = new ArrayList<String>();
    }

    /**
     * One city search hit, holding a local_name/local_state pair and a name/state pair as the
     * search XML gives them.
     */
    public static class CityItem {
        String mLocalName;
        String mLocalState;
        String mName;
        String mState;

        CityItem(String LocalName, String LocalState, String Name, String State){
            mLocalName = LocalName;
            mLocalState = LocalState;
            mName = Name;
            mState = State;
        }
        
        /**
         * Splits each argument at its first comma and trims both halves, so "Springfield , IL"
         * gives "Springfield" and "IL", and "A, B, C" gives "A" and "B, C". Each argument needs a
         * comma: otherwise indexOf returns -1 and substring(0, -1) throws
         * StringIndexOutOfBoundsException.
         */
        CityItem(String LocalNameAndState, String NameAndState){
            int comma;
            comma = LocalNameAndState.indexOf(',');
            mLocalName = LocalNameAndState.substring(0, comma).trim();
            mLocalState = LocalNameAndState.substring(comma + 1, LocalNameAndState.length()).trim();
            
            comma = NameAndState.indexOf(',');
            mName = NameAndState.substring(0, comma).trim();
            mState = NameAndState.substring(comma + 1, NameAndState.length()).trim();
            
        }

        /**
         * Joins name and state with ", ", e.g. "Springfield" and "IL" give "Springfield, IL", the
         * trimmed form of what the two-argument constructor splits.
         */
        String getLocalCityName() {
            return new StringBuilder().append(mLocalName).append(", ").append(mLocalState).toString();
        }

        String getCityName() {
            return new StringBuilder().append(mName).append(", ").append(mState).toString();
        }
    }

    /**
     * This order must stay in step with WeatherIconId, because the entry at index i maps to
     * constant i + 1. convertIconId takes the longest entry that occurs in the icon string.
     */
    private String[] WeatherIcons 
            = {
            "chanceflurries",
            "chancerain",
            "chancesleet",
            "chancesnow",
            "chancetstorms",
            "clear",
            "cloudy",
            "flurries",
            "fog",
            "hazy",
            "mostlycloudy",
            "mostlysunny",
            "partlycloudy",
            "partlysunny",
            "rain",
            "sleet",
            "snow",
            "sunny",
            "tstorms",
            "unknown"};

    /**
     * Calling getResponseCode sends the request, so on return the connection is open and its body
     * ready to read. Any status but 200 becomes a plain Exception whose message ends with the
     * code, e.g. "Invalid HttpResponseCode404".
     */
    private URLConnection openUrl(URL url) throws Exception {
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        if(urlConn.getResponseCode()!=HttpURLConnection.HTTP_OK){
            throw new Exception("Invalid HttpResponseCode"+urlConn.getResponseCode());
        }
        return urlConn;
    }

    /**
     * Builds a DOM tree from the connection's body with a new DocumentBuilderFactory each call. A
     * parser that rejects either feature name throws ParserConfigurationException, which is caught
     * so the parse still runs with that parser's defaults.
     */
    private Document parseDocumentFromConnection(URLConnection urlConn) throws Exception {
        DocumentBuilderFactory dbf;
        DocumentBuilder builder;
        dbf = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities from the downloaded document
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // The parser does not support these features
        }
        builder = dbf.newDocumentBuilder();
        return builder.parse(urlConn.getInputStream());
    }

    /**
     * 도시명 쿼리
     * @param strWord 검색어
     * @return 도시명이 저장된 Vector
     * @throws Exception if the request or the parsing fails
     */
    public Vector<CityItem> queryCityName(String strWord ) throws Exception {
    	// check exist next page
    	if (bExistNextPage == true) {
    		// A previous result with more pages moves on to the next page; otherwise the counter
    		// restarts at 1. Example: counts of 150, 150 and then 40 fetch pages 1, 2 and 3, and
    		// the call after that goes back to page 1.
    		mCitySearchPage++;
    	} else {
    		mCitySearchPage = 1;
    	}
    	String strPage = Integer.toString(mCitySearchPage);
        // The word is URL-encoded as UTF-8 and the page number goes last, e.g. "new york" on page
        // 2 ends the URL with "place=new+york&page=2".
        String urlPath = URL_PREFIX_FIND_CITYNAME + URLEncoder.encode(strWord, "UTF-8") + "&page=" + strPage;
        int itemCount = 0;
        Vector<CityItem> strCityList = null;
        URL url = new URL(urlPath);
        
        URLConnection urlConn;
        
        // A failed connect or non-200 status is logged and the request is tried once more; a
        // second failure ends the call with an exception.
        try {
            urlConn = openUrl(url);
        } catch(Exception e) {            
            Log.w(TAG, url.toString());
            Log.w(TAG, "connectParse failed:"+e.toString());
            try {
                urlConn = openUrl(url);
            } catch (Exception e1) {
                Log.w(TAG, "retry - connectParse failed:"+e.toString());
                throw e;
            }
        }
        
        Document document;
        
        try {
            // Parse failures are logged and rethrown unchanged.
            document = parseDocumentFromConnection(urlConn);
        } catch (Exception e) {
            Log.w(TAG, "parseDocumentFromConnection failed:"+e.toString());
            throw e;
        }
        
        Element order = document.getDocumentElement();
        
        // The response must hold a count element whose first child is integer text, since parseInt
        // throws NumberFormatException otherwise. That count sets the paging flag and caps the
        // number of items read.
        NodeList items = order.getElementsByTagName("count");
        itemCount = Integer.parseInt(
            items.item(0).getFirstChild().getNodeValue().trim());
        
        // More than 99 hits means another page exists: a count of 100 sets the flag, a count of 99
        // clears it.
        if (itemCount > 99) {
        	bExistNextPage = true;
        } else {
        	bExistNextPage = false;
        }

        // The four lists are matched by position, so the i-th local_name, local_state, name and
        // state make one CityItem. getElementsByTagName collects these names at any depth, in
        // document order.
        NodeList local_names = order.getElementsByTagName("local_name");
        NodeList local_state = order.getElementsByTagName("local_state");
        NodeList city = order.getElementsByTagName("name");
        NodeList state = order.getElementsByTagName("state");
        
        // Reads no more items than the shortest list or the count allows, and never fewer than
        // zero. Example: count 150 with 100 of each element gives 100 items; count 3 with 100 of
        // each gives 3; a negative count gives none.
        int listCount = Math.min(Math.min(local_names.getLength(), local_state.getLength()),
                Math.min(city.getLength(), state.getLength()));
        int cityCount = Math.max(0, Math.min(itemCount, listCount));
        
        strCityList = new Vector<CityItem>(cityCount);
        
        for (int i=0;i<cityCount;i++){
        	
        	// Each matched element needs a text first child, which is trimmed before it is stored.
        	CityItem city_item = new CityItem(local_names.item(i).getFirstChild().getNodeValue().trim(),
            	local_state.item(i).getFirstChild().getNodeValue().trim(),
            	city.item(i).getFirstChild().getNodeValue().trim(),
                state.item(i).getFirstChild().getNodeValue().trim());
        	
             strCityList.add(city_item);
        }
        
        return strCityList;
    }
    
    /**
     * Looks up a zip code or city text and returns city_short, city and timezone, or null when no
     * page yields a full location name. With bIsKeyword true, city is the full name from the XML;
     * otherwise it is the input string as given.
     */
    public ContentValues queryTimezoneLocation(String zipCodeOrCity, boolean bIsKeyword) throws Exception {

        WeatherSimpleInfoValueFromXml weatherSimpleInfo = new WeatherSimpleInfoValueFromXml();
        
        try {            
        	// The first page is parsed with addLinks true, so it is the only page whose link URLs
        	// are collected.
        	URL url = new URL(URL_PREFIX
        			+ URLEncoder.encode(zipCodeOrCity, "UTF-8"));
        	loadingSimpleXmlPullParser(weatherSimpleInfo, url, true);
        } catch (Exception e) {
            // The rewrapped exception carries only the message; the original type and cause are
            // not passed on.
            throw new Exception(e.getMessage());
        }
        
        // Each link page is loaded with addLinks false, so nothing is added to links while this
        // for-each walks it. Adding here would make the iterator throw
        // ConcurrentModificationException. The simple loader fills a field only while it is empty,
        // so a later page can fill gaps but never replaces the first page's values.
        if (weatherSimpleInfo.links.size() > 0) {
        	for (String link : weatherSimpleInfo.links) {
        		if (TextUtils.isEmpty(link) == false) {
        			try {
	        			URL url = new URL(link);
	        			loadingSimpleXmlPullParser(weatherSimpleInfo, url, false);
        			} catch (Exception e) {
        	            throw new Exception(e.getMessage());
        	        }
	        		// Following links stops once both the short city name and the timezone are
	        		// known; location_name is not part of this test.
	        		if (TextUtils.isEmpty(weatherSimpleInfo.city_name) == false &&
	        				TextUtils.isEmpty(weatherSimpleInfo.time_zone) == false) {
	        			break;
	        		}
        		}
        	}
        }
        
        ContentValues dayWeatherInfo = null;
        // Without a full location name the result is null, even if a timezone or city was found.
        if (TextUtils.isEmpty(weatherSimpleInfo.location_name) == false) {
        	dayWeatherInfo = new ContentValues();
        	dayWeatherInfo.put("city_short", weatherSimpleInfo.city_name);
        	if (bIsKeyword == true) {
        		dayWeatherInfo.put("city", weatherSimpleInfo.location_name);
        	} else {
        		dayWeatherInfo.put("city", zipCodeOrCity);
        	}
        	// An empty or missing tz_long falls back to "GMT".
        	dayWeatherInfo.put("timezone", TextUtils.isEmpty(weatherSimpleInfo.time_zone) == false ? weatherSimpleInfo.time_zone : "GMT");
        }
        
        return dayWeatherInfo;
    }

    /**
     * Webcams near the given coordinates. Each entry holds the cam's "name", "updated" (when its
     * picture was last updated) and "image" (the picture's URL). An empty Vector means none.
     */
    public Vector<ContentValues> queryWebCams(String latitude, String longitude) throws Exception {
        // Example: latitude "37.5" and longitude "127.0" are sent as query=37.5%2C127.0, because
        // URLEncoder turns the joining comma into %2C.
        URL url = new URL(URL_PREFIX_WEBCAM + URLEncoder.encode(latitude + "," + longitude, "UTF-8"));
        // openUrl throws on any non-200 status before parsing begins; unlike queryCityName there
        // is no second attempt.
        Element order = parseDocumentFromConnection(openUrl(url)).getDocumentElement();

        // Every webcam element at any depth becomes one entry, in document order; none found gives
        // an empty Vector of capacity 0.
        NodeList cams = order.getElementsByTagName("webcam");
        Vector<ContentValues> camList = new Vector<ContentValues>(cams.getLength());
        for (int i = 0; i < cams.getLength(); i++) {
            Element cam = (Element) cams.item(i);
            ContentValues values = new ContentValues();
            // Each webcam must contain name, updated and image elements at some depth; the first
            // of each is used, with surrounding whitespace trimmed.
            values.put("name", cam.getElementsByTagName("name").item(0).getTextContent().trim());
            values.put("updated", cam.getElementsByTagName("updated").item(0).getTextContent().trim());
            values.put("image", cam.getElementsByTagName("image").item(0).getTextContent().trim());
            camList.add(values);
        }
        return camList;
    }

    /**
     * Downloads a webcam picture; null when it cannot be decoded.
     */
    public Bitmap queryWebCamImage(String imageUrl) throws Exception {
        // Any non-200 status throws from openUrl before the body is handed to BitmapFactory.
        return BitmapFactory.decodeStream(openUrl(new URL(imageUrl)).getInputStream());
    }

    /**
     * Builds the display values for one location: current temperature and conditions, coordinates,
     * today's high and low, and five forecast days, or null when no page gave a location name.
     */
    public ContentValues queryWeatherFromLocationName(String locationName) throws Exception {

    	WeatherInfoValueFromXml weatherInfo = new WeatherInfoValueFromXml();
        
        try {            
            URL url = new URL(URL_PREFIX
            		+ URLEncoder.encode(locationName, "UTF-8"));
            // Only this first load records link URLs; the later loads in the loop below walk the
            // list built here.
            loadingXmlPullParser(weatherInfo, url, true);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }

        // Link pages are loaded with addLinks false, so links is not appended to while this
        // for-each walks it. Only location_name keeps its first value. The other current fields
        // and the forecast slots take the values of the last loaded page that contains them.
        if (weatherInfo.links.size() > 0) {
        	for (String link : weatherInfo.links) {
        		if (TextUtils.isEmpty(link) == false) {
        			try {
	        			URL url = new URL(link);
	        			loadingXmlPullParser(weatherInfo, url, false);
        			} catch (Exception e) {
        	            throw new Exception(e.getMessage());
        	        }
	        		// Link pages are fetched in order until the location name, current conditions
	        		// text and Celsius temperature are all set; the remaining links are not
	        		// requested.
	        		if (TextUtils.isEmpty(weatherInfo.location_name) == false &&
	        				TextUtils.isEmpty(weatherInfo.cur_weather) == false &&
	        				TextUtils.isEmpty(weatherInfo.cur_temp_c) == false) {
	        			break;
	        		}
        		}
        	}
        }
        
        ContentValues dayWeatherInfo = null;
        // Without a location name the whole result is null, even when other fields were filled.
        if (TextUtils.isEmpty(weatherInfo.location_name) == false) {
	        dayWeatherInfo = new ContentValues();

	        // Current Conditions
	        dayWeatherInfo.put("curr", weatherInfo.cur_temp_c);
			// Epoch seconds become milliseconds, with 0 standing for a missing value; non-numeric
			// text makes this call throw NumberFormatException out of the method.
			dayWeatherInfo.put("day0", convertEpochTime(weatherInfo.cur_observation_epoch));
			// Icon text becomes a WeatherIconId number, 20 when it is missing or matches nothing.
			dayWeatherInfo.put("icon0", convertIconId(weatherInfo.cur_icon));
			// high0 and low0 come from the first forecastday (period 1), because
			// getCurrentObservationParser does not read a high or low.
			dayWeatherInfo.put("high0", weatherInfo.cur_high);
			dayWeatherInfo.put("low0", weatherInfo.cur_low);
			dayWeatherInfo.put("brief0", weatherInfo.cur_weather);
			dayWeatherInfo.put("latitude", weatherInfo.cur_latitude);
			dayWeatherInfo.put("longitude", weatherInfo.cur_longitude);

			// Daily Forecasts
			dayWeatherInfo.put("day1", convertEpochTime(weatherInfo.forecast_epoch[0]));
			dayWeatherInfo.put("day2", convertEpochTime(weatherInfo.forecast_epoch[1]));
			dayWeatherInfo.put("day3", convertEpochTime(weatherInfo.forecast_epoch[2]));
			dayWeatherInfo.put("day4", convertEpochTime(weatherInfo.forecast_epoch[3]));
			dayWeatherInfo.put("day5", convertEpochTime(weatherInfo.forecast_epoch[4]));

			// Key suffix n from 1 to 5 reads array slot n - 1, which holds the forecastday
			// numbered n + 1; slot 5 (the seventh forecastday) is filled by the parser but not
			// placed here.
			dayWeatherInfo.put("high1", weatherInfo.forecast_high[0]);
			dayWeatherInfo.put("low1", weatherInfo.forecast_low[0]);
			dayWeatherInfo.put("high2", weatherInfo.forecast_high[1]);
			dayWeatherInfo.put("low2", weatherInfo.forecast_low[1]);
			dayWeatherInfo.put("high3", weatherInfo.forecast_high[2]);
			dayWeatherInfo.put("low3", weatherInfo.forecast_low[2]);
			dayWeatherInfo.put("high4", weatherInfo.forecast_high[3]);
			dayWeatherInfo.put("low4", weatherInfo.forecast_low[3]);
			dayWeatherInfo.put("high5", weatherInfo.forecast_high[4]);
			dayWeatherInfo.put("low5", weatherInfo.forecast_low[4]);

			// Only daytime icons and conditions go into the result; the night values stay in the
			// holder.
			dayWeatherInfo.put("icon1", convertIconId(weatherInfo.forecast_d_icon[0]));
			dayWeatherInfo.put("icon2", convertIconId(weatherInfo.forecast_d_icon[1]));
			dayWeatherInfo.put("icon3", convertIconId(weatherInfo.forecast_d_icon[2]));
			dayWeatherInfo.put("icon4", convertIconId(weatherInfo.forecast_d_icon[3]));
			dayWeatherInfo.put("icon5", convertIconId(weatherInfo.forecast_d_icon[4]));

			dayWeatherInfo.put("brief1", weatherInfo.forecast_d_conditions[0]);
			dayWeatherInfo.put("brief2", weatherInfo.forecast_d_conditions[1]);
			dayWeatherInfo.put("brief3", weatherInfo.forecast_d_conditions[2]);
			dayWeatherInfo.put("brief4", weatherInfo.forecast_d_conditions[3]);
			dayWeatherInfo.put("brief5", weatherInfo.forecast_d_conditions[4]);    
        }
        return dayWeatherInfo;
    }

    /**
     * Numbers placed in icon0 to icon5. UNKNOWN doubles as the starting value in convertIconId, so
     * it must stay equal to the position of "unknown" in WeatherIcons plus one.
     */
    private class WeatherIconId {
        public static final int CHANCE_FLURRIES = 1;
        public static final int CHANCE_RAIN = 2;
        public static final int CHANCE_SLEET = 3;
        public static final int CHANCE_SNOW = 4;
        public static final int CHANCE_TSTORMS = 5;
        public static final int CLEAR = 6;
        public static final int CLOUDY = 7;
        public static final int FLURRIES = 8;
        public static final int FOG = 9;
        public static final int HAZY = 10;
        public static final int MOSTLY_CLOUDY = 11;
        public static final int MOSTLY_SUNNY = 12;
        public static final int PARTLY_CLOUDY = 13;
        public static final int PARTLY_SUNNY = 14;
        public static final int RAIN = 15;
        public static final int SLEET = 16;
        public static final int SNOW = 17;
        public static final int SUNNY = 18;
        public static final int TSTORMS = 19;
        public static final int UNKNOWN = 20;
    }

    /**
     * Entry i of WeatherIcons maps to i + 1, the matching WeatherIconId constant. The longest entry
     * that occurs anywhere in the string wins. For example, a value containing "chancerain" also
     * holds "rain" but yields 2 (CHANCE_RAIN), and "partlycloudy" yields 13, not 7 (CLOUDY). Null,
     * empty, "NA", "N/A" or no match give UNKNOWN (20).
     */
    private int convertIconId(String imageUrl) {
    	
    	// Starts at UNKNOWN so input that matches nothing, or is rejected by the checks below,
    	// returns 20.
    	int result = WeatherIconId.UNKNOWN;
    	
    	// Null, empty and the exact strings "NA" and "N/A" skip the search; "NA" inside a longer
    	// string does not.
    	if (TextUtils.isEmpty(imageUrl) == false && 
    			imageUrl.equals("NA") == false &&
    			imageUrl.equals("N/A") == false && 
    			imageUrl.length() > 0) {
			for (int i=0;i < WeatherIcons.length;i++) {
				// WeatherIcons[result - 1] is read only after a match, when result - 1 is the
				// index of the best entry so far. The strict greater-than keeps the earlier entry
				// on equal length: a string holding both "clear" and "sleet" returns 6.
				if (imageUrl.contains(WeatherIcons[i]) && (result == WeatherIconId.UNKNOWN
						|| WeatherIcons[i].length() > WeatherIcons[result - 1].length())) {
					result = i + 1;
				}
			}
    	}
    	return result;
    }

    /**
     * Turns epoch seconds held as text into milliseconds. Null, empty, "NA" and "N/A" give 0; any
     * other text that is not a plain integer makes Long.parseLong throw NumberFormatException.
     */
    private long convertEpochTime(String displayEpochTime) {
    	if (TextUtils.isEmpty(displayEpochTime) == true) {
    		return 0;
    	}
    	if (displayEpochTime.equals("NA") == true || displayEpochTime.equals("N/A") == true) {
    		return 0;
    	}
    	// Example: "1700000000" gives 1700000000000.
    	return Long.parseLong(displayEpochTime)*1000;
    }
    
    /**
     * Fills weatherInfo from the XML at url. With addLinks true, link text is added to
     * weatherInfo.links; with false, link elements are read past without being stored.
     */
    public void loadingXmlPullParser(WeatherInfoValueFromXml weatherInfo, URL url, boolean addLinks) throws Exception {
    	// The connection is opened outside the try, so a failed connect or non-200 status reaches
    	// the caller, while any failure during parsing is only logged and leaves weatherInfo
    	// partly filled.
    	URLConnection urlConnection = openUrl(url);
    	
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            
            // Reads the body through a 2048-byte buffer and tells the parser to decode it as
            // UTF-8.
            parser.setInput(new BufferedInputStream(urlConnection.getInputStream(),2048), "utf-8");

            int eventType = parser.getEventType();

            // Handled elements are read by their helper through their own end tag, so this loop
            // next sees what follows them. An element with no handler leaves its end tag to this
            // loop, which then returns, so an unhandled element ahead of the wanted ones ends the
            // pass.
            while (true) {
            	
                /* next() method will block until some content has been read   */
                eventType = parser.next();

                /* Stop at the first end tag or at the end of the document     */
                if (eventType == XmlPullParser.END_TAG || eventType == XmlPullParser.END_DOCUMENT) {
                    return;
                }

                /* Found tag                                                   */
                if (eventType == XmlPullParser.START_TAG) {
                    
                    String tag = parser.getName();
                    if (tag == null) continue;
                    
                    /* Handle tags that we choose to understand                */
                    switch (eventType) {
                        case XmlPullParser.START_TAG: {
                            
                            // Each helper called here returns with the parser on the end tag of
                            // the element it was given, or at the end of the document.
                            if (tag.equals("link") == true) {
                            	readLinks(parser, eventType, weatherInfo, addLinks);
                            } else if (tag.equals("current_observation") == true) {
                            	getCurrentObservationParser(parser, eventType, weatherInfo);
                            } 
                            
                            if (tag.equals("forecast") == true) {
                            	getForecastParser(parser, eventType, weatherInfo);	
                            } 
                            
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.v(TAG, "Error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Once a link element is met, this reads on to the end of the document. The text of that link
     * and of every later link is gathered when addLinks is true, and all other elements are passed
     * over. A current_observation or forecast placed after the first link is therefore not parsed
     * in the same pass.
     */
    private void readLinks(XmlPullParser parser, int eventType, 
    		WeatherInfoValueFromXml weatherInfo, boolean addLinks) 
    		throws XmlPullParserException, IOException {

    	// Starts on the start tag the caller found, so that first link is read before the parser
    	// moves. Nameless events, such as whitespace text between elements, are stepped over here.
    	while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
			String tag = parser.getName();

			if (tag == null) {
				parser.next();
				continue;
			}
			
            if (tag.equals("link") == true) {
	            while (true) {
	                /* next() method will block until some content has been read   */
	                eventType = parser.next();
	                
	                if (eventType == XmlPullParser.END_DOCUMENT) {
	                	break;
	                } else if (eventType == XmlPullParser.END_TAG && 
	            			parser.getName().equals("link")) {
	                	break;
	                }

	            	if (eventType == XmlPullParser.TEXT && addLinks == true) {
	            		// Each text event inside the link becomes one entry, later opened as a URL
	            		// by the query methods; with addLinks false the text is read and dropped.
	            		weatherInfo.links.add(parser.getText());
	            	}
	            }
            } 
			// Steps past the current event, which after a link is its end tag.
			parser.next();
    	}
    }
    
    /**
     * Same walk as the overload above, storing link text in the simple holder instead; the two
     * copies must be changed together.
     */
    private void readLinks(XmlPullParser parser, int eventType, 
    		WeatherSimpleInfoValueFromXml weatherSimpleInfo, boolean addLinks) 
    		throws XmlPullParserException, IOException {

    	while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
			String tag = parser.getName();

			if (tag == null) {
				parser.next();
				continue;
			}
			
            if (tag.equals("link") == true) {
	            while (true) {
	                /* next() method will block until some content has been read   */
	                eventType = parser.next();
	                
	                if (eventType == XmlPullParser.END_DOCUMENT) {
	                	break;
	                } else if (eventType == XmlPullParser.END_TAG && 
	            			parser.getName().equals("link")) {
	                	break;
	                }

	            	if (eventType == XmlPullParser.TEXT && addLinks == true) {
	            		weatherSimpleInfo.links.add(parser.getText());
	            	}
	            }
            } 
			parser.next();
    	}
    }
    
    /**
     * Fills weatherSimpleInfo from the XML at url. addLinks decides, as in loadingXmlPullParser,
     * whether link text is stored.
     */
    public void loadingSimpleXmlPullParser(WeatherSimpleInfoValueFromXml weatherSimpleInfo, URL url, boolean addLinks) throws Exception {
    	// Connection errors reach the caller while parse errors are logged, as in
    	// loadingXmlPullParser. Only full, city, isdst and tz_long are read, and only into fields
    	// that are still empty.
    	URLConnection urlConnection = openUrl(url);
    	
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            
            parser.setInput(new BufferedInputStream(urlConnection.getInputStream(),2048), "utf-8");

            int eventType = parser.getEventType();

            // As in loadingXmlPullParser, the pass ends at the first end tag this loop sees. Parse
            // errors are logged and swallowed, leaving the fields read so far.
            while (true) {
            	
                /* next() method will block until some content has been read   */
                eventType = parser.next();

                /* Stop at the first end tag or at the end of the document     */
                if (eventType == XmlPullParser.END_TAG || eventType == XmlPullParser.END_DOCUMENT) {
                    return;
                }

                /* Found tag                                                   */
                if (eventType == XmlPullParser.START_TAG) {
                    
                    String tag = parser.getName();
                    if (tag == null) continue;
                    
                    /* Handle tags that we choose to understand                */
                    switch (eventType) {
                        case XmlPullParser.START_TAG: {
                            
                            if (tag.equals("link") == true) {
                            	readLinks(parser, eventType, weatherSimpleInfo, addLinks);
                            	continue;
                            } 

                            // Reads full and city at any depth inside current_observation until
                            // its end tag; other children are passed over.
                            if (tag.equals("current_observation") == true) {
                            	while (true) {
                            		/* next() method will block until some content has been read   */
                            		eventType = parser.next();
                            		
                            		if (eventType == XmlPullParser.END_DOCUMENT) {
                            			break;
                            		} else if (eventType == XmlPullParser.END_TAG && 
                            				parser.getName().equals("current_observation")) {
                            			break;
                            		}

                            		String subTag = parser.getName();
                            		if (subTag == null) continue;

                            		if (subTag.equals("full") == true) {
                            			// Filled only while empty, so a later page or a second
                            			// full element keeps the first value. When already set,
                            			// the element's text and end tag pass through the
                            			// enclosing loop unread.
                            			if (TextUtils.isEmpty(weatherSimpleInfo.location_name) == true) {
                                			while (true) {
                                        		/* next() method will block until some content has been read   */
                                        		eventType = parser.next();
                                        		
                                        		if (eventType == XmlPullParser.END_DOCUMENT) {
                                        			break;
                                        		} else if (eventType == XmlPullParser.END_TAG && 
                                        				parser.getName().equals("full")) {
                                        			break;
                                        		}
                                                
                                        		if (eventType == XmlPullParser.TEXT) {
                                                	// If the element yields several text events, the
                                                	// last one is kept.
                                                	weatherSimpleInfo.location_name = parser.getText();
                                        		}
                                        	}
                            			}
                                	} 

                            		if (subTag.equals("city") == true) {
                            			if (TextUtils.isEmpty(weatherSimpleInfo.city_name) == true) {
                                			while (true) {
                                				/* next() method will block until some content has been read   */
                                				eventType = parser.next();

                                				if (eventType == XmlPullParser.END_DOCUMENT) {
                                					break;
                                				} else if (eventType == XmlPullParser.END_TAG && 
                                						parser.getName().equals("city")) {
                                					break;
                                				}

                                				if (eventType == XmlPullParser.TEXT) {
                                					weatherSimpleInfo.city_name = parser.getText();
                                				}
                                			}
                            			}
                                	} 
                            	}
                            } 
                            
                            // Reads isdst and tz_long at any depth inside forecast, keeping the
                            // first value of each, as for current_observation above.
                            if (tag.equals("forecast") == true) {
                            	while (true) {
                            		/* next() method will block until some content has been read   */
                            		eventType = parser.next();
                            		
                            		if (eventType == XmlPullParser.END_DOCUMENT) {
                            			break;
                            		} else if (eventType == XmlPullParser.END_TAG && 
                            				parser.getName().equals("forecast")) {
                            			break;
                            		}

                            		String subTag = parser.getName();
                            		if (subTag == null) continue;
                            		if (subTag.equals("isdst") == true) {
                            			if (TextUtils.isEmpty(weatherSimpleInfo.is_dst) == true) {
                                			while (true) {
                                				/* next() method will block until some content has been read   */
                                				eventType = parser.next();

                                				if (eventType == XmlPullParser.END_DOCUMENT) {
                                					break;
                                				} else if (eventType == XmlPullParser.END_TAG && 
                                						parser.getName().equals("isdst")) {
                                					break;
                                				}

                                				if (eventType == XmlPullParser.TEXT) {
                                					weatherSimpleInfo.is_dst = parser.getText();
                                				}
                                			}
	                            		}
                            		} 

                            		// Once time_zone and city_name are both set,
                            		// queryTimezoneLocation fetches no further link pages.
                            		if (subTag.equals("tz_long") == true) {
	                        			if (TextUtils.isEmpty(weatherSimpleInfo.time_zone) == true) {
		                        			while (true) {
		                        				/* next() method will block until some content has been read   */
		                        				eventType = parser.next();

		                        				if (eventType == XmlPullParser.END_DOCUMENT) {
		                        					break;
		                        				} else if (eventType == XmlPullParser.END_TAG && 
		                        						parser.getName().equals("tz_long")) {
		                        					break;
		                        				}

		                        				if (eventType == XmlPullParser.TEXT) {
		                        					weatherSimpleInfo.time_zone = parser.getText();
		                        				}
		                        			}
	                        			}
                            		} 
                            	}
                            } 
                            
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        	Log.e(TAG, "Error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads current_observation up to its end tag. location_name keeps the first value it ever
     * receives, while latitude, longitude, observation_epoch, weather, temp_c and icon are
     * overwritten by every element of that name at any depth inside, so the last one in document
     * order wins, on this page and across link pages.
     */
    private void getCurrentObservationParser(XmlPullParser parser, int eventType, WeatherInfoValueFromXml weatherInfo) 
    			throws XmlPullParserException, IOException {
    	while (true) {
    		/* next() method will block until some content has been read   */
    		eventType = parser.next();
    		
    		if (eventType == XmlPullParser.END_DOCUMENT ||
    			(eventType == XmlPullParser.END_TAG &&
    				parser.getName().equals("current_observation"))) {
    			break;
    		}

    		String tag = parser.getName();
    		String innerTag = "";
    		if (tag == null) continue;

    		if (innerTag.length() == 0 || tag.equals(innerTag) == true) {
    			if (tag.equals("full") == true) {
    				innerTag = "full";
        			// Only the first location name is kept, so link pages cannot rename the place.
        			if (TextUtils.isEmpty(weatherInfo.location_name) == true) {
            			while (true) {
                    		/* next() method will block until some content has been read   */
                    		eventType = parser.next();
                    		
                    		if (eventType == XmlPullParser.END_DOCUMENT) {
                    			break;
                    		} else if (eventType == XmlPullParser.END_TAG && 
                    				parser.getName().equals(innerTag)) {
                    			break;
                    		}
                            
                    		if (eventType == XmlPullParser.TEXT) {
                            	weatherInfo.location_name = parser.getText();
                    		}
                    	}
        			}
            	} 
    			
    			if (tag.equals("latitude") == true) {
    				innerTag = "latitude";
    				while (true) {
    					/* next() method will block until some content has been read   */
    					eventType = parser.next();

    					if (eventType == XmlPullParser.END_DOCUMENT) {
    						break;
    					} else if (eventType == XmlPullParser.END_TAG &&
    							parser.getName().equals(innerTag)) {
    						break;
    					}

    					if (eventType == XmlPullParser.TEXT) {
    						weatherInfo.cur_latitude = parser.getText();
    					}
    				}
    			} 

    			if (tag.equals("longitude") == true) {
    				innerTag = "longitude";
    				while (true) {
    					/* next() method will block until some content has been read   */
    					eventType = parser.next();

    					if (eventType == XmlPullParser.END_DOCUMENT) {
    						break;
    					} else if (eventType == XmlPullParser.END_TAG && 
    							parser.getName().equals(innerTag)) {
    						break;
    					}

    					if (eventType == XmlPullParser.TEXT) {
    						weatherInfo.cur_longitude = parser.getText();
    					}
    				}
    			} 

    			if (tag.equals("observation_epoch") == true) {
    				innerTag = "observation_epoch";
    				while (true) {
    					/* next() method will block until some content has been read   */
    					eventType = parser.next();

    					if (eventType == XmlPullParser.END_DOCUMENT) {
    						break;
    					} else if (eventType == XmlPullParser.END_TAG && 
    							parser.getName().equals(innerTag)) {
    						break;
    					}

    					if (eventType == XmlPullParser.TEXT) {
    						weatherInfo.cur_observation_epoch = parser.getText();
    					}
    				}
    			} 

    			if (tag.equals("weather") == true) {
    				innerTag = "weather";
    				while (true) {
    					/* next() method will block until some content has been read   */
    					eventType = parser.next();

    					if (eventType == XmlPullParser.END_DOCUMENT) {
    						break;
    					} else if (eventType == XmlPullParser.END_TAG && 
    							parser.getName().equals(innerTag)) {
    						break;
    					}

    					if (eventType == XmlPullParser.TEXT) {
    						weatherInfo.cur_weather = parser.getText();
    					}
    				}
    			} 
    			
    			// The Celsius temperature is kept as text and passed through unchanged as the curr
    			// value.
    			if (tag.equals("temp_c") == true) {
    				innerTag = "temp_c";
    				while (true) {
    					/* next() method will block until some content has been read   */
    					eventType = parser.next();

    					if (eventType == XmlPullParser.END_DOCUMENT) {
    						break;
    					} else if (eventType == XmlPullParser.END_TAG && 
    							parser.getName().equals(innerTag)) {
    						break;
    					}

    					if (eventType == XmlPullParser.TEXT) {
    						weatherInfo.cur_temp_c = parser.getText();
    					}
    				}
    			} 

    			// Any icon element inside current_observation counts, nested ones included.
    			// convertIconId matches its text by substring, so a full image URL works as well
    			// as a bare name.
    			if (tag.equals("icon") == true) {
    				innerTag = "icon";
    				while (true) {
    					/* next() method will block until some content has been read   */
    					eventType = parser.next();

    					if (eventType == XmlPullParser.END_DOCUMENT) {
    						break;
    					} else if (eventType == XmlPullParser.END_TAG && 
    							parser.getName().equals(innerTag)) {
    						break;
    					}

    					if (eventType == XmlPullParser.TEXT) {
    						weatherInfo.cur_icon = parser.getText();
    					}
    				}
    			} 
    		}
    	}
    }

    /**
     * Passes over everything inside forecast except simpleforecast, and returns on the forecast
     * end tag or at the end of the document.
     */
    private void getForecastParser(XmlPullParser parser, int eventType, WeatherInfoValueFromXml weatherInfo) 
    			throws XmlPullParserException, IOException {
    	while (true) {
    		/* next() method will block until some content has been read   */
    		eventType = parser.next();
    		
    		if (eventType == XmlPullParser.END_DOCUMENT ||
    			(eventType == XmlPullParser.END_TAG &&
    				parser.getName().equals("forecast"))) {
    			break;
    		}

    		String tag = parser.getName();
    		if (tag == null) continue;
    		if (tag.equals("simpleforecast") == true) {
        		getSimpleForecastParser(parser, eventType, weatherInfo);
        	} 
    	}
   }

    /**
     * Reads one forecastday into locals, then stores them by period. Celsius, conditions and icon
     * inside day become the high and daytime values; the same names inside night become the low
     * and night values. epoch is taken from any depth. Locals start as "", so a day missing a part
     * stores an empty string for it.
     */
    private void getForecastDayParser(XmlPullParser parser, int eventType, 
    		WeatherInfoValueFromXml weatherInfo, int period) 
    			throws XmlPullParserException, IOException {
    	
		String epoch = "";
		String high = "";
		String low = "";
		String d_conditions = "";
		String nt_conditions = "";
		String d_icon = "";
		String nt_icon = "";
		
    	while (true) {
    		/* next() method will block until some content has been read   */
    		eventType = parser.next();
    		
    		if (eventType == XmlPullParser.END_DOCUMENT ||
    			(eventType == XmlPullParser.END_TAG &&
    				parser.getName().equals("forecastday"))) {
    			break;
    		}

    		String tag = parser.getName();
    		String innerTag = "";
    		if (tag == null) continue;

    		if (innerTag.length() == 0 || tag.equals(innerTag) == true) {
    			
    			if (tag.equals("epoch") == true) {
    				innerTag = "epoch";
    				while (true) {
    					/* next() method will block until some content has been read   */
    					eventType = parser.next();

    					if (eventType == XmlPullParser.END_DOCUMENT) {
    						break;
    					} else if (eventType == XmlPullParser.END_TAG && 
    							parser.getName().equals(innerTag)) {
    						break;
    					}

    					if (eventType == XmlPullParser.TEXT) {
    						epoch = parser.getText();
    					}
    				}
    			}

    			if (tag.equals("day") == true) {
    				innerTag = "day";
    				while (true) {
    					/* next() method will block until some content has been read   */
    					eventType = parser.next();

    					if (eventType == XmlPullParser.END_DOCUMENT ||
    						(eventType == XmlPullParser.END_TAG &&
    							parser.getName().equals(innerTag))) {
    						break;
    					}

    					String inner_inner_tag = "";
    					String subTag = parser.getName();
    					if (subTag == null) continue;

    					if (inner_inner_tag.length() == 0 || subTag.equals(inner_inner_tag) == true) {
    						if (subTag.equals("celsius") == true) {
    		    				inner_inner_tag = "celsius";
    		    				while (true) {
    		    					/* next() method will block until some content has been read   */
    		    					eventType = parser.next();

    		    					if (eventType == XmlPullParser.END_DOCUMENT) {
    		    						break;
    		    					} else if (eventType == XmlPullParser.END_TAG && 
    		    							parser.getName().equals(inner_inner_tag)) {
    		    						break;
    		    					}

    		    					if (eventType == XmlPullParser.TEXT) {
    		    						high = parser.getText();
    		    					}
    		    				}
    		    			} 
    						if (subTag.equals("conditions") == true) {
    		    				inner_inner_tag = "conditions";
    		    				while (true) {
    		    					/* next() method will block until some content has been read   */
    		    					eventType = parser.next();

    		    					if (eventType == XmlPullParser.END_DOCUMENT) {
    		    						break;
    		    					} else if (eventType == XmlPullParser.END_TAG && 
    		    							parser.getName().equals(inner_inner_tag)) {
    		    						break;
    		    					}

    		    					if (eventType == XmlPullParser.TEXT) {
    		    						d_conditions = parser.getText();
    		    					}
    		    				}
    		    			} 
    						if (subTag.equals("icon") == true) {
    		    				inner_inner_tag = "icon";
    		    				while (true) {
    		    					/* next() method will block until some content has been read   */
    		    					eventType = parser.next();

    		    					if (eventType == XmlPullParser.END_DOCUMENT) {
    		    						break;
    		    					} else if (eventType == XmlPullParser.END_TAG && 
    		    							parser.getName().equals(inner_inner_tag)) {
    		    						break;
    		    					}

    		    					if (eventType == XmlPullParser.TEXT) {
    		    						d_icon = parser.getText();
    		    					}
    		    				}
    		    			} 
    					}
    				}
    			}

    			if (tag.equals("night") == true) {
    				innerTag = "night";
    				while (true) {
    					/* next() method will block until some content has been read   */
    					eventType = parser.next();

    					if (eventType == XmlPullParser.END_DOCUMENT ||
    						(eventType == XmlPullParser.END_TAG &&
    							parser.getName().equals(innerTag))) {
    						break;
    					}

    					String inner_inner_tag = "";
    					String subTag = parser.getName();
    					if (subTag == null) continue;

    					if (inner_inner_tag.length() == 0 || subTag.equals(inner_inner_tag) == true) {
    						if (subTag.equals("celsius") == true) {
    		    				inner_inner_tag = "celsius";
    		    				while (true) {
    		    					/* next() method will block until some content has been read   */
    		    					eventType = parser.next();

    		    					if (eventType == XmlPullParser.END_DOCUMENT) {
    		    						break;
    		    					} else if (eventType == XmlPullParser.END_TAG && 
    		    							parser.getName().equals(inner_inner_tag)) {
    		    						break;
    		    					}

    		    					if (eventType == XmlPullParser.TEXT) {
    		    						low = parser.getText();
    		    					}
    		    				}
    		    			} 
    						if (subTag.equals("conditions") == true) {
    		    				inner_inner_tag = "conditions";
    		    				while (true) {
    		    					/* next() method will block until some content has been read   */
    		    					eventType = parser.next();

    		    					if (eventType == XmlPullParser.END_DOCUMENT) {
    		    						break;
    		    					} else if (eventType == XmlPullParser.END_TAG && 
    		    							parser.getName().equals(inner_inner_tag)) {
    		    						break;
    		    					}

    		    					if (eventType == XmlPullParser.TEXT) {
    		    						nt_conditions = parser.getText();
    		    					}
    		    				}
    		    			} 
    						if (subTag.equals("icon") == true) {
    		    				inner_inner_tag = "icon";
    		    				while (true) {
    		    					/* next() method will block until some content has been read   */
    		    					eventType = parser.next();

    		    					if (eventType == XmlPullParser.END_DOCUMENT) {
    		    						break;
    		    					} else if (eventType == XmlPullParser.END_TAG && 
    		    							parser.getName().equals(inner_inner_tag)) {
    		    						break;
    		    					}

    		    					if (eventType == XmlPullParser.TEXT) {
    		    						nt_icon = parser.getText();
    		    					}
    		    				}
    		    			} 
    					}
    				}
    			} 
    		}
    	}
    	// Period 1 gives only today's high and low; its epoch, conditions and icons are dropped.
    	// Periods 2 to 7 fill slots 0 to 5: the third forecastday (period 3) lands in slot 1 and
    	// appears as day2, high2 and low2. Any later period is ignored.
    	switch (period) {
    		case 1:
    			weatherInfo.cur_high = high;
    			weatherInfo.cur_low = low;
    			break;
    		case 7:
    		case 6:
    		case 5:
    		case 4:
    		case 3:
    		case 2:
                weatherInfo.forecast_epoch[period-2] = epoch;
    			weatherInfo.forecast_high[period-2] = high;
    			weatherInfo.forecast_low[period-2] = low;
    			weatherInfo.forecast_d_conditions[period-2] = d_conditions;
    			weatherInfo.forecast_nt_conditions[period-2] = nt_conditions;
    			weatherInfo.forecast_d_icon[period-2] = d_icon;
    			weatherInfo.forecast_nt_icon[period-2] = nt_icon;
    			break;
    		default:
    			break;
    	}
	}
    
    /**
     * Numbers forecastday elements from 1 in document order and passes each number as the period,
     * so a day's position, not any value inside it, decides its slot.
     */
    private void getSimpleForecastParser(XmlPullParser parser, int eventType, WeatherInfoValueFromXml weatherInfo) 
    			throws XmlPullParserException, IOException {
	   	int forecast_idx = 1;
    	while (true) {
    		/* next() method will block until some content has been read   */
    		eventType = parser.next();
    		
    		if (eventType == XmlPullParser.END_DOCUMENT ||
    			(eventType == XmlPullParser.END_TAG &&
    				parser.getName().equals("simpleforecast"))) {
    			break;
    		}

    		String tag = parser.getName();
    		if (tag == null) continue;
    		if (tag.equals("forecastday") == true) {
    			getForecastDayParser(parser, eventType, weatherInfo, forecast_idx);
        		// The count grows for every forecastday, including those past period 7 that
        		// getForecastDayParser ignores.
        		forecast_idx++;
        	} 
    	}
    }
}
