/*
 * Runs city searches on the Looper given to the constructor. The start methods wrap a keyword or
 * zip/location string in a Message, and handleMessage calls WeatherAdapter and hands the result to
 * an overridable callback: onQueryKeywordChanged for keyword searches and onQueryCompleted for
 * location lookups. Keyword paging state lives in this handler's own WeatherAdapter, so a
 * first-page query resets it and a next-page query is dropped once no further page exists.
 */
package com.dorrezo.moxiworld;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dorrezo.moxiworld.WeatherAdapter.CityItem;

import java.util.Vector;

public abstract class AsyncLocationQueryHandler extends Handler {

	private static final String TAG = "AsyncLocationQueryHandler";

	private static final int FIND_CITY_ONLINE = 100;
	private static final int FIND_CITY_KEYWORD_ONLINE = 101;
	private static final int FIND_NEXT_CITY_KEYWORD_ONLINE = 102;
	/**
	 * This adapter belongs to this handler alone, so its next-page flag is shared only by this
	 * handler's messages.
	 */
	private WeatherAdapter mWeatherAdapter;

	AsyncLocationQueryHandler(Looper looper) {
		super(looper);
		mWeatherAdapter = new WeatherAdapter();
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Handler#handleMessage(android.os.Message)
	 */
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case FIND_NEXT_CITY_KEYWORD_ONLINE:
			// With no further page the message ends here and no callback runs.
			if(!mWeatherAdapter.isExistNextPage())
				return ;
			// falls through to the keyword query
		case FIND_CITY_KEYWORD_ONLINE:
			Vector<CityItem> strCityList = new Vector<CityItem>();
			String strSearchKeyword = (String) msg.obj;
			try {
				// Only a fresh keyword query clears the next-page flag; a next-page query that got
				// this far leaves it set.
				if(msg.what == FIND_CITY_KEYWORD_ONLINE){
					mWeatherAdapter.setExistNextPage(false);
				}
				strCityList = mWeatherAdapter.queryCityName(strSearchKeyword);
			}catch(Exception e){
				Log.w(TAG, "queryCityName failed:" + e.toString());
			}
			// On failure the callback still runs, with the empty vector and the original keyword.
			onQueryKeywordChanged(strCityList, strSearchKeyword);
			return;
		case FIND_CITY_ONLINE:
			ContentValues values = null;
			try {
				values = mWeatherAdapter.queryTimezoneLocation((String) msg.obj, true);
			} catch (Exception e) {
				//if some exceptions occurred, just returned values is null
				Log.w(TAG, "queryTimezoneLocation failed:" + e.toString());
			}
			onQueryCompleted(values);
			return;
		}
		super.handleMessage(msg);
	}
	
	/**
	 * The default implementation does nothing and can be overridden to receive
	 * callbacks when startQueryLocation is done..
	 */
	protected void onQueryCompleted(ContentValues values) {
	}
	
	protected void onQueryKeywordChanged(Vector<CityItem> cityList, String keyword) {
		
	}

	public final void startQueryCityKeyWord(String cityKeyWord) {
		Message msg = obtainMessage(FIND_CITY_KEYWORD_ONLINE, cityKeyWord);
		sendMessage(msg);
	}
	
	public final void startQueryNextCityKeyWord(String cityKeyWord) {
		Message msg = obtainMessage(FIND_NEXT_CITY_KEYWORD_ONLINE, cityKeyWord);
		sendMessage(msg);
	}
	
	public final void startQueryLocation(String zipCodeOrLocation) {
		Message msg = obtainMessage(FIND_CITY_ONLINE, zipCodeOrLocation);
		sendMessage(msg);
	}
};
