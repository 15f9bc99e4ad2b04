/*
 * Binds three preferences from R.xml.preference to SearchParameters and History instead of to
 * stored preference values. Each is seeded from the current object when the screen opens, and its
 * listener writes changes straight back. The mode list stores the mode values as strings and shows
 * the MODES label indexed by the current mode.
 */
package com.ns.pf;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * Picture mode, filtering of visited pictures and clearing the history, shown with the current
 * SearchParameters and History values.
 */
public class SettingsActivity extends PreferenceActivity {

	/**
	 * Indexed directly by getPictureMode(), so every mode value must be a valid index here, in
	 * this label order.
	 */
	private static final String[] MODES = { "All", "Tall", "Wide" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);
		final SearchParameters sp = PF.getSP();

		ListPreference mode = (ListPreference) findPreference("pictureMode");
		mode.setEntries(MODES);
		mode.setEntryValues(new String[] { "" + SearchParameters.PICTURE_MODE_ALL,
				"" + SearchParameters.PICTURE_MODE_TALL, "" + SearchParameters.PICTURE_MODE_WIDE });
		mode.setValue("" + sp.getPictureMode());
		mode.setSummary(MODES[sp.getPictureMode()]);
		mode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try {
					// Returning false on a parse or set failure keeps the old value; the summary
					// is read back from sp, so it shows the mode sp actually holds.
					sp.setPictureMode(Integer.parseInt("" + newValue));
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				preference.setSummary(MODES[sp.getPictureMode()]);
				return true;
			}
		});

		CheckBoxPreference filter = (CheckBoxPreference) findPreference("filterHistory");
		filter.setChecked(sp.isFilterHistory());
		filter.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				sp.setFilterHistory((Boolean) newValue);
				return true;
			}
		});

		final Preference clear = findPreference("clearHistory");
		// Read again after clear, so the summary reports what History holds rather than assuming
		// zero.
		clear.setSummary(PF.getH().getVisitedPictureNumber() + " pictures visited");
		clear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				PF.getH().clear();
				clear.setSummary(PF.getH().getVisitedPictureNumber() + " pictures visited");
				return true;
			}
		});
	}
}
