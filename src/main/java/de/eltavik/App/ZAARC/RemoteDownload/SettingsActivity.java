/*
 * Shows the preferences of R.xml.preferences directly in the activity on a single-pane screen. On
 * a multi-pane screen it shows headers that open GeneralPreferenceFragment with the same
 * preferences. Both paths call bindSummaries, so the server address and port show their current
 * values.
 */
package de.eltavik.App.ZAARC.RemoteDownload;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import java.util.List;

/**
 * Edits the settings the app reads (download, authorisation server, disposition): all on one
 * screen on a phone, behind the preference headers on a tablet.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setTitle(R.string.activity_settings_title);

		// On a multi-pane screen the preferences come from the fragment that the headers open.
		if (!onIsMultiPane()) {
			addPreferencesFromResource(R.xml.preferences);
			bindSummaries(this.getPreferenceManager());
		}
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		if (onIsMultiPane()) {
			loadHeadersFromResource(R.xml.preference_headers, target);
		}
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only this fragment class may be started from a header; any other name is refused.
		return GeneralPreferenceFragment.class.getName().equals(fragmentName);
	}

	/**
	 * Shows the current text of the server address and port as their summaries.
	 */
	private static void bindSummaries(PreferenceManager preferenceManager) {
		Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object value) {
				// Returning true lets the new value be stored along with the new summary.
				preference.setSummary(value.toString());
				return true;
			}
		};
		// Both keys must exist in the loaded XML as EditTextPreferences; otherwise the cast or the
		// setSummary call throws.
		for (String key : new String[] { "preference_key_telematicsAuthorisationServerSettings_address",
				"preference_key_telematicsAuthorisationServerSettings_port" }) {
			EditTextPreference preference = (EditTextPreference) preferenceManager.findPreference(key);
			preference.setOnPreferenceChangeListener(listener);
			preference.setSummary(preference.getText());
		}
	}

	public static class GeneralPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
			bindSummaries(getPreferenceManager());
		}
	}
}
