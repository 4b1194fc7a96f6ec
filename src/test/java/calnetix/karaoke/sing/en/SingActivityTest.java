/*
 * Exercises SingActivity's karaoke player, with every media file lasting 30 s on the looper's
 * clock. sing() launches the screen and waits until the KaraokePlayer is visible. line() and
 * sung() read its child TextViews, and play() advances time so that lyric highlighting, song ends
 * and recording move on. The tests cover a single server song, playing App.PlayList in turn with
 * skip, saving recordings as database rows, and the background video switched by a setting.
 */
package calnetix.karaoke.sing.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import calnetix.karaoke.sing.en.activity.SettingActivity;
import calnetix.karaoke.sing.en.activity.SingActivity;
import calnetix.karaoke.sing.en.app.App;
import calnetix.karaoke.sing.en.app.AppConfig;
import calnetix.karaoke.sing.en.control.KaraokePlayer;
import calnetix.karaoke.sing.en.object.DatabaseHelper;
import calnetix.karaoke.sing.en.object.Record;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SingActivityTest {
    /**
     * controller, activity and player are set by sing() and replaced on each call, so the helpers
     * always act on the latest screen.
     */
    private ActivityController<SingActivity> controller;
    private SingActivity activity;
    private KaraokePlayer player;

    @Before
    public void start() throws Exception {
        Host.stub(0);
        // The host's MediaPlayer plays any file for 30 s, following the looper's clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    @After
    public void clearPlayList() {
        App.PlayList.clear();
    }

    private void sing(Intent intent) throws Exception {
        activity = (controller = Robolectric.buildActivity(SingActivity.class, intent).setup()).get();
        player = activity.findViewById(R.id.karaoke_player);
        Host.until(() -> player.getVisibility() == View.VISIBLE);
    }

    /**
     * Text of a player child: index 0 is the line being sung, index 1 the one after it.
     */
    private String line(int index) {
        return ((TextView) player.getChildAt(index)).getText().toString();
    }

    private String sung() {
        Spanned text = (Spanned) ((TextView) player.getChildAt(0)).getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        return text.subSequence(0, spans.length == 0 ? 0 : text.getSpanEnd(spans[0])).toString();
    }

    /**
     * Moves the main looper's clock forward by ms and runs every callback due in that time, which
     * is what advances playback.
     */
    private static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The touch down on the video background comes first, and the button must be enabled by the
     * time it is clicked.
     */
    private void tapAndClick(int button) {
        activity.findViewById(R.id.vid_bg).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(activity.findViewById(button).isEnabled());
        activity.findViewById(button).performClick();
    }

    @Test
    public void aSongFromTheServerPlaysWithItsLyricsInTime() throws Exception {
        sing(new Intent().putExtra("SONG", Host.song(1, "Twinkle", false, false)));
        // The fetched song is cached in the cache directory under its number.
        assertTrue(new File(activity.getCacheDir(), "1").exists());
        assertEquals(View.GONE, activity.findViewById(R.id.lay_info).getVisibility());
        assertTrue(player.isPlaying());
        assertEquals("Twinkle, twinkle, little star,", line(0));
        assertEquals("Twin", sung());
        assertEquals("How I wonder what you are!", line(1));
        // One second in, the highlight has grown from Twin to Twinkle, twin.
        play(1000);
        assertEquals("Twinkle, twin", sung());
        // At 4 s in total the first line is done: the second line moves up to child 0 with How
        // highlighted, and the third becomes the next line.
        play(3000);
        assertEquals("How I wonder what you are!", line(0));
        assertEquals("How", sung());
        assertEquals("Up above the world so high,", line(1));
    }

    @Test
    public void aPlaylistPlaysSongBySongAndSkipMovesOn() throws Exception {
        App.PlayList.add(Host.song(1, "Twinkle", false, false));
        App.PlayList.add(Host.song(2, "Row", false, false));
        App.PlayList.add(Host.song(4, "Mary", false, false));
        // With no SONG extra the activity plays App.PlayList, and lbl_rem lists the songs after
        // the current one, joined by a dash.
        sing(new Intent());
        assertEquals("Twinkle, twinkle, little star,", line(0));
        assertEquals("Row - Mary", ((TextView) activity.findViewById(R.id.lbl_rem)).getText().toString());

        // 30000 ms is one full song, so Row starts and only Mary remains after it.
        play(30000);
        Host.until(() -> line(0).startsWith("Row, row"));
        assertEquals("Mary", ((TextView) activity.findViewById(R.id.lbl_rem)).getText().toString());

        tapAndClick(R.id.btn_skip);
        Host.until(() -> line(0).startsWith("Mary had"));
        // After the skip only Mary, the song now playing, is left in App.PlayList; it is removed
        // once it ends.
        assertEquals(1, App.PlayList.size());

        play(30000);
        // When the last song ends the list is empty and playback stops.
        assertTrue(App.PlayList.isEmpty());
        assertFalse(player.isPlaying());
    }

    @Test
    public void recordingWhileSingingSavesARecordRow() throws Exception {
        // Recording needs mounted external storage and an existing records directory under
        // AppConfig.EXT_APP_DIR.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(AppConfig.EXT_APP_DIR + "records").mkdirs();
        sing(new Intent().putExtra("SONG", Host.song(5, "Amazing Grace", false, false)));
        tapAndClick(R.id.btn_record);
        assertEquals(activity.getString(R.string.msg_recording), ShadowToast.getTextOfLatestToast());
        play(2000);
        tapAndClick(R.id.btn_record);
        assertEquals(activity.getString(R.string.msg_stop_record), ShadowToast.getTextOfLatestToast());

        // One stopped recording gives one record row named after the song, with its file under the
        // records directory.
        List<Record> records = new DatabaseHelper(activity).getRecordList(1);
        assertEquals(1, records.size());
        assertEquals("Amazing Grace", records.get(0).getName());
        assertTrue(records.get(0).getPath().startsWith(AppConfig.EXT_APP_DIR + "records/"));

        // A third press starts a second recording, and destroying the screen while it runs must
        // still save its row and stop the player.
        tapAndClick(R.id.btn_record); // leaving while recording keeps the record
        controller.pause().stop().destroy();
        assertEquals(2, new DatabaseHelper(activity).getRecordList(1).size());
        assertFalse(player.isPlaying());
    }

    @Test
    public void theBackgroundVideoPlaysWhenDownloadedAndSwitchedOnInSettings() throws Exception {
        // An empty file at this path is enough for its path to be set on vid_bg.
        File video = new File(AppConfig.EXT_APP_DIR + "bg-video/ekaraoke-bg-video");
        video.getParentFile().mkdirs();
        video.createNewFile();
        sing(new Intent().putExtra("SONG", Host.song(1, "Twinkle", false, false)));
        assertEquals(video.getPath(), shadowOf((VideoView) activity.findViewById(R.id.vid_bg)).getVideoPath());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView prefs = settings.findViewById(android.R.id.list);
        // Item 1 of the settings list toggles pref_cat_app_sett_use_video; reading it back with a
        // default of true shows that false was stored.
        shadowOf(prefs).performItemClick(1);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("pref_cat_app_sett_use_video", true));

        // Launching again with the setting off leaves vid_bg without a path, even though the file
        // is still there.
        sing(new Intent().putExtra("SONG", Host.song(1, "Twinkle", false, false)));
        assertNull(shadowOf((VideoView) activity.findViewById(R.id.vid_bg)).getVideoPath());
    }
}
