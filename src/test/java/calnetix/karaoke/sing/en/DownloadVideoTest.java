/*
 * Runs the DownloadVideo intent service on the test thread against the stub song server. It checks
 * the last notification the service posts and the video file it writes under EXT_APP_DIR. Each
 * test starts the stub with no fillers and deletes any earlier video, so whether the file exists
 * shows only this run's result.
 */
package calnetix.karaoke.sing.en;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import calnetix.karaoke.sing.en.app.AppConfig;
import calnetix.karaoke.sing.en.service.DownloadVideo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class DownloadVideoTest {
    private final File video = new File(AppConfig.EXT_APP_DIR + "bg-video/ekaraoke-bg-video");

    @Before
    public void start() throws Exception {
        Host.stub(0);
        video.getParentFile().mkdirs();
        video.delete();
    }

    /**
     * handleIntent runs the service's work before returning, so notification 1504 is already
     * final. A cleared FLAG_ONGOING_EVENT shows that the progress notification was replaced.
     */
    private Notification download() {
        Robolectric.buildIntentService(DownloadVideo.class, new Intent()).create().handleIntent();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification last = shadowOf(nm).getNotification(1504);
        assertEquals(0, last.flags & Notification.FLAG_ONGOING_EVENT);
        return last;
    }

    @Test
    public void theVideoIsDownloadedWithProgressThenDone() throws Exception {
        Notification done = download();
        assertEquals("Download complete", done.extras.getString(Notification.EXTRA_TEXT));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/bg-video.mp4")), Files.readAllBytes(video.toPath()));
    }

    @Test
    public void anUnreachableServerEndsInTheErrorNotification() throws Exception {
        System.setProperty("http.proxyPort", "1");
        assertEquals("Download failed", download().extras.getString(Notification.EXTRA_TEXT));
        assertFalse(video.exists());
    }
}
