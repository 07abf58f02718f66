package ge.com.ttc.transit;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
