/*
 * Static helpers shared across the app. The first group resolves time-zone strings to `TimeZone`
 * objects, using lazily built correction tables and a set of IDs known to the runtime. The second
 * chooses drawable ids for weather conditions and temperature digits, and fills a view group with
 * those images. The rest covers clock arithmetic, unit conversion, view animation, package version
 * lookup, connectivity, SQL string quoting and the system time and date formats.
 */
package com.dorrezo.moxiworld;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

import junit.framework.Assert;

public final class Utils {
    private static final String TAG = "Utils";

    private static final int HOUR_IN_MILLIS = 3600000;

    public static final int SECOND = 1;
    public static final int MINUTE = 2;

    public static final int DENSITY_LOW = 120;
    public static final int DENSITY_MEDIUM = 160;
    public static final int DENSITY_HIGH = 240;

    public static final int LARGE = 1;
    public static final int MEDIUM = 2;
    public static final int SMALL = 3;
    public static final int WIDGET = 4;
    
    public static final int LIST_COL_PORT = 2;
    public static final int LIST_COL_LAND = 3;

    /**
     * Each icon table has 20 entries indexed by weather code minus one, so valid codes are 1 to
     * 20. Some positions repeat another code's drawable. Day and night tables for a size must keep
     * the same order.
     */
    public static final int[] M_DAY_ICONS = {
    	R.drawable.l01d, R.drawable.l02d, R.drawable.l03d, R.drawable.l04d, R.drawable.l05d, 
    	R.drawable.l06d, R.drawable.l07d, R.drawable.l08d, R.drawable.l09d, R.drawable.l10d, 
    	R.drawable.l11d, R.drawable.l12d, R.drawable.l11d, R.drawable.l12d, R.drawable.l15d, 
    	R.drawable.l16d, R.drawable.l17d, R.drawable.l06d, R.drawable.l19d, R.drawable.l20 
    };
    public static final int[] M_NIGHT_ICONS = {
    	R.drawable.l01n, R.drawable.l02n, R.drawable.l03n, R.drawable.l04n, R.drawable.l05n, 
    	R.drawable.l06n, R.drawable.l07n, R.drawable.l08n, R.drawable.l09n, R.drawable.l10n, 
    	R.drawable.l11n, R.drawable.l12n, R.drawable.l12n, R.drawable.l11n, R.drawable.l15n, 
    	R.drawable.l16n, R.drawable.l17n, R.drawable.l06n, R.drawable.l19n, R.drawable.l20 
    };
    
    public static final int[] L_DAY_ICONS = {
    	R.drawable.d01d, R.drawable.d02d, R.drawable.d03d, R.drawable.d04d, R.drawable.d05d, 
    	R.drawable.d06d, R.drawable.d07d, R.drawable.d08d, R.drawable.d09d, R.drawable.d10d, 
    	R.drawable.d11d, R.drawable.d12d, R.drawable.d11d, R.drawable.d12d, R.drawable.d15d, 
    	R.drawable.d16d, R.drawable.d17d, R.drawable.d06d, R.drawable.d19d, R.drawable.d20 
    };
    
    public static final int[] L_NIGHT_ICONS = {
    	R.drawable.d01n, R.drawable.d02n, R.drawable.d03n, R.drawable.d04n, R.drawable.d05n, 
    	R.drawable.d06n, R.drawable.d07n, R.drawable.d08n, R.drawable.d09n, R.drawable.d10n, 
    	R.drawable.d11n, R.drawable.d12n, R.drawable.d12n, R.drawable.d11n, R.drawable.d15n, 
    	R.drawable.d16n, R.drawable.d17n, R.drawable.d06n, R.drawable.d19n, R.drawable.d20 
    };
    
    public static final int[] S_DAY_ICONS = {
    	R.drawable.s01d, R.drawable.s02d, R.drawable.s03d, R.drawable.s04d, R.drawable.s05d, 
    	R.drawable.s06d, R.drawable.s07d, R.drawable.s08d, R.drawable.s09d, R.drawable.s10d, 
    	R.drawable.s11d, R.drawable.s12d, R.drawable.s11d, R.drawable.s12d, R.drawable.s15d, 
    	R.drawable.s16d, R.drawable.s17d, R.drawable.s06d, R.drawable.s19d, R.drawable.s20 
    };
    
    public static final int[] S_NIGHT_ICONS = {
    	R.drawable.s01n, R.drawable.s02n, R.drawable.s03n, R.drawable.s04n, R.drawable.s05n, 
    	R.drawable.s06n, R.drawable.s07n, R.drawable.s08n, R.drawable.s09n, R.drawable.s10n, 
    	R.drawable.s11n, R.drawable.s12n, R.drawable.s12n, R.drawable.s11n, R.drawable.s15n, 
    	R.drawable.s16n, R.drawable.s17n, R.drawable.s06n, R.drawable.s19n, R.drawable.s20 
    };
    
