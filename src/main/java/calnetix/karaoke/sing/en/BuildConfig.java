package calnetix.karaoke.sing.en;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
