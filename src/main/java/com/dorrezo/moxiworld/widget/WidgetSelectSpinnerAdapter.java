/*
 * Cursor-backed spinner adapter that shows each row's city column in the platform spinner layouts.
 * newView and newDropDownView inflate the closed and drop-down layouts and tag each view with a
 * holder. bindView, which the base adapter calls after either, copies the city text through the
 * holder's reusable buffer.
 */
package com.dorrezo.moxiworld.widget;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.dorrezo.moxiworld.DbAdapter;

public class WidgetSelectSpinnerAdapter extends ResourceCursorAdapter {

    protected DbAdapter mDbAdapter;
	private LayoutInflater mInflater;

	public WidgetSelectSpinnerAdapter(Context context, int layout, Cursor c ) {
		super(context, layout, c);
		mDbAdapter = DbAdapter.getInstance(context);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    static final class SpinnerItemCache {
        /**
         * Reused on every bind, so the city text is copied without allocating a String.
         */
        public CharArrayBuffer cityBuffer=new CharArrayBuffer( 64 );
        public StringBuffer sb=new StringBuffer( 32 );
        public TextView cityView;
    }

    @Override
    public View newDropDownView( Context context, Cursor cursor, ViewGroup parent ) {

        SpinnerItemCache cache=new SpinnerItemCache();

        View view=mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false );

        cache.cityView=(TextView)view.findViewById(android.R.id.text1);
        view.setTag( cache );

        return view;
    }

    @Override
    public View newView( Context context, Cursor cursor, ViewGroup parent ) {

        SpinnerItemCache cache=new SpinnerItemCache();

        // Inflates the platform layout in place of the layout passed to the constructor.
        View view=mInflater.inflate(android.R.layout.simple_spinner_item, parent, false );

        cache.cityView=(TextView)view.findViewById(android.R.id.text1);
        view.setTag( cache );

        return view;
    }

    @Override
    public void bindView( View view, Context context, Cursor cursor ) {

        Object o=view.getTag();
        // Views without the holder tag are left unbound; an empty or null city shows an empty
        // string rather than stale recycled text.
        if ( o instanceof SpinnerItemCache ) {

            SpinnerItemCache cache=(SpinnerItemCache)o;

            cursor.copyStringToBuffer( cursor.getColumnIndex( "city" ), cache.cityBuffer );

            if ( cache.cityBuffer.sizeCopied > 0 && null != cache.cityBuffer.data ) {
                if ( null != cache.cityView )
                    cache.cityView.setText( cache.cityBuffer.data, 0, cache.cityBuffer.sizeCopied );
            } else {
                if ( null != cache.cityView )
                    cache.cityView.setText( "" ); // Empty string
            }
        }
    }

}
