/*
 * Starts the app from its launcher intent with native graphics on a 360 by 640 dp mdpi screen.
 * While waiting for the launcher to start another activity, it answers No to the latest dialog if
 * one is showing, then waits for that activity's song list to fill. It prints the toolbar title,
 * the drawer labels and up to five song names and renders the window into a PNG. Only after that
 * does it assert the Newest title, nine drawer entries and Frère Jacques first, so the output and
 * image are written even when an assertion fails.
 */
package calnetix.karaoke.sing.en;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import calnetix.karaoke.sing.en.object.DrawerListItem;
import calnetix.karaoke.sing.en.object.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start command (see README): starts the stub song server, launches the app's LAUNCHER
 * activity as Android does, follows the activity the app starts, waits for the Newest list, prints
 * what the main screen shows and saves it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartAppTest {

    @Test
    public void launcherOpensMainWithTheNewestSongs() throws Exception {
        Host.stub(0);
        // The launch intent comes from the package manager, so the test follows whichever activity
        // the manifest marks as launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("calnetix.karaoke.sing.en");
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        // On each poll the latest dialog, if showing, is dismissed with its negative button; the
        // wait ends once the application records a started activity.
        Host.until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) { // the background video offer: the user says No
                System.out.println("Dialog: " + ((TextView) dialog.findViewById(R.id.alertTitle)).getText());
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            }
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
        // Host.next() gives the activity the launcher started, which must hold lst_item, toolbar
        // and left_drawer.
        Activity main = Host.next();
        ListView songs = main.findViewById(R.id.lst_item);
        Host.until(() -> songs.getAdapter().getCount() > 0);

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        System.out.println("Screen: " + main.getClass().getSimpleName() + ", title: " + toolbar.getTitle());
        ListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            System.out.println("Drawer: " + ((DrawerListItem) drawer.getAdapter().getItem(i)).getLabel());
        }
        // Prints at most five names, fewer if the list is shorter.
        for (int i = 0; i < Math.min(5, songs.getAdapter().getCount()); i++) {
            System.out.println("Newest: " + ((Song) songs.getAdapter().getItem(i)).getName());
        }
        View screen = main.getWindow().getDecorView();
        // At mdpi one dp is one pixel, and the bitmap takes the decor view's pixel size; ARGB_8888
        // keeps full colour and alpha.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertEquals("Newest", toolbar.getTitle().toString());
        // Nine drawer entries are expected, the same count printed above.
        assertEquals(9, drawer.getAdapter().getCount());
        assertEquals("Frère Jacques", ((Song) songs.getAdapter().getItem(0)).getName());
    }
}
