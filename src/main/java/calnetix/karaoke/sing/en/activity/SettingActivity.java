/*
 * Shows the app's preference screen, built from R.xml.pref_app, in an activity with a toolbar
 * whose Up arrow closes it. onCreate sets the layout, makes the toolbar the action bar and, on a
 * fresh start only, puts a SettingFragment into R.id.content_frame.
 */
package calnetix.karaoke.sing.en.activity;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import calnetix.karaoke.sing.en.R;

/**
 * App settings, kept in the default shared preferences (SingActivity reads
 * pref_cat_app_sett_use_video from there).
 */
public class SettingActivity extends AppCompatActivity {

    /**
     * A framework PreferenceFragment, so it goes through getFragmentManager() and not the support
     * manager.
     */
    public static class SettingFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_app);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After a recreation the fragment manager restores the fragment that was already added,
        // and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.content_frame, new SettingFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow arrives as android.R.id.home.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
