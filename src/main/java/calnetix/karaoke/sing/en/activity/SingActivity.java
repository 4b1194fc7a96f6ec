/*
 * Plays one karaoke song full screen. The song comes from the intent extra "SONG", or else from
 * the head of the shared App.PlayList. initSong either gives a local path straight to
 * KaraokePlayer or runs DownloadSong, an AsyncTask that saves the MIDI file to the cache directory
 * and then starts the player. The player's callbacks drive the screen: onPlaying hides the info
 * panel and lists the queued songs, and onCompleted drops the finished head of the playlist and
 * starts the next song. Tapping the muted, looping background video shows the control bar for
 * three seconds, with buttons for play/stop, skip and microphone recording.
 */
package calnetix.karaoke.sing.en.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import calnetix.android.lib.utility.Utility;
import calnetix.karaoke.sing.en.R;
import calnetix.karaoke.sing.en.app.App;
import calnetix.karaoke.sing.en.app.AppConfig;
import calnetix.karaoke.sing.en.control.KaraokePlayer;
import calnetix.karaoke.sing.en.object.DatabaseHelper;
import calnetix.karaoke.sing.en.object.Song;
import calnetix.karaoke.sing.en.service.DownloadVideo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.IOUtils;

/**
 * Receives the player's processing, playing and completed callbacks, and touches on the background
 * video.
 */
public class SingActivity extends AppCompatActivity implements KaraokePlayer.KaraokePlayerEvent, View.OnTouchListener {
    private VideoView mVideoBackground;
    private LinearLayout layInfo;
    private LinearLayout layControl;
    private DatabaseHelper db;
    private TextView lblSongName;
    private TextView lblStatus;
    private TextView lblRem;
    private FloatingActionButton btnPlayStop;
    private FloatingActionButton btnSkip;
    private FloatingActionButton btnRecord;
    private KaraokePlayer mKaraokePlayer;
    private Handler handler;

