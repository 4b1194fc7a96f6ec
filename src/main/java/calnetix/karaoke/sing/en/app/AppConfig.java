package calnetix.karaoke.sing.en.app;

import android.os.Environment;

public class AppConfig {
    /**
     * The app's folder on external storage, ending with "/" so that callers append "records" etc.
     */
    public static final String EXT_APP_DIR = Environment.getExternalStorageDirectory() + "/eKaraoke/";
}
