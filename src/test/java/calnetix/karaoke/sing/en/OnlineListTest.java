/*
 * Drives the main screen's online song lists against the songs prepared by Host.stub. The tests
 * check paging, refresh, each list's order with favourite and download flags from the local
 * database, a load that finishes after its activity is destroyed, and the error text when the
 * server cannot be reached. Each test builds its own MainActivity, and Host.until waits for the
 * background loads before assertions read the adapters. MainActivityTest.select switches the
 * drawer entry so that the list of the matching tagged fragment exists.
 */
package calnetix.karaoke.sing.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import calnetix.karaoke.sing.en.activity.MainActivity;
import calnetix.karaoke.sing.en.fragment.BaseOnlineFragment;
import calnetix.karaoke.sing.en.object.DatabaseHelper;
import calnetix.karaoke.sing.en.object.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnlineListTest {
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // The 140 passed here is what lets Newest grow past one page: the first load gives 100
        // rows and the second brings the total to 150, ending at Filler 139.
        Host.stub(140);
    }

    /**
     * Reads the name straight from the adapter, so it works for rows that are not laid out on
     * screen.
     */
    private static String name(ListView list, int position) {
        return ((Song) list.getAdapter().getItem(position)).getName();
    }

    @Test
    public void newestComesAHundredAPageAndRefreshes() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = Host.list(main, "frg_new");
        Host.until(() -> list.getAdapter().getCount() == 100);
        assertEquals("Frère Jacques", name(list, 0));

        BaseOnlineFragment newest = (BaseOnlineFragment) main.getSupportFragmentManager().findFragmentByTag("frg_new");
        // Arguments follow OnScrollListener: first visible row 95, 5 rows visible, 100 in total,
        // so 95 + 5 reaches the end of the loaded rows; the idle state change that follows is what
        // asks for the next page.
        newest.onScroll(list, 95, 5, 100);
        newest.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Host.until(() -> list.getAdapter().getCount() == 150);
        assertEquals("Filler 139", name(list, 149));

        // Refresh empties the adapter at once, before the reload, so the count is 0 on the next
        // line.
        newest.onRefresh();
        assertEquals(0, list.getAdapter().getCount());
        Host.until(() -> list.getAdapter().getCount() == 100);
        assertEquals("Frère Jacques", name(list, 0));
    }

    @Test
    public void eachListAsksForItsOrderAndMarksFavouritesAndDownloads() throws Exception {
        // The favourite and download flags are stored before any list loads, so each list's rows
        // must pick them up from the database.
        DatabaseHelper db = new DatabaseHelper(main = Robolectric.buildActivity(MainActivity.class).setup().get());
        db.actFavorite(true, Host.song(9, "Jingle Bells", true, false));
        db.actDownload(true, Host.song(5, "Amazing Grace", false, true));
        // Each row gives the drawer position, the fragment tag, then the expected first and second
        // song names of that list.
        String[][] expected = {{"2", "frg_hot", "Jingle Bells", "Amazing Grace"},
                {"5", "frg_rec", "Amazing Grace", "Twinkle, Twinkle, Little Star"},
                {"6", "frg_lst", "Amazing Grace", "Auld Lang Syne"}};
        for (String[] e : expected) {
            MainActivityTest.select(main, Integer.parseInt(e[0]));
            ListView list = Host.list(main, e[1]);
            Host.until(() -> list.getAdapter().getCount() == 100);
            assertEquals(e[2], name(list, 0));
            assertEquals(e[3], name(list, 1));
        }
        Song hot = (Song) Host.list(main, "frg_hot").getAdapter().getItem(0);
        assertTrue(hot.isFavorite() && !hot.isDownload());
        Song grace = (Song) Host.list(main, "frg_lst").getAdapter().getItem(0);
        assertTrue(grace.isDownload() && !grace.isFavorite());
        // A downloaded song's path is the app files directory followed by its number.
        assertEquals(main.getFilesDir() + "/5", grace.getPath());
    }

    @Test
    public void aPageLoadThatOutlivesItsScreenEndsQuietly() throws Exception {
        new DatabaseHelper(RuntimeEnvironment.getApplication()).actDownload(true, Host.song(3, "Frère Jacques", false, true));
        List<Runnable> loads = new ArrayList<>();
        // Background loads are queued in loads instead of running, so they can be run only after
        // the activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        for (Runnable load : loads) load.run();
        // Idling the main looper delivers the loads' results to the destroyed screen; the test
        // passes as long as nothing throws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anUnreachableServerShowsTheErrorText() throws Exception {
        // The test relies on proxy port 1 to make the first Newest load fail.
        System.setProperty("http.proxyPort", "1");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment newest = main.getSupportFragmentManager().findFragmentByTag("frg_new");
        TextView msg = newest.getView().findViewById(R.id.lbl_msg);
        Host.until(() -> msg.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.msg_loading_item_err), msg.getText().toString());
    }
}