    public static final int[] W_DAY_ICONS = {
    	R.drawable.w01d, R.drawable.w02d, R.drawable.w03d, R.drawable.w04d, R.drawable.w05d, 
    	R.drawable.w06d, R.drawable.w07d, R.drawable.w08d, R.drawable.w09d, R.drawable.w10d, 
    	R.drawable.w11d, R.drawable.w12d, R.drawable.w11d, R.drawable.w12d, R.drawable.w15d, 
    	R.drawable.w16d, R.drawable.w17d, R.drawable.w06d, R.drawable.w19d, R.drawable.w20 
    };
    
    public static final int[] W_NIGHT_ICONS = {
    	R.drawable.w01n, R.drawable.w02n, R.drawable.w03n, R.drawable.w04n, R.drawable.w05n, 
    	R.drawable.w06n, R.drawable.w07n, R.drawable.w08n, R.drawable.w09n, R.drawable.w10n, 
    	R.drawable.w11n, R.drawable.w12n, R.drawable.w12n, R.drawable.w11n, R.drawable.w15n, 
    	R.drawable.w16n, R.drawable.w17n, R.drawable.w06n, R.drawable.w19n, R.drawable.w20 
    };
    
    /**
     * Indexed directly by a decimal digit 0 to 9 in `setTemperatureImage`.
     */
    public static final int[] NUM_ICONS = {
    	R.drawable.num0, R.drawable.num1, R.drawable.num2, R.drawable.num3, R.drawable.num4,
    	R.drawable.num5, R.drawable.num6, R.drawable.num7, R.drawable.num8, R.drawable.num9,
    	
    };
    
    /**
     * Built once when the class loads, from every ID the runtime reports. `getTimeZone` checks it
     * before the name-correction map.
     */
    private static HashSet<String> mTzAvailable = 
        new HashSet<String>(Arrays.asList(TimeZone.getAvailableIDs()));

    /**
     * Name corrections (alias to zone ID) and raw offsets in milliseconds. Both stay null until
     * `initializeTimeZone` builds them.
     */
    private static HashMap<String, String> mTzPatchMap;
    private static HashMap<String, Integer> mTzRawPatchMap;

    static {
        mTzRawPatchMap = null;
        mTzPatchMap = null;
    }

    /**
     * Synchronized so that concurrent first calls build each map only once. Callers check for null
     * under the same lock, since each map is assigned before it is filled.
     */
    private static synchronized void initializeTimeZone() {
        if (mTzRawPatchMap == null) {
            mTzRawPatchMap = new HashMap<String, Integer>();

            mTzRawPatchMap.put("Africa/Tunis", 1 * HOUR_IN_MILLIS);
            mTzRawPatchMap.put("ChST", 10 * HOUR_IN_MILLIS);
        }

        if (mTzPatchMap == null) {
            mTzPatchMap = new HashMap<String, String>();

            mTzPatchMap.put("US/Pacific", "PST8PDT");
            mTzPatchMap.put("US/Eastern", "EST5EDT");
            mTzPatchMap.put("US/Mountain", "MST7MDT");
            mTzPatchMap.put("US/Central", "CST6CDT");
            mTzPatchMap.put("US/Alaska", "America/Anchorage");
            mTzPatchMap.put("US/Hawaii", "HST");
            mTzPatchMap.put("AKST", "America/Anchorage");
            mTzPatchMap.put("AKDT", "America/Anchorage");
            mTzPatchMap.put("AK", "America/Anchorage");
            mTzPatchMap.put("AST", "America/Anchorage");
            mTzPatchMap.put("HAST", "HST");
            mTzPatchMap.put("CST", "CST6CDT");
            mTzPatchMap.put("EST", "EST5EDT");
            mTzPatchMap.put("PST", "PST8PDT");
            mTzPatchMap.put("MST", "MST7MDT");
            mTzPatchMap.put("CDT", "CST6CDT");
            mTzPatchMap.put("EDT", "EST5EDT");
            mTzPatchMap.put("PDT", "PST8PDT");
            mTzPatchMap.put("MDT", "MST7MDT");

            mTzPatchMap.put("America/Buenos_Aires",
                            "America/Argentina/Buenos_Aires");
            mTzPatchMap.put("Asia/Ho_Chi_Minh", "Asia/Bangkok");
            mTzPatchMap.put("Asia/Kolkata", "Asia/Calcutta");
        }
    }

