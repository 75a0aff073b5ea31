/*
 * Preference entry that opens a dialog with the about information; the DialogPreference base class
 * does all the work.
 */
package com.dorrezo.moxiworld;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * Dialog preference showing the about information.
 */
public class AboutDialog extends DialogPreference {

	public AboutDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
