/*
 * Binds one cursor row of a city's weather to a detail view, showing the city name, a summary,
 * today's high, low and current temperature, a main icon and background chosen by day or night in
 * the city's zone, up to five following-day forecast slots, the local date and time, and the
 * forecast's age. newView looks up the child views once and stores them in a ListItemCache set as
 * the view's tag. bindView reads that tag back and fills it from the cursor, so it relies on views
 * made by this adapter's newView. Each temperature is checked against
 * DbAdapter.INVALID_TEMPERATURE and converted with Utils.degreeC2F unless setTemperatureUnit(true)
 * was called. The row's timezone column drives every date, time and day-or-night choice.
 */
package com.dorrezo.moxiworld;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DetailAdapter extends ResourceCursorAdapter {
    private final static String TAG = "DetailAdapter";
    
    /**
     * Column names for today (index 0) and the five following days. The four key arrays are read
     * in parallel, so index i in each refers to the same day.
     */
    private final static String[] keyDays = {
        "day0",
        "day1",
        "day2",
        "day3",
        "day4",
        "day5",
    };
    private final static String[] keyIcons = {
        "icon0",
        "icon1",
        "icon2",
        "icon3",
        "icon4",
        "icon5",
    };
    private final static String[] keyHighs = {
        "high0",
        "high1",
        "high2",
        "high3",
        "high4",
        "high5",
    };
    private final static String[] keyLows = {
        "low0",
        "low1",
        "low2",
        "low3",
        "low4",
        "low5",
    };

    /**
     * False by default, so temperatures go through Utils.degreeC2F and get the degree_f suffix
     * until setTemperatureUnit(true) is called.
     */
    private boolean mCelsius = false;

    public DetailAdapter(Context context, int layout, Cursor cursor) {
        super(context, layout, cursor);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
    }
    
    /**
     * Only the field changes here, so the new unit shows on the next bind; views already bound
     * keep their text.
     */
    public void setTemperatureUnit(boolean celsius) {
        mCelsius = celsius;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        try {
            // Any exception thrown while the base class creates or binds the view is logged, and
            // null is returned in place of a view.
            v = super.getView(position, convertView, parent);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return v;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The base class inflates the layout given to the constructor. The lookups below run once
        // per inflated view, and bindView reuses them through the tag.
        final View view = super.newView(context, cursor, parent);
        final ListItemCache cache = new ListItemCache();

        cache.city = (TextView) view.findViewById(R.id.detail_city);
        cache.brief = (TextView) view.findViewById(R.id.detail_brief);
        cache.currTemp = (LinearLayout) view.findViewById(R.id.detail_curr_temp);
        cache.currDate = (TextView) view.findViewById(R.id.detail_curr_date);
        cache.currTime = (TextView) view.findViewById(R.id.detail_curr_time);
        cache.currAmpm = (TextView) view.findViewById(R.id.detail_curr_ampm);
        cache.currHighLow = (TextView) view.findViewById(R.id.detail_curr_high_low);
        cache.currImage = (ImageView) view.findViewById(R.id.detail_curr_image);
        cache.currImageBg = (ImageView) view.findViewById(R.id.detail_curr_image_bg);
        cache.forecastedDate = (TextView) view.findViewById(R.id.detail_date_forecasted);
        
        // Slot k of days, icons and highLows shows the k-th following day, so slot 0 is filled
        // from the columns at key index 1.
        cache.days[0] = (TextView) view.findViewById(R.id.detail_day1);
        cache.days[1] = (TextView) view.findViewById(R.id.detail_day2);
        cache.days[2] = (TextView) view.findViewById(R.id.detail_day3);
        cache.days[3] = (TextView) view.findViewById(R.id.detail_day4);
        cache.days[4] = (TextView) view.findViewById(R.id.detail_day5);

        cache.icons[0] = (ImageView) view.findViewById(R.id.detail_icon1);
        cache.icons[1] = (ImageView) view.findViewById(R.id.detail_icon2);
        cache.icons[2] = (ImageView) view.findViewById(R.id.detail_icon3);
        cache.icons[3] = (ImageView) view.findViewById(R.id.detail_icon4);
        cache.icons[4] = (ImageView) view.findViewById(R.id.detail_icon5);

        cache.highLows[0] = (TextView) view.findViewById(R.id.detail_temp1);
        cache.highLows[1] = (TextView) view.findViewById(R.id.detail_temp2);
        cache.highLows[2] = (TextView) view.findViewById(R.id.detail_temp3);
        cache.highLows[3] = (TextView) view.findViewById(R.id.detail_temp4);
        cache.highLows[4] = (TextView) view.findViewById(R.id.detail_temp5);
        
        cache.forecastTable = (TableLayout) view.findViewById(R.id.forecast_table);

        view.setTag(cache);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The tag is the ListItemCache set in newView, so this view must have come from this
        // adapter's newView.
        final ListItemCache cache = (ListItemCache) view.getTag();
        
        // Each array has six entries to match the key arrays: index 0 is today and 1 to 5 are the
        // following days.
        long[] days = new long[DetailAdapter.keyDays.length];
        int[] icons = new int[DetailAdapter.keyIcons.length];
        int[] highs = new int[DetailAdapter.keyHighs.length];
        int[] lows = new int[DetailAdapter.keyLows.length];

        // City
        cursor.copyStringToBuffer(cursor.getColumnIndex("city"), cache.bufCity);
        // Only the first sizeCopied characters of the reused buffer belong to this row. Passing
        // that length keeps leftover characters from a longer, earlier city name off the screen.
        cache.city.setText(cache.bufCity.data, 0, cache.bufCity.sizeCopied);
        
        cursor.copyStringToBuffer(cursor.getColumnIndex("brief0"), cache.bufBrief);
        cache.brief.setText(cache.bufBrief.data, 0, cache.bufBrief.sizeCopied);

        cache.tz = Utils.getTimeZone(
                cursor.getString(cursor.getColumnIndex("timezone")), false);
        // Day or night is judged in the city's zone. The result picks the main icon, the
        // background and the background image below.
        boolean isDaytime = Utils.isDaytime(cache.tz);
        // One weekday formatter serves all slots, so it gets this row's zone before the loop
        // formats any day.
        cache.sdfDayInWeek.setTimeZone(cache.tz);
        
        days[0] = cursor.getLong(cursor.getColumnIndex(DetailAdapter.keyDays[0]));
        icons[0] = cursor.getInt(cursor.getColumnIndex(DetailAdapter.keyIcons[0]));

        highs[0] = cursor.getInt(cursor.getColumnIndex(DetailAdapter.keyHighs[0]));
        lows[0] = cursor.getInt(cursor.getColumnIndex(DetailAdapter.keyLows[0]));
        int now = cursor.getInt(cursor.getColumnIndex("curr"));

        // The check runs on the raw column values, before any unit conversion, so the threshold is
        // applied in stored units. A flagged value prints as ? further down.
        boolean highInvalid = Math.abs(highs[0]) >= DbAdapter.INVALID_TEMPERATURE;
        boolean lowInvalid = Math.abs(lows[0]) >= DbAdapter.INVALID_TEMPERATURE;
        boolean nowInvalid = Math.abs(now) >= DbAdapter.INVALID_TEMPERATURE;
        
        String degreeStr;
        if (!mCelsius) {
            degreeStr = context.getString(R.string.degree_f);
            highs[0] = Utils.degreeC2F(highs[0]);
            lows[0] = Utils.degreeC2F(lows[0]);
            now = Utils.degreeC2F(now);
        } else {
            degreeStr = context.getString(R.string.degree_c);
        }


        // next days forecast
        if (days[0] != 0) {
            // A row hidden for a city without forecast data shows again when bound to one with it.
            cache.currTemp.setVisibility(View.VISIBLE);
            cache.currHighLow.setVisibility(View.VISIBLE);
            cache.forecastTable.setVisibility(View.VISIBLE);
            // The buffer is cleared here, once per bind. The slot texts and then today's high/low
            // text are all appended to it.
            cache.sb.setLength(0);
            // The second bound stops i at 4, so i+1 runs from 1 to 5 and stays inside the
            // six-entry key arrays, even though icons has six entries.
            for (int i = 0; i < icons.length && i < cache.days.length; i++) {
                days[i + 1] = cursor.getLong(cursor.getColumnIndex(DetailAdapter.keyDays[i + 1]));
                icons[i + 1] = cursor.getInt(cursor.getColumnIndex(DetailAdapter.keyIcons[i + 1]));
                highs[i + 1] = cursor.getInt(cursor.getColumnIndex(DetailAdapter.keyHighs[i + 1]));
                lows[i + 1] = cursor.getInt(cursor.getColumnIndex(DetailAdapter.keyLows[i + 1]));

                // skip views missing from the layout
                TextView day = cache.days[i];
                ImageView icon = cache.icons[i];
                TextView temp = cache.highLows[i];
                if (day != null && icon != null && temp != null) {
                    // A zero timestamp marks a missing day, and that slot is left empty.
                    if (days[i + 1] != 0) {
                        long d = days[i + 1];
                        // The calendar only turns the millisecond value into a Date. The weekday
                        // comes from sdfDayInWeek's zone and is upper-cased, e.g. Mon becomes MON
                        // in an English locale.
                        Calendar c = Calendar.getInstance(cache.tz);
                        c.setTimeInMillis(d);
                        day.setText(cache.sdfDayInWeek.format(c.getTime()).toUpperCase());
                        // Forecast slots always use the daytime icon, whatever the time is in the
                        // city.
                        icon.setImageDrawable(context.getResources().getDrawable(Utils
                                .getWeatherIconRid(Utils.SMALL,
                                        true /* isDaytime */, icons[i + 1])));

                        // As with today's values, validity is judged before conversion, so a
                        // placeholder value prints as ? and not as a converted number.
                        boolean low_invalid =
                                Math.abs(lows[i + 1]) >= DbAdapter.INVALID_TEMPERATURE;
                        boolean high_invalid =
                                Math.abs(highs[i + 1]) >= DbAdapter.INVALID_TEMPERATURE;
                        if (!mCelsius) {
                            lows[i + 1] = Utils.degreeC2F(lows[i + 1]);
                            highs[i + 1] = Utils.degreeC2F(highs[i + 1]);
                        }
                        
                        // The buffer is emptied once per bind and then only appended to. Only the
                        // new tail from idxSb on is shown, e.g. "21/12" followed by the degree
                        // string.
                        int idxSb = cache.sb.length();
                        cache.sb.append(high_invalid ? "?" : highs[i + 1]);
                        cache.sb.append("/");
                        cache.sb.append(low_invalid ? "?" : lows[i + 1]);
                        cache.sb.append(degreeStr);
                        temp.setText(cache.sb.subSequence(idxSb, cache.sb.length()));
                    } else {
                        // Views are recycled, so all three are cleared; otherwise the slot could
                        // still show another city's forecast.
                        day.setText("");
                        icon.setImageDrawable(null);
                        temp.setText("");
                    }
                }
            }
            
            // set temperature data
            int idxSb = cache.sb.length();            
            // This text is appended after the slot texts, and only the new tail is shown, e.g.
            // H:21 L:12 with no degree suffix.
            cache.sb.append("H:");
            cache.sb.append(highInvalid ? "?" : highs[0]);
            cache.sb.append(" L:");
            cache.sb.append(lowInvalid ? "?" : lows[0]);
            cache.currHighLow.setText(cache.sb.subSequence(idxSb, cache.sb.length()));
            
            // set today current degree image
            if (!nowInvalid) {
                // The current temperature is drawn as an image only when it is valid. Otherwise
                // that layout is left empty.
                Utils.setTemperatureImage(cache.currTemp, now, mCelsius);
            } else {
                // Removing the children clears any temperature image left in this recycled layout
                // from an earlier bind.
                cache.currTemp.removeAllViews();
            }
        } else {
            // no forecast data
            cache.currTemp.setVisibility(View.INVISIBLE);
            // INVISIBLE keeps the space these views take up, so the rest of the item does not
            // shift when a city has no forecast.
            cache.currHighLow.setVisibility(View.INVISIBLE);
            cache.forecastTable.setVisibility(View.INVISIBLE);
        }

        // set background
        if (isDaytime) {
            view.setBackgroundResource(R.color.detail_day_bg);
        } else {
            view.setBackgroundResource(R.color.detail_night_bg);
        }

        // set main weather icon
        cache.currImage.setImageDrawable(context.getResources().getDrawable(Utils
                .getWeatherIconRid(Utils.LARGE,
                        isDaytime, icons[0])));
        
        // currImageBg is optional in the layout and is set only when present. The main icon above
        // uses icons[0], which was read before the forecast check, so it is set even without
        // forecast data.
        if (cache.currImageBg != null) {
            cache.currImageBg.setImageDrawable(context.getResources().getDrawable(
                    (isDaytime) ? R.drawable.detail_bg_day : R.drawable.detail_bg_night));
        }

        // date and time
        Date now_time = new Date();
        // Time and date are formatted for the current moment in the city's zone, not taken from
        // the cursor. The time pattern comes from Utils.getSystemTimeFormat.
        SimpleDateFormat sdf_time = new SimpleDateFormat(
                Utils.getSystemTimeFormat(context));
        DateFormat sdf_date = DateFormat.getDateInstance(DateFormat.FULL);

        sdf_time.setTimeZone(cache.tz);
        sdf_date.setTimeZone(cache.tz);
        
        String time = sdf_time.format(now_time);
        // The first space splits the time from its marker: 10:30 PM gives 10:30 and " PM" with the
        // space kept. With no space, or with a space only at index 0, the whole string goes to
        // currTime.
        int index = time.indexOf(' ', 0);
        if (index > 0) {
            cache.currTime.setText(time.substring(0, index));
            cache.currAmpm.setText(time.substring(index));
        } else {
            cache.currTime.setText(time);
        }

        cache.currDate.setText(sdf_date.format(now_time));
        
        // diff time
        if (days[0] > 0) {
            DateFormat sdf = DateFormat
                .getDateTimeInstance(DateFormat.SHORT,
                        DateFormat.SHORT);
            sdf.setTimeZone(cache.tz);
            
            long utcTime = System.currentTimeMillis();
            // The forecast's age in whole minutes, with today's timestamp treated as epoch
            // milliseconds; e.g. a difference of 7,500,000 ms gives 125.
            long deltaMinutes = (utcTime - days[0]) / ((long) 60 * 1000);
            
            // Ages of 0 or 1 minute, and negative ages from a timestamp ahead of the clock, show
            // the just-now text.
            if (deltaMinutes > 1) {
                // 125 minutes splits into 2 hours and 5 minutes and reads "2 hours 5 minutes";
                // exactly 60 gives "1 hour" with no minute part.
                int deltaMins = (int) (deltaMinutes % 60);
                int deltaHours = (int) (deltaMinutes / 60);
                StringBuilder sb = new StringBuilder(32);
                
                if (deltaHours > 0) {
                    sb.append(deltaHours);
                    sb.append(" hour");
                    if (deltaHours > 1) 
                        sb.append("s");
                }
                if (deltaMins > 0) {
                    if (deltaHours > 0)
                        sb.append(" ");
                    sb.append(deltaMins);
                    sb.append(" minutes");
                }
                // The age text is passed as the single format argument to forecasted_fmt.
                cache.forecastedDate.setText(
                        String.format(context.getString(R.string.forecasted_fmt), sb.toString()));
            } else {
                cache.forecastedDate.setText(
                        context.getString(R.string.forecasted_just_now));
            }
        } else {
            // Reached when today's timestamp is zero or negative.
            cache.forecastedDate.setText(context.getString(R.string.never_forecasted));
        }
    }

    /**
     * View holder kept as each item's tag. It holds the child views found once, plus buffers, a
     * zone and a weekday formatter that every bind reuses instead of creating new ones per row.
     */
    static final class ListItemCache {
        public TextView city;
        public TextView brief;
        public LinearLayout currTemp;
        public TextView currTime;
        public TextView currDate;
        public TextView currAmpm;
        public TextView currHighLow;
        public ImageView currImage;
        public ImageView currImageBg;
        public TextView forecastedDate;
        
        public TableLayout forecastTable;
        
        /**
         * Five slots, one per following day. An entry stays null when the layout lacks that view,
         * and bindView then skips the whole slot.
         */
        public ImageView[] icons = new ImageView[5];
        public TextView[] days = new TextView[5];
        public TextView[] highLows = new TextView[5];

        public CharArrayBuffer bufCity = new CharArrayBuffer(64);
        public CharArrayBuffer bufBrief = new CharArrayBuffer(64);
        
        /**
         * One shared text buffer for every temperature string of a bind. Each view is given only
         * the part appended for it.
         */
        public StringBuffer sb = new StringBuffer(64);

        /**
         * Holds the default zone until bindView sets this row's zone.
         */
        public TimeZone tz = TimeZone.getDefault();
        
        /**
         * EEE gives the abbreviated weekday name in the default locale.
         */
        public SimpleDateFormat sdfDayInWeek = new SimpleDateFormat("EEE");
    }
}
