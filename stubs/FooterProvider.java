import javax.microedition.lcdui.Image;

/**
 * Stand-in for the outside footer banner source, which can't be had here.
 * It has no banner, so the app's own footer and progress images show.
 */
public final class FooterProvider {
    private static FooterProvider instance = new FooterProvider();

    public static final FooterProvider getInstance() {
        return instance;
    }

    public final Image getImage() {
        return null;
    }

    public final Image getFooterImage() {
        return null;
    }
}
