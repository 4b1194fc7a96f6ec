/*
 * Tests the row menu of the Newest list against the database and the other drawer lists. Each test
 * starts with MainActivity on Newest after its first load, plus a DatabaseHelper on the same
 * context to check stored download and favourite numbers. Host.menu opens a row's menu and
 * Host.choose picks an item by index: 0 starts SingActivity, 1 adds to App.PlayList, 2 downloads
 * or deletes, 3 favourites or unfavourites, 4 opens DetailActivity. Lists opened with open() are
 * kept and checked later to see that menu actions reach them.
 */
package calnetix.karaoke.sing.en;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import calnetix.karaoke.sing.en.activity.DetailActivity;
import calnetix.karaoke.sing.en.activity.MainActivity;
import calnetix.karaoke.sing.en.activity.SingActivity;
import calnetix.karaoke.sing.en.adapter.SongAdapter;
import calnetix.karaoke.sing.en.app.App;
import calnetix.karaoke.sing.en.object.DatabaseHelper;
import calnetix.karaoke.sing.en.object.Song;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * The ⋮ menu of a Newest row, with the Offline or Favourites list open beside it.
 */
@RunWith(RobolectricTestRunner.class)
public class SongMenuTest {
    /**
     * Set before each test; newest is the list of the frg_new fragment.
     */
    private MainActivity main;
    private DatabaseHelper db;
    private ListView newest;

    @Before
    public void start() throws Exception {
        Host.stub(0);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        db = new DatabaseHelper(main);
        newest = Host.list(main, "frg_new");
        Host.until(() -> newest.getAdapter().getCount() > 0);
    }

    @After
    public void clearPlayList() {
        App.PlayList.clear();
    }

    /**
     * Selecting the drawer entry creates the fragment with that tag, and its list is taken.
     * Newest, position 1, is then shown again so menu actions run there while the returned list
     * stays reachable.
     */
    private ListView open(int drawerPosition, String tag) throws Exception {
        MainActivityTest.select(main, drawerPosition);
        ListView list = Host.list(main, tag);
        MainActivityTest.select(main, 1);
        return list;
    }

    @Test
    public void downloadReachesOfflineAndPlaysLocallyThenDeleteRemovesIt() throws Exception {
        ListView offline = open(4, "frg_dwn");
        ListView hot = open(2, "frg_hot");
        // Hot must have loaded its rows before the download so that its copy of song 3 can be
        // updated.
        Host.until(() -> hot.getAdapter().getCount() > 0);
        // A downloaded song is written to the files directory under its number; row 0 of Newest is
        // song 3, Frère Jacques.
        File file = new File(main.getFilesDir(), "3");
        ListView menu = Host.menu(newest, 0);
        assertEquals("Download", Host.title(menu, 2));
        Host.choose(menu, 2);
        // The download runs in the background; the wait ends once the database holds one
        // downloaded number.
        Host.until(() -> db.getDwnNumList().length == 1);
        assertArrayEquals(new int[]{3}, db.getDwnNumList());
        // The file's first four bytes must be MThd, the header of a Standard MIDI file.
        assertEquals("MThd", new String(Files.readAllBytes(file.toPath()), 0, 4, "US-ASCII"));
        assertEquals(1, offline.getAdapter().getCount());
        assertEquals("Frère Jacques", ((Song) offline.getAdapter().getItem(0)).getName());
        // The Hot list's own Song object for number 3 now carries the download flag and the local
        // path.
        Song hotCopy = ((SongAdapter) hot.getAdapter()).getSongByNumber(3);
        assertTrue(hotCopy.isDownload());
        assertEquals(file.getPath(), hotCopy.getPath());

        // Item 0 now starts SingActivity with the downloaded song and its local path.
        Host.choose(Host.menu(newest, 0), 0);
        Intent sing = shadowOf(main).getNextStartedActivity();
        assertEquals(SingActivity.class.getName(), sing.getComponent().getClassName());
        Song song = sing.getParcelableExtra("SONG");
        assertTrue(song.isDownload());
        assertEquals(file.getPath(), song.getPath());

        menu = Host.menu(newest, 0);
        // Once the song is downloaded, item 2 reads Delete, and it asks for confirmation before
        // removing anything.
        assertEquals("Delete", Host.title(menu, 2));
        Host.choose(menu, 2);
        Host.click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(file.exists());
        assertArrayEquals(new int[]{}, db.getDwnNumList());
        assertEquals(0, offline.getAdapter().getCount());
        // After deletion the file, the database number and the Offline row are gone, and item 2
        // reads Download again.
        assertEquals("Download", Host.title(Host.menu(newest, 0), 2));
    }

    @Test
    public void aFailedDownloadSaysSo() throws Exception {
        // The test relies on proxy port 1 to make the download request fail, which must end in a
        // dialog titled with the download error text.
        System.setProperty("http.proxyPort", "1");
        Host.choose(Host.menu(newest, 0), 2);
        Host.until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(main.getString(R.string.msg_dwn_song_title_err),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        // A failed download leaves no stored number and no file behind.
        assertArrayEquals(new int[]{}, db.getDwnNumList());
        assertFalse(new File(main.getFilesDir(), "3").exists());
    }

    @Test
    public void favouriteReachesFavouritesAndTheOtherItemsOpenTheirScreens() throws Exception {
        ListView favourites = open(3, "frg_fav");
        // Row 1 of Newest is song 10, Yankee Doodle; item 3 marks it favourite and a toast
        // confirms it.
        Host.choose(Host.menu(newest, 1), 3);
        assertArrayEquals(new int[]{10}, db.getFavNumList());
        assertEquals(main.getString(R.string.msg_mark_fav), ShadowToast.getTextOfLatestToast());
        assertEquals("Yankee Doodle", ((Song) favourites.getAdapter().getItem(0)).getName());

        ListView menu = Host.menu(newest, 1);
        // Item 3 reads Unfavourite while the song is a favourite, and choosing it clears both the
        // database entry and the Favourites row.
        assertEquals("Unfavourite", Host.title(menu, 3));
        Host.choose(menu, 3);
        assertArrayEquals(new int[]{}, db.getFavNumList());
        assertEquals(0, favourites.getAdapter().getCount());

        Host.choose(Host.menu(newest, 1), 1);
        assertEquals("Yankee Doodle", App.PlayList.get(0).getName());
        Host.choose(Host.menu(newest, 1), 4);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(10, ((Song) detail.getParcelableExtra("SONG")).getNumber());
    }
}
