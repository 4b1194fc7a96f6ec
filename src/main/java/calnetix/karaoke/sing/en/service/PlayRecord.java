/*
 * Plays one recording at a time as a started service, steered by the intent action: "PLAY"
 * replaces any current playback with the Record passed under "rec2play", and any other action
 * stops playback and the service. One notification with id NID shows the record's name, then its
 * lyrics once playback starts, and dismissing it sends "STOP" back here. releaseMediaPlayer is the
 * shared teardown for replacement, stop, completion, failure and onDestroy, and it also cancels
 * the notification.
 */
package calnetix.karaoke.sing.en.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import calnetix.karaoke.sing.en.R;
import calnetix.karaoke.sing.en.object.Record;

import java.io.FileInputStream;
import java.io.IOException;

public class PlayRecord extends Service implements MediaPlayer.OnCompletionListener {
    private final int NID = 1504;
    private MediaPlayer mediaPlayer;
    private NotificationManager nm;
    public PlayRecord() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action is ignored and the service keeps running.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("PLAY")) {
                // A record still playing gives way to this one.
                releaseMediaPlayer();
                // Its "STOP" action falls into the else branch below when the notification is
                // dismissed.
                Intent delIntent = new Intent(getApplicationContext(), getClass());
                delIntent.setAction("STOP");
                Record rec = intent.getParcelableExtra("rec2play");
                nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                builder.setContentTitle(rec.getName());
                builder.setContentText("Preparing");
                builder.setSmallIcon(R.drawable.ic_volume_up_white_24dp);
                builder.setTicker(rec.getName());
                // FLAG_CANCEL_CURRENT replaces the delete intent left by an earlier PLAY.
                builder.setDeleteIntent(PendingIntent.getService(getApplicationContext(), NID, delIntent, PendingIntent.FLAG_CANCEL_CURRENT));
                // Tapping re-sends this same PLAY intent, which restarts the record from the
                // beginning.
                PendingIntent contentIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(contentIntent);
                nm.notify(NID, builder.build());
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(this);
                // The stream is closed when the try block ends, after playback has already
                // started.
                try (FileInputStream fis = new FileInputStream(rec.getPath())) {
                    mediaPlayer.setDataSource(fis.getFD());
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    // Lyrics replace "Preparing" only after playback starts.
                    builder.setContentText(rec.getLyrics());
                    nm.notify(NID, builder.build());
                } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                    e.printStackTrace();
                    // A record that can't be played ends like a finished one.
                    releaseMediaPlayer();
                    stopSelf();
                }
            } else {
                releaseMediaPlayer();
                Log.d("@karaokeapp", "STOPED");
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Safe to call repeatedly: the player is nulled after release, and nm stays null until the
     * first PLAY.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (nm != null) {
            nm.cancel(NID);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Natural end of playback tears down and stops the service, which then runs onDestroy.
        releaseMediaPlayer();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After stopSelf this second release finds no player and only cancels the notification
        // again.
        releaseMediaPlayer();
        Log.d("@karaokeapp", "onDestroy");
    }
}
