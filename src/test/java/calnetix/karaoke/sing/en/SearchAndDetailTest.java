/*
 * Checks SearchResultActivity and DetailActivity. Searches are sent as ACTION_SEARCH intents with
 * a SearchManager.QUERY extra, first at launch and then through newIntent on the same activity.
 * The tests read its lst_item list and lbl_msg label after Host.until waits for the background
 * search. Detail tests open a Song built by Host.song with fixed download and sing counts, then
 * check the labels, the lyrics loaded for its number, and the button and menu items that start
 * SingActivity or change App.PlayList.
 */
package calnetix.karaoke.sing.en;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import calnetix.karaoke.sing.en.activity.DetailActivity;
import calnetix.karaoke.sing.en.activity.SearchResultActivity;
import calnetix.karaoke.sing.en.activity.SingActivity;
import calnetix.karaoke.sing.en.app.App;
import calnetix.karaoke.sing.en.object.Song;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchAndDetailTest {

    @Before
    public void start() throws Exception {
        Host.stub(0);
    }

    @After
    public void clearPlayList() {
        // App.PlayList is static and outlives the activity, so it is emptied after each test to
        // keep menu additions from leaking into the next one.
        App.PlayList.clear();
    }

    private static Intent search(String query) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    @Test
    public void searchIgnoresAccentsOpensTheSingingScreenAndSaysWhenNothingIsFound() throws Exception {
        ActivityController<SearchResultActivity> controller =
                Robolectric.buildActivity(SearchResultActivity.class, search(" frère ")).setup();
        SearchResultActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.lst_item);
        Host.until(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Frère Jacques", ((Song) list.getAdapter().getItem(0)).getName());

        shadowOf(list).performItemClick(0);
        Intent sing = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingActivity.class.getName(), sing.getComponent().getClassName());
        // The SONG extra carries the clicked song; Frère Jacques is number 3.
        assertEquals(3, ((Song) sing.getParcelableExtra("SONG")).getNumber());

        // A second query on the same activity must empty the list and show the not-found text in
        // lbl_msg.
        controller.newIntent(search("no such song"));
        TextView msg = activity.findViewById(R.id.lbl_msg);
        Host.until(() -> msg.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.msg_search_not_found), msg.getText().toString());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aNewSearchDropsTheResultsOfTheOneStillRunning() throws Exception {
        List<Runnable> searches = new ArrayList<>();
        // Searches are held in searches rather than run, so both can be started before either
        // finishes.
        ShadowPausedAsyncTask.overrideExecutor(searches::add);
        ActivityController<SearchResultActivity> controller =
                Robolectric.buildActivity(SearchResultActivity.class, search("frère")).setup();
        controller.newIntent(search("jingle"));
        // The searches run in the order they were started, frère first, so its results arrive
        // first; the list must still end with only Jingle Bells.
        for (Runnable search : searches) search.run();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = controller.get().findViewById(R.id.lst_item);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Jingle Bells", ((Song) list.getAdapter().getItem(0)).getName());
    }

    /**
     * Opens DetailActivity for a song with 1234 downloads and 7 sings, passed as the SONG extra.
     */
    private static DetailActivity detail(int number) {
        Song song = Host.song(number, "Song " + number, false, false);
        song.setDownloadTimes(1234);
        song.setSingTimes(7);
        return Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("SONG", song)).setup().get();
    }

    @Test
    public void detailShowsCountsAndTheFullLyricsAndSings() throws Exception {
        DetailActivity activity = detail(5);
        assertEquals("Song 5", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // 1234 is shown grouped by thousands as 1,234.
        assertEquals("1,234", ((TextView) activity.findViewById(R.id.lbl_dwn)).getText().toString());
        assertEquals("7", ((TextView) activity.findViewById(R.id.lbl_sing)).getText().toString());
        TextView lyrics = activity.findViewById(R.id.lbl_full_lyrics);
        Host.until(() -> lyrics.getText().length() > 0);
        assertEquals("Amazing grace! How sweet the sound\nThat saved a wretch like me!\n"
                + "I once was lost, but now am found;\nWas blind, but now I see.", lyrics.getText().toString());

        activity.findViewById(R.id.fab).performClick();
        Intent sing = shadowOf(activity).getNextStartedActivity();
        assertEquals(5, ((Song) sing.getParcelableExtra("SONG")).getNumber());

        // Add to play list appends song 5, the play list item opens SingActivity, and clear play
        // list empties App.PlayList.
        shadowOf(activity).clickMenuItem(R.id.action_add_to_plist);
        assertEquals(5, App.PlayList.get(0).getNumber());
        shadowOf(activity).clickMenuItem(R.id.action_playlist);
        assertEquals(SingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_clr_playlist);
        assertEquals(0, App.PlayList.size());
    }

    @Test
    public void anUnknownSongsLyricsStayEmpty() throws Exception {
        DetailActivity activity = detail(99);
        // A real sleep gives the background lyrics lookup time to finish before the looper is
        // idled to deliver its result; for song 99 the text must stay empty.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((TextView) activity.findViewById(R.id.lbl_full_lyrics)).getText().toString());
    }
}
