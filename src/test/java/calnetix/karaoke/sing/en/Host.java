package calnetix.karaoke.sing.en;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import calnetix.karaoke.sing.en.activity.MainActivity;
import calnetix.karaoke.sing.en.object.Song;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part in the tests: the stub song server behind the proxy setting, waiting for the
 * app's background work, and starting the activity that the app asked for.
 */
public final class Host {
    private static final Map<Integer, String> PORTS = new HashMap<>();

    /**
     * Runs stubs/SongServer.java (once per catalog) with stubs/songs.txt plus {@code fillers}
     * plain songs, and points the HTTP proxy setting at it.
     */
    public static synchronized void stub(int fillers) throws IOException {
        String port = PORTS.get(fillers);
        if (port == null) {
            List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get("stubs/songs.txt")));
            for (int i = 0; i < fillers; i++) {
                lines.add((1000 + i) + "|Filler " + i + "|filler|folk|2010-01-01 00:00:00|0|0|2010-01-01 00:00:00|La la / la");
            }
            Path catalog = Files.createTempFile("songs", ".txt");
            Files.write(catalog, lines);
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/SongServer.java", "0", catalog.toString()).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            port = line.substring(line.lastIndexOf(':') + 1);
            PORTS.put(fillers, port);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
    }

    public static Song song(int number, String name, boolean fav, boolean dwn) {
        Song s = new Song();
        s.setNumber(number);
        s.setName(name);
        s.setLyrics(name + " lyrics");
        s.setPath("http://songs-server.example/songs/" + number + ".mid");
        s.setFavorite(fav);
        s.setDownload(dwn);
        return s;
    }

    /**
     * Runs the main looper while the app's background threads work, until the condition holds.
     */
    public static void until(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The list of the main screen's section with that fragment tag.
     */
    public static ListView list(MainActivity main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.lst_item);
    }

    /**
     * Taps the menu button of the list's row at the position; gives the popup menu's list.
     */
    public static ListView menu(ListView list, int position) {
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.btn_song_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(list.getContext().getSystemService(Context.WINDOW_SERVICE))).getViews();
        return find(windows.get(windows.size() - 1));
    }

    private static ListView find(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    public static String title(ListView menu, int item) {
        return ((MenuItem) menu.getAdapter().getItem(item)).getTitle().toString();
    }

    public static void choose(ListView menu, int item) {
        shadowOf(menu).performItemClick(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the activity that the app last asked for, as Android would.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
