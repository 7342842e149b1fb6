package tw.com.renberio.mebookgeneric;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Playback settings, kept by the preference screen in the default shared preferences:
 * repeat_play_times and repeat_play_interval as strings of whole numbers ("0" is off) and
 * auto_looping as a boolean. MainActivity reads them when this screen returns.
 */
public class SettingActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
