/*
 * Drives MainActivity under Robolectric and checks several behaviours. Choosing a drawer entry
 * changes the toolbar title and the single visible fragment. That choice survives both recreation
 * and a restart from saved state. The options menu acts on App.PlayList. List tests point HTTP at
 * the stub server and seed favourites and downloads through DatabaseHelper. Host.until then runs
 * the main looper until the fragments finish loading in the background.
 */
package calnetix.karaoke.sing.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import calnetix.karaoke.sing.en.activity.MainActivity;
import calnetix.karaoke.sing.en.activity.SettingActivity;
import calnetix.karaoke.sing.en.activity.SingActivity;
import calnetix.karaoke.sing.en.app.App;
import calnetix.karaoke.sing.en.fragment.BaseOfflineFragment;
import calnetix.karaoke.sing.en.fragment.BaseOnlineFragment;
import calnetix.karaoke.sing.en.fragment.RecordFragment;
import calnetix.karaoke.sing.en.object.DatabaseHelper;
import calnetix.karaoke.sing.en.object.Song;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * App.PlayList is static and lives for the whole JVM, so songs added by one test would
     * otherwise still be there in the next.
     */
    @After
    public void clearPlayList() {
        App.PlayList.clear();
    }

    /**
     * Clicks the drawer row at that position, then runs 250 ms of looper time so delayed work
     * posted by the click is done before any checks.
     */
    static void select(MainActivity main, int position) {
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /**
     * Fails if more than one fragment is visible at once, and returns null if none is.
     */
    private static Fragment shown(MainActivity main) {
        Fragment shown = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                assertEquals(null, shown);
                shown = f;
            }
        }
        return shown;
    }

    private static String title(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void eachDrawerEntryShowsItsListAndTitleAndRotationKeepsIt() throws Exception {
        Host.stub(0);
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.actFavorite(true, Host.song(7, "Kept", true, false));
        db.actDownload(true, Host.song(8, "Saved", false, true));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertEquals("Newest", title(main));
        assertTrue(shown(main) instanceof BaseOnlineFragment);

        // Each row holds a drawer position, the title it must show and the tag of its fragment.
        // The last row goes back to Newest, so the loop ends where the activity started.
        Object[][] entries = {{2, "Hot", "frg_hot"}, {3, "Favourites", "frg_fav"}, {4, "Offline", "frg_dwn"},
                {5, "Recent", "frg_rec"}, {6, "All", "frg_lst"}, {8, "Record", "frg_rer"}, {1, "Newest", "frg_new"}};
        // The Favourites and Offline entries use BaseOfflineFragment, Record uses RecordFragment,
        // and the rest use BaseOnlineFragment.
        Class<?>[] kinds = {BaseOnlineFragment.class, BaseOfflineFragment.class, BaseOfflineFragment.class,
                BaseOnlineFragment.class, BaseOnlineFragment.class, RecordFragment.class, BaseOnlineFragment.class};
        for (int i = 0; i < entries.length; i++) {
            select(main, (Integer) entries[i][0]);
            assertEquals(entries[i][1], title(main));
            Fragment shown = shown(main);
            assertEquals(entries[i][2], shown.getTag());
            assertEquals(kinds[i], shown.getClass());
        }
        // Song 7 was seeded only as a favourite and song 8 only as a download, so each offline
        // list must show exactly its one song once loading ends.
        for (String[] offline : new String[][]{{"frg_fav", "Kept"}, {"frg_dwn", "Saved"}}) {
            ListView list = Host.list(main, offline[0]);
            Host.until(() -> list.getAdapter().getCount() == 1);
            assertEquals(offline[1], ((Song) list.getAdapter().getItem(0)).getName());
        }

        // recreate() rebuilds the activity as a configuration change does, and Hot must still be
        // the title and the visible fragment.
        select(main, 2);
        main = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hot", title(main));
        assertEquals("frg_hot", shown(main).getTag());
    }

    @Test
    public void theListsComeBackWithTheirTypesAfterTheProcessWasKilled() throws Exception {
        Host.stub(0);
        new DatabaseHelper(RuntimeEnvironment.getApplication()).actFavorite(true, Host.song(7, "Kept", true, false));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        select(controller.get(), 3);
        select(controller.get(), 2);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertEquals("frg_hot", shown(main).getTag());
        for (String[] first : new String[][]{{"frg_hot", "Jingle Bells"}, {"frg_fav", "Kept"}}) {
            ListView list = Host.list(main, first[0]);
            Host.until(() -> list.getAdapter().getCount() > 0);
            assertEquals(first[1], ((Song) list.getAdapter().getItem(0)).getName());
        }
    }

    /**
     * No stub is started because none of these actions loads a list. With an empty PlayList the
     * dialog shows msg_playlist_empty and nothing starts. With one song, SingActivity starts.
     * Clearing empties the list and shows a toast.
     */
    @Test
    public void menuPlaysOrClearsThePlaylistAndOpensSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_playlist);
        assertEquals(main.getString(R.string.msg_playlist_empty),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        App.PlayList.add(Host.song(1, "One", false, false));
        shadowOf(main).clickMenuItem(R.id.action_playlist);
        assertEquals(SingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.action_clr_playlist);
        assertTrue(App.PlayList.isEmpty());
        assertEquals(main.getString(R.string.msg_cleared_playlist), ShadowToast.getTextOfLatestToast());

        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
