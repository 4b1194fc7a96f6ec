package calnetix.karaoke.sing.en.app;

import android.content.Context;
import android.content.pm.PackageManager;

import calnetix.karaoke.sing.en.object.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * App-wide state: the playlist, and the values SplashActivity stores in the "ekaraoke-config"
 * preferences.
 */
public class App {
    private static final String CONFIG = "ekaraoke-config";

    /**
     * Songs to sing in turn; SingActivity plays the first and removes it when it ends.
     */
    public static final List<Song> PlayList = new ArrayList<>();

    /**
     * 0 until the first start stores one.
     */
    public static long getDeviceToken(Context context) {
        return context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE).getLong("device-token", 0);
    }

    /**
     * 0 until SplashActivity finds a sample rate the recorder takes.
     */
    public static int getDeviceSupportSampleRate(Context context) {
        return context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE).getInt("support-sample-rate", 0);
    }

    public static String getAppVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Empties the cache dir, where SingActivity downloads the songs it plays.
     */
    public static void clrAppCache(Context context) {
        File[] files = context.getCacheDir().listFiles();
        if (files == null) return;
        for (File f : files) FileUtils.deleteQuietly(f);
    }
}
