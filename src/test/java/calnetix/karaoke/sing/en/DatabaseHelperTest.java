/*
 * Checks DatabaseHelper on a Robolectric application: list paging and order, the favourite and
 * download flags, cleaning, copying counts, and changes to records. Each test fills the helper
 * through Host.song or the record helper below and then reads back what it stored.
 */
package calnetix.karaoke.sing.en;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import calnetix.karaoke.sing.en.object.DatabaseHelper;
import calnetix.karaoke.sing.en.object.Record;
import calnetix.karaoke.sing.en.object.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = new DatabaseHelper(app);

    /**
     * The id is also the date and the last part of the path, so the order of records and their
     * paths can be checked from the id alone.
     */
    static Record record(long id, String name) {
        Record r = new Record();
        r.setRecId(id);
        r.setRecDate(id);
        r.setName(name);
        r.setPath("/records/" + id);
        return r;
    }

    @Test
    public void listsComeByNameAHundredAPageAndDownloadsPlayFromTheFilesDir() {
        // Song i is named "Song %03d" of 249 - i, so i = 0 becomes "Song 249" and i = 249 becomes
        // "Song 000". Every song is a favourite, and only even i are downloads. Because "Song 000"
        // comes first, the list is sorted by name and not by insertion order. Type 1 covers all
        // 250 songs in pages of 100, 100 and 50, and page 3 starts at "Song 200". Type 2 covers
        // the 125 downloads, so its page 2 holds 25.
        for (int i = 0; i < 250; i++) db.addSong(Host.song(i, String.format("Song %03d", 249 - i), true, i % 2 == 0));
        List<Song> page1 = db.getSongList(1, 1);
        assertEquals(100, page1.size());
        assertEquals("Song 000", page1.get(0).getName());
        assertEquals(50, db.getSongList(1, 3).size());
        assertEquals("Song 200", db.getSongList(1, 3).get(0).getName());
        assertEquals(25, db.getSongList(2, 2).size());

        // A downloaded song's path points into the app's files dir, named by its number. "Song
        // 000" is i = 249, which is odd and so not a download, and it keeps its server URL.
        Song downloaded = db.getSongList(2, 1).get(0);
        assertEquals(app.getFilesDir() + "/" + downloaded.getNumber(), downloaded.getPath());
        Song online = db.getSongList(1, 1).get(0);
        assertFalse(online.isDownload());
        assertEquals("http://songs-server.example/songs/" + online.getNumber() + ".mid", online.getPath());

        // Records are inserted as 3, 2, 1 but "Rec 1" is expected first, so the list is not in
        // insertion order. All three fit on page 1, which leaves page 2 empty.
        for (long id = 3; id > 0; id--) db.addRecord(record(id, "Rec " + id));
        List<Record> records = db.getRecordList(1);
        assertEquals("Rec 1", records.get(0).getName());
        assertEquals(3, records.size());
        assertTrue(db.getRecordList(2).isEmpty());
    }

    @Test
    public void favouriteAndDownloadUpdateARowOrInsertTheSongAsItIs() {
        Song s = Host.song(7, "Seven", true, false);
        db.actFavorite(true, s);
        assertArrayEquals(new int[]{7}, db.getFavNumList());
        assertArrayEquals(new int[]{}, db.getDwnNumList());

        db.actDownload(true, s);
        assertArrayEquals(new int[]{7}, db.getDwnNumList());
        db.actFavorite(false, s);
        assertArrayEquals(new int[]{}, db.getFavNumList());

        db.actDownload(false, Host.song(8, "Eight", false, true));
        assertArrayEquals(new int[]{7, 8}, db.getDwnNumList());
    }

    @Test
    public void cleanDbKeepsOnlyFavouritesAndDownloads() {
        db.addSong(Host.song(1, "Fav", true, false));
        db.addSong(Host.song(2, "Dwn", false, true));
        db.addSong(Host.song(3, "None", false, false));
        db.actFavorite(false, Host.song(1, "Fav", true, false));
        db.cleanDB();
        assertArrayEquals(new int[]{}, db.getFavNumList());
        assertArrayEquals(new int[]{2}, db.getDwnNumList());
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "song"));
    }

    @Test
    public void updateOfflineCopiesCountsOntoExistingRowsOnly() {
        db.addSong(Host.song(1, "One", true, false));
        Song one = Host.song(1, "One", true, false);
        one.setDownloadTimes(5);
        one.setSingTimes(9);
        Song two = Host.song(2, "Two", true, false);
        db.updateOffline(Arrays.asList(two, one));
        List<Song> list = db.getSongList(1, 1);
        assertEquals(1, list.size());
        assertEquals(5, list.get(0).getDownloadTimes());
        assertEquals(9, list.get(0).getSingTimes());
    }

    @Test
    public void recordsAreAddedSharedAndRemoved() {
        db.addRecord(record(1, "One"));
        db.addRecord(record(2, "Two"));
        db.updateRecUrl(2, "http://share/2");
        List<Record> list = db.getRecordList(1);
        assertEquals(null, list.get(0).getShareUrl());
        assertEquals("http://share/2", list.get(1).getShareUrl());
        assertEquals("/records/2", list.get(1).getPath());
        db.remRecord(list.get(0));
        assertEquals("Two", db.getRecordList(1).get(0).getName());
        assertEquals(1, db.getRecordList(1).size());
    }
}
