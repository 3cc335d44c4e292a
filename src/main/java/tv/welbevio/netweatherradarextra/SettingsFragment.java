/*
 * Shows the preference screen from R.xml.preferences and listens for changes while it exists: it
 * registers on the default shared preferences in onCreate and unregisters in onDestroy. Only
 * pref_enablepush is acted on. Turning it on sends the registration to the backend through
 * MainActivity, and turning it off removes the token.
 */
package tv.welbevio.netweatherradarextra;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

public class SettingsFragment extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }


    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {

        // Changes to any other key are ignored here.
        if (key.equals("pref_enablepush") ) {
            Log.i("PUSH",Boolean.toString(sharedPreferences.getBoolean(key, false)));
            if (sharedPreferences.getBoolean(key, false)) {
                //if true then send token to server
                MainActivity.sendRegistrationIdToBackend();
            }
            else
            {
                //if false then send unregister code to server
                MainActivity.removetoken();
            }
        }

    }
}
