/*
 * Shows a fixed preference screen inflated from an XML resource in onCreate; onCreatePreferences
 * builds nothing.
 */
package ru.cn.tw.settings;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class LegalPreferenceFragment extends PreferenceFragmentCompat {
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(2131820545);
	}
}
