package ge.com.ttc.transit.db.enums;

/**
 * Asset images of the real-time route scheme; getName() is the URL the WebView loads.
 */
public enum ImagesEnum {
    EMPTY("file:///android_asset/empty.png"),
    FULL("file:///android_asset/full.png"),
    FOOTER("file:///android_asset/footer.png"),
    HEADER("file:///android_asset/header.png");

    private final String name;

    ImagesEnum(final String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }
}
