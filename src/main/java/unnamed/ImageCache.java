/*
 * Keeps a shared, lazily created table of images looked up by string key, plus a flag telling
 * whether the device's platform name matches a fixed list of model names. Callers use the static
 * contains, getImage and putImage methods directly. The flag is set only by detectPlatform, which
 * is reached through the getInstance singleton and reads the platform system property.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {

    private static ImageCache instance = null;

    private static Hashtable images = null;

    // Set when the platform is one of the listed Nokia models
    private static boolean nokia = false;

    private ImageCache() { }

    public static ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    private static Hashtable getImages() {
        if (images == null) {
            images = new Hashtable();
        }
        return images;
    }

    private static void setNokia(boolean in) {
        nokia = in;
    }

    public static boolean isNokia() {
        return nokia;
    }

    public static boolean contains(String s) {
        return getImages().containsKey(s);
    }

    public static Image getImage(String s) {
        return (Image) getImages().get(s);
    }

    /**
     * Hashtable rejects null keys and values, so a null key or image throws NullPointerException
     * here.
     */
    public static void putImage(String s, Image img) {
        getImages().put(s, img);
    }

    public final void detectPlatform() {
        String model = System.getProperty("microedition.platform");
        // Only the text before the first "/" is compared, and index > 0 requires a slash that is
        // not the first character. For "Nokia6600/4.09" the prefix "Nokia6600" is found in the
        // list, so the flag is set. The test is a substring search in one long string, not an
        // exact match against separate names.
        int index = model.indexOf("/");
        if (index > 0 &&
            "Nokia6600, Nokia3230, Nokia6260, Nokia6620, Nokia6670, Nokia7610, Nokia6630, Nokia6680, Nokia6681, Nokia6682NokiaN70,  NokiaN72,  NokiaN90,  Nokia3250, Nokia5500, NokiaE50,  NokiaE60,  NokiaE61,  NokiaE65,  NokiaE70NokiaN71,  NokiaN73,  NokiaN77,  NokiaN80,  NokiaN91,  NokiaN92,  NokiaN93,  Nokia6110, Nokia6290, NokiaE90NokiaN76,  NokiaN95,  Nokia6120, Nokia6121".indexOf(model.substring(0, index)) > -1)
        {
            setNokia(true);
        }

    }
}
