/*
 * Builds a settings screen from the preferences XML; its sampleRate choice is stored in default
 * shared preferences.
 */
package com.weltavex.crosstalk;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class AppPreferences extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
