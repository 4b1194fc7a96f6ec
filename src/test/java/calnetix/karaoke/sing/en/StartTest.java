package calnetix.karaoke.sing.en;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;

import calnetix.karaoke.sing.en.activity.MainActivity;
import calnetix.karaoke.sing.en.activity.SplashActivity;
import calnetix.karaoke.sing.en.app.App;
import calnetix.karaoke.sing.en.app.AppConfig;
import calnetix.karaoke.sing.en.object.DatabaseHelper;
import calnetix.karaoke.sing.en.service.DownloadVideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File video = new File(AppConfig.EXT_APP_DIR + "bg-video/ekaraoke-bg-video");

    private void online(boolean connected) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)
                : null);
    }

    /**
     * Starts the splash screen and waits until it opens an activity or shows its dialog.
     */
    private AlertDialog start() throws Exception {
        ShadowDialog.reset();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Host.until(() -> shadowOf(app).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void assertMainStarted() {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void everyStartPreparesTheAppAndTheFirstStoresTheToken() throws Exception {
        online(false);
        DatabaseHelper db = new DatabaseHelper(app);
        db.addSong(Host.song(1, "Fav", true, false));
        db.addSong(Host.song(2, "Offline", false, true));
        db.addSong(Host.song(3, "Neither", false, false));
        File cached = new File(app.getCacheDir(), "3");
        assertTrue(cached.createNewFile());

        assertNull(start());
        assertMainStarted();
        long token = App.getDeviceToken(app);
        assertNotEquals(0, token);
        assertEquals(44100, App.getDeviceSupportSampleRate(app));
        for (String dir : new String[]{"records", "bg-video", "songs"}) {
            assertTrue(dir, new File(AppConfig.EXT_APP_DIR + dir).isDirectory());
        }
        assertArrayEquals(new int[]{1}, db.getFavNumList());
        assertArrayEquals(new int[]{2}, db.getDwnNumList());
        assertEquals(2, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "song"));
        assertFalse(cached.exists());

        start();
        assertMainStarted();
        assertEquals(token, App.getDeviceToken(app));
    }

    @Test
    public void onlineWithoutTheVideoOffersItUntilToldNotToAsk() throws Exception {
        online(true);
        video.getParentFile().mkdirs();
        video.createNewFile();
        assertNull(start());
        assertMainStarted();
        assertTrue(video.delete());

        Host.click(start(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(DownloadVideo.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertMainStarted();

        Host.click(start(), AlertDialog.BUTTON_NEUTRAL);
        assertNull(shadowOf(app).getNextStartedService());
        assertMainStarted();

        assertNull(start());
        assertMainStarted();
    }
}
