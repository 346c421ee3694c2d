/*
 * Shows the settings screen from R.xml.preferences and reloads Globals after each change while the
 * screen is in the foreground. The change listener is registered in onResume and removed in
 * onPause, so this screen reacts only to changes made while it is showing.
 */
package semaphore.stocktrade.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import semaphore.stocktrade.Globals;
import semaphore.stocktrade.tradecore.R;

/** Settings on the default preferences; each change is loaded into Globals at once. */
public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // When the numeric keyset feature is off, its preference is taken off the screen so it
        // cannot be set.
        if (!Globals.enableNumKeyset)
            getPreferenceScreen().removePreference(findPreference(Globals.tagUseNumKeyset));
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with the registration in onResume, so a paused screen holds no
        // listener.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        // Reloads Globals whatever key changed, so the change itself is never read here.
        Globals.setGlobalsFromPref(this, 0);
    }
}
