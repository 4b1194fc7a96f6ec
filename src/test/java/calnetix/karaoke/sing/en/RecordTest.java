/*
 * Walks through the recordings flow. Record rows are added through DatabaseHelper, each backed by
 * an empty file under AppConfig.EXT_APP_DIR + "records/", and they appear in the list at drawer
 * position 8. A row click starts the PlayRecord service, whose notification shows the record's
 * name and lyrics; a second start replaces the player, and the notification's delete intent stops
 * the service. Finally the row menu's delete removes both the file and the row.
 */
package calnetix.karaoke.sing.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import calnetix.karaoke.sing.en.activity.MainActivity;
import calnetix.karaoke.sing.en.app.AppConfig;
import calnetix.karaoke.sing.en.object.DatabaseHelper;
import calnetix.karaoke.sing.en.object.Record;
import calnetix.karaoke.sing.en.service.PlayRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    @Test
    public void recordsAreListedPlayedWithANotificationAndDeleted() throws Exception {
        // Every media source reports a 30000 ms duration and no preparation delay, so the service
        // can prepare the empty files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DatabaseHelper db = new DatabaseHelper(main);
        File[] files = new File[2];
        // Builds records 1 and 2, named Song 1 and Song 2 with lyrics La la 1 and La la 2, each
        // pointing at its own file.
        for (int i = 0; i < 2; i++) {
            files[i] = new File(AppConfig.EXT_APP_DIR + "records/" + (i + 1));
            files[i].getParentFile().mkdirs();
            files[i].createNewFile();
            Record r = DatabaseHelperTest.record(i + 1, "Song " + (i + 1));
            r.setPath(files[i].getPath());
            r.setLyrics("La la " + (i + 1));
            db.addRecord(r);
        }
        MainActivityTest.select(main, 8);
        ListView list = Host.list(main, "frg_rer");
        Host.until(() -> list.getAdapter().getCount() == 2);

        // Row 1 holds Song 2, so the list keeps the order in which the rows were added.
        shadowOf(list).performItemClick(1);
        Intent play = shadowOf(main).getNextStartedService();
        assertEquals("Song 2", ((Record) play.getParcelableExtra("rec2play")).getName());
        // Flags 0 and start id 1; later commands use ids 2 and 3 on the same service instance.
        ServiceController<PlayRecord> service = Robolectric.buildService(PlayRecord.class, play).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Song 2", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("La la 2", shown.extras.getString(Notification.EXTRA_TEXT));
        // The private mediaPlayer field is read by reflection so the first player's state can be
        // checked after it is replaced.
        MediaPlayer first = ReflectionHelpers.getField(service.get(), "mediaPlayer");
        service.withIntent(play).startCommand(0, 2); // a second PLAY takes the first one's place
        // END is the state a released ShadowMediaPlayer enters.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // Dismissing the notification sends its delete intent back to the service.
        service.withIntent(shadowOf(shown.deleteIntent).getSavedIntent()).startCommand(0, 3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // Menu of row 0, Song 1: item 0 is Listen, and item 1 asks for deletion through a
        // confirmation dialog.
        ListView menu = Host.menu(list, 0);
        assertEquals("Listen", Host.title(menu, 0));
        Host.choose(menu, 1);
        Host.click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        // Confirming removes the file from disk, the row from the adapter and the record from the
        // database, leaving only Song 2.
        assertFalse(files[0].exists());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Song 2", db.getRecordList(1).get(0).getName());
        assertEquals(1, db.getRecordList(1).size());
    }
}
