package calnetix.karaoke.sing.en.activity;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import calnetix.android.lib.utility.Utility;
import calnetix.karaoke.sing.en.R;
import calnetix.karaoke.sing.en.app.App;
import calnetix.karaoke.sing.en.app.AppConfig;
import calnetix.karaoke.sing.en.object.DatabaseHelper;
import calnetix.karaoke.sing.en.service.DownloadVideo;

import java.io.File;

public class SplashActivity extends AppCompatActivity {

    //region Init App Class - Check starting app first time
    private class StartApp extends AsyncTask<Void, Void, Boolean> implements DialogInterface.OnClickListener {
        @Override
        protected Boolean doInBackground(Void... params) {
            //region Check is first start - Get device token
            if (App.getDeviceToken(getApplicationContext()) == 0) {
                SharedPreferences sp = getApplicationContext().getSharedPreferences("ekaraoke-config", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putLong("device-token", System.currentTimeMillis()); // Set device token
                editor.commit();
            }
            //endregion
            //region Create app folder in storage
            File[] paths = {
                    new File(AppConfig.EXT_APP_DIR + "records"),
                    new File(AppConfig.EXT_APP_DIR + "bg-video"),
                    new File(AppConfig.EXT_APP_DIR + "songs")
            };
            for (File path : paths) {
                if (!path.exists()) path.mkdirs();
            }
            //endregion
            //region Init database
            DatabaseHelper db = new DatabaseHelper(getApplicationContext());
            db.cleanDB();
            //endregion
            //region Clear cache folder
            App.clrAppCache(getApplicationContext());
            //endregion
            //region Check device support record format
            if (App.getDeviceSupportSampleRate(getApplicationContext()) == 0) {
                int[] srate = {44100, 22050, 16000, 11025, 8000};
                for (int rate : srate) {
                    if (AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0) {
                        SharedPreferences sp = getApplicationContext().getSharedPreferences("ekaraoke-config", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("support-sample-rate", rate); // Set supported sample rate
                        editor.commit();
                        break;
                    }
                }
            }
            //endregion
            //region Check background video & download if don't have
            //Check is downloading video background is running?
            boolean isDownloadingVideo = false;
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (DownloadVideo.class.getName().equals(service.service.getClassName())) {
                    isDownloadingVideo = true;
                    break;
                }
            }

            File f = new File(AppConfig.EXT_APP_DIR + "bg-video/ekaraoke-bg-video");
            SharedPreferences sp = getApplicationContext().getSharedPreferences("ekaraoke-config", MODE_PRIVATE);
            if (f.exists() || !Utility.chkInternetConnection(getApplicationContext()) || sp.getBoolean("disable-bg-video-tip", false) || isDownloadingVideo) return true;
            else return false; // Show dialog to download video if haven't background video
            //endregion
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean isLocalVideo) {
            super.onPostExecute(isLocalVideo);
            if (!isLocalVideo) {
                android.support.v7.app.AlertDialog dlg = new android.support.v7.app.AlertDialog.Builder(SplashActivity.this, R.style.MyAppCompatDialogTheme)
                        .setTitle(R.string.msg_download_bg_vid_tip)
                        .setMessage(R.string.msg_download_bg_vid_msg)
                        .setPositiveButton(R.string.txt_yes, this)
                        .setNegativeButton(R.string.txt_no, this)
                        .setNeutralButton(R.string.txt_dont_ask_again, this)
                        .setCancelable(false)
                        .create();
                dlg.show();
            } else startActivity(new Intent(getBaseContext(), MainActivity.class));
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) { // Start service to download background video
                startService(new Intent(SplashActivity.this, DownloadVideo.class));
            } else if (which == DialogInterface.BUTTON_NEUTRAL) { // Don't ask again
                SharedPreferences sp = getSharedPreferences("ekaraoke-config", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("disable-bg-video-tip", true);
                editor.commit();
            }
            startActivity(new Intent(getBaseContext(), MainActivity.class));
        }
    }
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        new StartApp().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.splash, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