    public static TimeZone getTimeZone(String tzString, boolean strictCheck) {
        synchronized (Utils.class) {
            // The null check runs under the class lock, the same lock `initializeTimeZone` holds.
            // A caller therefore never sees a map that is assigned but not yet filled.
            if (mTzRawPatchMap == null || mTzPatchMap == null) {
                initializeTimeZone();
            }
        }

        // Lookup order decides the result. Raw-offset entries win, then IDs the runtime knows,
        // then aliases. Example: "PDT", if not a runtime ID, maps to "PST8PDT", and during
        // daylight time `checkDST` turns it into "GMT-7:00".
        if (mTzRawPatchMap.containsKey(tzString)) {
            // Returns the default zone with its raw offset replaced by the table value, for
            // example 1 × 3,600,000 ms for "Africa/Tunis".
            TimeZone tz = TimeZone.getDefault();
            tz.setRawOffset(mTzRawPatchMap.get(tzString));

            return tz;

        } else if (mTzAvailable.contains(tzString)) {
            return TimeZone.getTimeZone(tzString);

        } else if (mTzPatchMap.containsKey(tzString)) {
            return TimeZone.getTimeZone(checkDST(mTzPatchMap.get(tzString)));

        } else if (strictCheck) {
            Log.e(TAG, "Failed to parse TimeZone: " + tzString);
            return null;

        } else {
            // `TimeZone.getTimeZone` yields GMT for an ID it does not recognise.
            return TimeZone.getTimeZone(tzString);
        }
    }

    /**
     * Returns a fixed GMT offset only for the four North American zone names, and only while that
     * zone is currently in daylight time. Any other input, or the same zones in standard time,
     * comes back unchanged.
     */
    public static String checkDST(String tzString) {
        TimeZone tz = TimeZone.getTimeZone(tzString);

        if (tz.useDaylightTime()) {
            if (tz.inDaylightTime(new Date())) {
                if (tzString.equals("PDT") || tzString.equals("PST8PDT")) {
                    return "GMT-7:00";

                } else if (tzString.equals("MDT") ||
                           tzString.equals("MST7MDT")) {
                    return "GMT-6:00";

                } else if (tzString.equals("CDT") ||
                           tzString.equals("CST6CDT")) {
                    return "GMT-5:00";

                } else if (tzString.equals("EDT") ||
                           tzString.equals("EST5EDT")) {
                    return "GMT-4:00";
                }
            }
        }
        return tzString;
    }

    /**
     * Replaces the group's children with an optional minus image, one image per digit and a unit
     * image. Example: -12 in Celsius gives minus, 1, 2, degree_c, which is four views.
     */
    public static void setTemperatureImage(ViewGroup parent, 
    										int degree, boolean celsius) {
        Context ctx = parent.getContext();
        parent.removeAllViews();


        if (degree < 0) {
            ImageView iv = new ImageView(ctx);
            iv.setImageResource(R.drawable.minus);
            parent.addView(iv);

            degree = Math.abs(degree);
        }

        String strDegree = Integer.toString(degree);

        for (int i = 0; i < strDegree.length(); i++) {
            int digit = Character.digit(strDegree.charAt(i), 10);
            Assert.assertTrue("digit:" + digit, digit >= 0 && digit < 10);

            ImageView iv = new ImageView(ctx);
            iv.setImageResource(NUM_ICONS[digit]);
            parent.addView(iv);
            
        }

        ImageView iv = new ImageView(ctx);
        if (celsius)
        	iv.setImageResource(R.drawable.degree_c);
        else 
        	iv.setImageResource(R.drawable.degree_f);
        parent.addView(iv);

    }

    /**
     * Daytime is hour 6 through 17 inclusive in the given zone. At 18:00 and later it counts as
     * night.
     */
    public static boolean isDaytime(TimeZone tzone) {
        Calendar cal = Calendar.getInstance(tzone);

        return 6 <= cal.get(Calendar.HOUR_OF_DAY) &&
               cal.get(Calendar.HOUR_OF_DAY) < 18;
    }

    /**
     * `wthcode` must be 1 to 20, or the array access throws. A `type` other than the four size
     * constants reaches the assertion below, which throws, so -1 only satisfies the compiler.
     */
    public static int getWeatherIconRid(int type, boolean isDaytime, int wthcode) {
        if (isDaytime) {
        	switch (type) {
        	case LARGE:
        		return L_DAY_ICONS[wthcode -1 ];
        	
        	case MEDIUM:
        		return M_DAY_ICONS[wthcode -1 ];
        	
        	case SMALL:
        		return S_DAY_ICONS[wthcode -1 ];
        	
        	case WIDGET:
        		return W_DAY_ICONS[wthcode -1 ];
        	}
        } else {
        	switch (type) {
        	case LARGE:
        		return L_NIGHT_ICONS[wthcode -1 ];
        	
        	case MEDIUM:
        		return M_NIGHT_ICONS[wthcode -1 ];
        	
        	case SMALL:
        		return S_NIGHT_ICONS[wthcode -1 ];
        	
        	case WIDGET:
        		return W_NIGHT_ICONS[wthcode -1 ];
        	}
        }
        
        Assert.assertTrue(false);
        
        return -1;
    }

