/*
 * Binds each city row to a compact list item showing the city name, a medium weather icon for day
 * or night in the city's zone, the local time and date, today's high and low, and the current
 * temperature. newView looks up the child views once and stores them, together with a reusable
 * formatter, in a ListItemCache tag. bindView reads that tag back and fills it from the cursor.
 * Temperatures are checked against DbAdapter.INVALID_TEMPERATURE before conversion and shown as ?
 * or an unknown-temperature text when invalid. They are converted with Utils.degreeC2F unless
 * setTemperatureUnit(true) was called.
 */
package com.dorrezo.moxiworld;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ListAdapter extends ResourceCursorAdapter {
    /**
     * Defaults to false, so values show in Fahrenheit until setTemperatureUnit(true) is called; a
     * change takes effect on the next bind.
     */
    private boolean mCelsius;

    public ListAdapter(Context context, int layout, Cursor cursor) {
        super(context, layout, cursor);
    }

    public void setTemperatureUnit(boolean celsius) {
        mCelsius = celsius;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = super.newView(context, cursor, parent);
        final ListItemCache cache = new ListItemCache();

        cache.imageView = (ImageView) view.findViewById(R.id.list_icon);

        cache.cityView = (TextView) view.findViewById(R.id.city);
        cache.timeView = (TextView) view.findViewById(R.id.datetime_time);
        cache.dateView = (TextView) view.findViewById(R.id.datetime_date);
        cache.ampmView = (TextView) view.findViewById(R.id.datetime_ampm);

        cache.tempHighLowView = (TextView) view.findViewById(R.id.temp_highLow);
        cache.tempCurrView = (TextView) view.findViewById(R.id.temp_curr);
        
        // One formatter per item, given a new pattern and zone on every bind.
        cache.sdf = new SimpleDateFormat();

        view.setTag(cache);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ListItemCache cache = (ListItemCache) view.getTag();

        // TimeZone
        cache.tz = Utils.getTimeZone(
                cursor.getString(cursor.getColumnIndex("timezone")), false);

        // City
        cursor.copyStringToBuffer(cursor.getColumnIndex("city"), cache.cityBuffer);
        cache.cityView.setText(cache.cityBuffer.data, 0, cache.cityBuffer.sizeCopied);
        
        // Today weather icon
        cache.imageView.setImageDrawable(context.getResources().getDrawable(
                Utils.getWeatherIconRid(Utils.MEDIUM,
                        Utils.isDaytime(cache.tz), cursor.getInt(cursor.getColumnIndex("icon0")))
                        ));

        // date and time
        cache.sdf.applyLocalizedPattern(Utils.getSystemTimeFormat(context) + ";"
                + Utils.getSystemDateFormat(context));
        
        cache.sdf.setTimeZone(cache.tz);
        
        // The time and date patterns are joined with ; into one pattern, so a single format call
        // yields both. Splitting on ; then gives the time in td[0] and the date in td[1].
        String[] td = cache.sdf.format(new Date()).split(";");

        String time = td[0];
        int index = time.indexOf(' ', 0);
        if (index > 0) {
            cache.timeView.setText(time.subSequence(0, index));
            // Unlike the detail view, the marker is taken after the space, so 9:05 PM gives 9:05
            // and PM.
            cache.ampmView.setText(time.substring(index + 1));
        } else {
            cache.timeView.setText(time);
        }

        cache.dateView.setText(td[1]);
        
        // temperature
        int temp_curr = cursor.getInt(cursor.getColumnIndex("curr"));
        int temp_low = cursor.getInt(cursor.getColumnIndex("low0"));
        int temp_high = cursor.getInt(cursor.getColumnIndex("high0"));
        
        // Checked on the raw column values, before conversion; an invalid high or low prints as ?.
        boolean highInvalid = Math.abs(temp_high) >= DbAdapter.INVALID_TEMPERATURE;
        boolean lowInvalid = Math.abs(temp_low) >= DbAdapter.INVALID_TEMPERATURE;
        boolean nowInvalid = Math.abs(temp_curr) >= DbAdapter.INVALID_TEMPERATURE;

        String degreeStr;
        if (!mCelsius) {
            degreeStr = context.getString(R.string.degree_f);
            temp_curr = Utils.degreeC2F(temp_curr);
            temp_low = Utils.degreeC2F(temp_low);
            temp_high = Utils.degreeC2F(temp_high);
        } else {
            degreeStr = context.getString(R.string.degree_c);
        }
        
        // The buffer is emptied once per bind and then only appended to, and each view gets just
        // the tail added from idxSb on.
        cache.sb.setLength(0);
        int idxSb = cache.sb.length();
        cache.sb.append("H:");
        cache.sb.append(highInvalid ? "?" : temp_high);
        cache.sb.append("/L:");
        cache.sb.append(lowInvalid ? "?" : temp_low);
        // For example H:21/L:12, with no degree suffix.
        cache.tempHighLowView.setText(cache.sb.substring(idxSb));
        
        // The current temperature is appended after the high/low text, and only this new tail is
        // shown, e.g. 18 plus the degree string.
        idxSb = cache.sb.length();
        if (nowInvalid) {
            cache.sb.append(context.getString(R.string.unknown_temperature));
        } else {
            cache.sb.append(temp_curr);
            cache.sb.append(degreeStr);
        }
        cache.tempCurrView.setText(cache.sb.substring(idxSb));
    }

    static final class ListItemCache {
        public ImageView imageView;
        public TextView cityView;
        public TextView briefView;
        public TextView timeView;
        public TextView dateView;
        public TextView ampmView;
        public TextView tempHighLowView;
        public TextView tempCurrView;

        public CharArrayBuffer cityBuffer = new CharArrayBuffer(64);
        public StringBuffer sb = new StringBuffer(32);

        public TimeZone tz = TimeZone.getDefault();
        public SimpleDateFormat sdf;
    }
}