    private Song mSong;
    /**
     * Holds the download that is running so onDestroy can cancel it; it stays null until a song
     * that is not yet downloaded is started.
     */
    private DownloadSong downloadSong;
    private MediaRecorder recorder;
    /**
     * Millisecond timestamp taken when recording starts; it is used as the record's id, as its
     * date and as the output file name.
     */
    private long recId;
    private String recPath;
    /**
     * True only between a successful recorder.start() and the stop branch of btnRecordClick;
     * onDestroy reads it to save a recording that is still running.
     */
    private boolean isRecording;
    private int mSampleRate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sing);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // With no extras, the head of the shared playlist is played; otherwise the parcelable song
        // is used, and the playlist is only read again on completion or skip.
        if (getIntent().getExtras() == null) mSong = App.PlayList.get(0);
        else {
            mSong = getIntent().getExtras().getParcelable("SONG");
        }
        mSampleRate = App.getDeviceSupportSampleRate(this);
        db = new DatabaseHelper(this);
        handler = new Handler();

        //region Get views
        layInfo = (LinearLayout) findViewById(R.id.lay_info);
        layControl = (LinearLayout) findViewById(R.id.lay_control);
        lblSongName = (TextView) findViewById(R.id.lbl_song_name);
        lblStatus = (TextView) findViewById(R.id.lbl_status);
        lblRem = (TextView) findViewById(R.id.lbl_rem);
        btnPlayStop = (FloatingActionButton) findViewById(R.id.btn_play_stop);
        btnSkip = (FloatingActionButton) findViewById(R.id.btn_skip);
        btnRecord = (FloatingActionButton) findViewById(R.id.btn_record);
        mVideoBackground = (VideoView) findViewById(R.id.vid_bg);
        mVideoBackground.setOnTouchListener(this);
        mKaraokePlayer = (KaraokePlayer) findViewById(R.id.karaoke_player);
        mKaraokePlayer.setOnKaraokeEventListener(this);
        //endregion

        //region Play video background
        File f = new File(AppConfig.EXT_APP_DIR + "bg-video/ekaraoke-bg-video");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean useVideo = true;
        // The video is used only when the file exists, the preference is on (default true) and the
        // DownloadVideo service is not running, so a file that service is still fetching is not
        // played.
        if (f.exists() && sp.getBoolean("pref_cat_app_sett_use_video", true)) {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // Integer.MAX_VALUE as the limit asks for every running service, which is then matched
            // by class name.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (DownloadVideo.class.getName().equals(service.service.getClassName())) useVideo = false;
            }
        } else useVideo = false;

        if (useVideo) {
            final Random random = new Random();
            mVideoBackground.setVideoPath(AppConfig.EXT_APP_DIR + "bg-video/ekaraoke-bg-video");
            mVideoBackground.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.setVolume(0, 0);
                    // Muted, so only the karaoke audio is heard, and started at a random offset
                    // inside its duration so each session opens at a different frame.
                    mediaPlayer.seekTo(random.nextInt(mediaPlayer.getDuration()));
                    mediaPlayer.start();
                }
            });
            mVideoBackground.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    Toast.makeText(SingActivity.this, R.string.msg_play_bg_vid_err, Toast.LENGTH_SHORT).show();
                    // Returning true marks the error as handled, so VideoView shows no error
                    // dialog of its own and does not call the completion listener.
                    return true;
                }
            });
            mVideoBackground.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Restarting on completion makes the background video loop.
                    mediaPlayer.start();
                }
            });
        }
        //endregion
        initSong();
    }

    @Override
    public void onBackPressed() {
        mKaraokePlayer.stopKaraoke();
        finish();
    }

    @Override
    protected void onDestroy() {
        // a recording in progress is saved; the song neither starts nor plays on without the screen
        if (isRecording) btnRecordClick(btnRecord);
        // cancel(true) interrupts the download thread, and a cancelled AsyncTask skips
        // onPostExecute, so the player is not started for a closed screen.
        if (downloadSong != null) downloadSong.cancel(true);
        mKaraokePlayer.stopKaraoke();
        super.onDestroy();
    }

    @Override
    public void onProcessing() {
        lblStatus.setText(R.string.msg_processing);
    }

    @Override
    public void onPlaying() {
        layInfo.setVisibility(View.GONE);
        mKaraokePlayer.setVisibility(View.VISIBLE);
        genRemList();
    }

    @Override
    public void onCompleted() {
        Log.i("@ksing", "Karaoke player completed");
        // The head of the playlist is taken to be the song that just finished; it is removed, and
        // the new head, if any, becomes mSong and is started.
        if (!App.PlayList.isEmpty()) App.PlayList.remove(0);
        if (!App.PlayList.isEmpty()) {
            mSong = App.PlayList.get(0);
            initSong();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Hides the control bar; it is always posted 3000 ms after a tap.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                layControl.setVisibility(View.GONE);
            }
        };
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // On the first tap, skip is enabled only when the playlist is not empty, and record
            // only while the player is playing.
            if (layControl.getVisibility() != View.VISIBLE) {
                //region <button>.setEnable
                btnSkip.setEnabled(!App.PlayList.isEmpty());
                btnRecord.setEnabled(mKaraokePlayer.isPlaying());
                //endregion
                layControl.setVisibility(View.VISIBLE);
                handler.postDelayed(r, 3000);
            } else {
                // Later taps drop the pending hide and post it again, so the bar stays up 3 s
                // after the last tap. This handler queues nothing else.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(r, 3000);
            }
            // Consuming ACTION_DOWN keeps the rest of the gesture coming to this view; other
            // actions are not consumed.
            return true;
        }
        return false;
    }

    //region Function
    private void initSong() {
        // For a song that is not downloaded, DownloadSong sets the labels in onPreExecute and
        // starts the player in onPostExecute; a downloaded song starts at once from its stored
        // path.
        if (!mSong.isDownload()) {
            downloadSong = new DownloadSong();
            downloadSong.execute();
        } else {
            lblSongName.setText(mSong.getName());
            lblStatus.setText(R.string.msg_processing);
            layInfo.setVisibility(View.VISIBLE);
            mKaraokePlayer.setMediaPath(mSong.getPath());
            mKaraokePlayer.startKaraoke();
        }
    }

    private void genRemList() {
        List<String> names = new ArrayList<>();
        for (Song s : App.PlayList) names.add(s.getName());
        // Lists every queued song except the head, which is the one playing. For example, a
        // playlist A, B, C gives "B - C". An empty playlist leaves the label unchanged.
        if (!names.isEmpty()) {
            names.remove(0);
            lblRem.setText(TextUtils.join(" - ", names));
        }
    }

    private void onActionClick() {
        // Every button ends here, clearing the pending hide and closing the bar at once.
        handler.removeCallbacksAndMessages(null);
        layControl.setVisibility(View.GONE);
    }
    //endregion

    //region Control action
    public void btnPlayClick(View view) {
        // Toggles playback and swaps the icon to the action the next click will take.
        if (mKaraokePlayer.isPlaying()) {
            mKaraokePlayer.stopKaraoke();
            btnPlayStop.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        } else {
            mKaraokePlayer.startKaraoke();
            btnPlayStop.setImageResource(R.drawable.ic_stop_white_24dp);
        }
        onActionClick();
    }

    public void btnSkipClick(View view) {
        // Stops the current song and drops the playlist head; if nothing remains, no new song
        // starts and the screen stays as it is.
        mKaraokePlayer.stopKaraoke();
        if (!App.PlayList.isEmpty()) App.PlayList.remove(0);
        if (!App.PlayList.isEmpty()) {
            mSong = App.PlayList.get(0);
            initSong();
        }
        onActionClick();
    }

    @SuppressLint("InlinedApi")
    public void btnRecordClick(View view) {
        onActionClick();
        // Stopping a recording runs stop, reset, release in that order, then stores a Record
        // holding the current song's name and lyrics, the file path and recId.
        if (isRecording) {
            recorder.stop();
            recorder.reset();
            recorder.release();
            isRecording = false;
            btnRecord.setImageResource(R.drawable.ic_mic_white_24dp);
            Toast.makeText(this, R.string.msg_stop_record, Toast.LENGTH_SHORT).show();

            calnetix.karaoke.sing.en.object.Record record = new calnetix.karaoke.sing.en.object.Record();
            record.setLyrics(mSong.getLyrics());
            record.setName(mSong.getName());
            record.setPath(recPath);
            record.setRecDate(recId);
            record.setRecId(recId);
            db.addRecord(record);
        } else {
            // Recording needs the SD card check to pass; otherwise only a toast is shown.
            if (Utility.chkSDCard()) {
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                // AAC is used on API level 10 and up, and AMR-NB below it; both are set to 32 kbps
                // at the device sample rate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                } else {
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                }
                recorder.setAudioEncodingBitRate(32000);
                recorder.setAudioSamplingRate(mSampleRate);
                recId = System.currentTimeMillis();
                // The file has no extension; a recId of 123456789 gives EXT_APP_DIR +
                // "records/123456789".
                recPath = AppConfig.EXT_APP_DIR + "records/" + recId;
                recorder.setOutputFile(recPath);
                try {
                    recorder.prepare();
                    recorder.start();
                    btnRecord.setImageResource(R.drawable.ic_mic_off_white_24dp);
                    isRecording = true;
                    Toast.makeText(this, R.string.msg_recording, Toast.LENGTH_SHORT).show();
                } catch (IllegalStateException | IOException e) {
                    recorder.release();
                    Toast.makeText(this, R.string.msg_record_err, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(this, R.string.msg_sdcard_err, Toast.LENGTH_SHORT).show();
            }
        }
    }
    //endregion

    //region DownloadSong class - Download song to cache folder
    private class DownloadSong extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... params) {
            // The query sends the song number, the device token, and the URI-encoded device name,
            // OS name and app version.
            String downloadUrl = "http://songs-server.example/ekara-sing-vi.php?token=YOUR_API_TOKEN&act=GET_SONG&song_num=" + mSong.getNumber() +
                    "&dev_tk=" + App.getDeviceToken(getApplicationContext()) +
                    "&dev_name=" + Uri.encode(Utility.getDeviceName()) +
                    "&os_name=" + Uri.encode(Utility.getOSName()) +
                    "&app_ver=" + Uri.encode(App.getAppVerName(getApplicationContext()));
            // Turns any literal space still in the URL into '+'.
            downloadUrl = downloadUrl.replace(" ", "+");
            HttpURLConnection connection = null;
            OutputStream output = null;
            try {
                connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
                // A file is saved only on HTTP 200 with a content type starting with "audio/midi";
                // every other case logs a message and falls through to return null.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String contentType = connection.getContentType();
                    if (contentType != null && contentType.startsWith("audio/midi")) {
                        // getContentLength gives -1 when the size is unknown, and then no progress
                        // is published. With 50000 bytes, after 25600 bytes the progress is
                        // 25600*100/50000 = 51.
                        long fileSize = connection.getContentLength();
                        long total = 0;
                        // Named by the song number in the app cache directory, so downloading the
                        // same song again overwrites the file.
                        File tmpFile = new File(getApplicationContext().getCacheDir(), String.valueOf(mSong.getNumber()));
                        InputStream input = connection.getInputStream();
                        output = new FileOutputStream(tmpFile.getAbsolutePath());

                        byte data[] = new byte[1024];
                        int count;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            output.write(data, 0, count);
                            if (fileSize > 0) publishProgress((int) ((total * 100) / fileSize));
                        }
                        output.flush();
                        output.close();
                        input.close();
                        return tmpFile.getAbsolutePath();
                    } else {
                        Log.d("@ksing", "Download file error: File not found");
                    }
                } else {
                    Log.d("@ksing", "Download file error: Server error");
                }
            } catch (IOException e) {
                Log.d("@ksing", "Download file error: Can not connect to server");
                e.printStackTrace();
            } finally {
                // Runs on every path, closing the output stream quietly even when it is already
                // closed, and disconnecting.
                IOUtils.closeQuietly(output);
                if (connection != null) connection.disconnect();
            }

            // A null result tells onPostExecute that the download failed.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            lblSongName.setText(mSong.getName());
            lblStatus.setText(R.string.msg_connecting);
            layInfo.setVisibility(View.VISIBLE);
            // The player stays hidden during the download; onPlaying shows it again.
            mKaraokePlayer.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                mKaraokePlayer.setMediaPath(result);
                mKaraokePlayer.startKaraoke();
            } else {
                // On failure only the status text changes; the playlist does not advance.
                lblStatus.setText(R.string.msg_download_err);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Shows, for example, the downloading text followed by " [51%]...".
            lblStatus.setText(getString(R.string.msg_downloading) + " [" + values[0] + "%]...");
        }
    }
    //endregion
}