    /**
     * Example: at 12:00:42.300, `MINUTE` gives 60000 - 42300 = 17700 ms and `SECOND` gives 1000 -
     * 300 = 700 ms. Any other interval fails the assertion.
     */
    public static long getMillisUntilNextClock(int interval) {
        Calendar cal = Calendar.getInstance();
        long m = -1;

        cal.setTimeInMillis(System.currentTimeMillis());

        switch (interval) {
        case SECOND:
            m = 1000 - cal.get(Calendar.MILLISECOND);
            break;
        case MINUTE:
            m = 60000 - (cal.get(Calendar.SECOND) * 1000 +
                         cal.get(Calendar.MILLISECOND));
            break;
        default:
            Assert.fail("interval is invalid");
            break;
        }

        return m;
    }

    public static int degreeC2F(int degreeC) {
        // The int cast truncates toward zero. Examples: 21 gives 69.8, so 69; -21 gives -5.8, so
        // -5.
        return (int) ((degreeC * 1.8) + 32);
    }

    /**
     * Sets a 400 ms fade-in and fade-out pair, so switching views cross-fades.
     */
    public static final void applyAlphaAnimation(ViewSwitcher v) {
        AlphaAnimation in_anim = new AlphaAnimation(0.0f, 1.0f);
        in_anim.setStartOffset(0l);
        in_anim.setDuration(400l);

        AlphaAnimation out_anim = new AlphaAnimation(1.0f, 0.0f);
        out_anim.setStartOffset(0l);
        out_anim.setDuration(400l);

        v.setInAnimation(in_anim);
        v.setOutAnimation(out_anim);
    }
    
    /**
     * Returns "?" when the package lookup fails, or whatever `versionName` holds otherwise.
     */
    public static String getVersionNumber(Context context) {
    	String version = "?";
    	try {
    		PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    		version = pi.versionName;
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	
    	return version;
    }
    
    /**
     * Returns 0 when the package lookup fails.
     */
    public static int getVersionCode(Context context) {
    	int version = 0;
    	try {
    		PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    		version = pi.versionCode;
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	
    	return version;
    }
    
    /**
     * True only when there is an active network whose state is `CONNECTED`. A missing manager or
     * no active network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
    	ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	if (cm == null) {
    		Log.w("MainView", "couldn't get connectivity manager");
    	} else {
    		NetworkInfo info = cm.getActiveNetworkInfo();
    		if (info != null && info.getState() == NetworkInfo.State.CONNECTED) return true;
    		
    	}
		return false;
    	
    }
    
    
    /**
     * Wraps the value in single quotes and doubles each embedded quote. Example: O'Brien becomes
     * 'O''Brien'. When the value contains no quote, it is appended in one step.
     */
    public static void appendEscapedSQLString(StringBuilder sb, String sqlString) {
        sb.append('\'');
        if (sqlString.indexOf('\'') != -1) {
            int length = sqlString.length();
            for (int i = 0; i < length; i++) {
                char c = sqlString.charAt(i);
                if (c == '\'') {
                    sb.append('\'');
                }
                sb.append(c);
            }
        } else
            sb.append(sqlString);
        sb.append('\'');
    }
    
    public static boolean isSystem24HourMode(Context context) {
        final String strTimeFormat =
            android.provider.Settings.System.getString(
                context.getContentResolver(),
                android.provider.Settings.System.TIME_12_24);

        // An unset setting counts as 12-hour. Any stored value other than "12" counts as 24-hour.
        return (strTimeFormat != null) && 
                !strTimeFormat.equals("12");
    }
    
    public static String getSystemTimeFormat(Context context) {
    	// Example: 14:05 displays as "14:05" in 24-hour mode and "2:05 PM" otherwise.
    	return Utils.isSystem24HourMode(context) ? "H:mm" : "h:mm a";
    }
    
    public static String getSystemDateFormat(Context context) {
    	DateFormat fm = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
    	// Assumes the platform formatter is a `SimpleDateFormat` so that its pattern can be read.
    	// An empty pattern falls back to "MM-dd-yyyy".
    	String dateFmt = ((SimpleDateFormat)fm).toPattern();
    	
    	return TextUtils.isEmpty(dateFmt) ? "MM-dd-yyyy" : dateFmt;
    	
    }
}
