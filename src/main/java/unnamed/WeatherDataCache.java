/*
 * Holds the program's shared weather state in four lazily created static tables: data requests by
 * key, vectors by name, vectors by City, and satellite image sets by key. The first getInstance
 * call fills the request table from WeatherStore, and saveToStore writes that whole table back.
 * The static accessors work without getInstance, but until it has run the request table holds only
 * entries put directly, not stored ones. findList and toStringArray read the City-keyed table by
 * comparing city ids.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class WeatherDataCache {

    private static WeatherDataCache instance = null;
    private static Hashtable dataByKey = null;
    private static Hashtable listsByName = null;
    private static Hashtable listsByKey = null;
    private static Hashtable imageSetsByKey = null;

    private WeatherDataCache() { }

    public static WeatherDataCache getInstance() {
        if (instance == null) {
            instance = new WeatherDataCache();

            // Load persistent data
            instance.loadFromStore();
        }
        return instance;
    }

    private static Hashtable getDataMap() {
        if (dataByKey == null) {
            dataByKey = new Hashtable();
        }
        return dataByKey;
    }

    private void loadFromStore() {
        WeatherStore cont = WeatherStore.getInstance();
        Hashtable h = cont.load();
        // Each stored entry is copied under its stored key, which WeatherStore writes as the city
        // id.
        for (Enumeration e = h.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            DataRequest r = (DataRequest) h.get(key);
            putData(key, r);
        }
    }

    /**
     * The entire request table is written, so storage ends up holding exactly the entries present
     * now, including removals made through removeData.
     */
    public static void saveToStore() {
        WeatherStore cont = WeatherStore.getInstance();
        Hashtable h = getDataMap();
        cont.save(h);
    }

    private static Hashtable getListMap() {
        if (listsByName == null) {
            listsByName = new Hashtable();
        }
        return listsByName;
    }

    private static Hashtable getKeyListMap() {
        if (listsByKey == null) {
            listsByKey = new Hashtable();
        }
        return listsByKey;
    }

    private static Hashtable getImageSetMap() {
        if (imageSetsByKey == null) {
            imageSetsByKey = new Hashtable();
        }
        return imageSetsByKey;
    }

    public static void putData(String key, DataRequest val) {
        getDataMap().put(key, val);
    }

    public static void removeData(String key) {
        getDataMap().remove(key);
    }

    public static Enumeration keys() {
        return getDataMap().keys();
    }

    /**
     * There is no absence check: an unknown key makes getLabel throw NullPointerException.
     */
    public static String getLabel(String key) {
        DataRequest r = (DataRequest) getDataMap().get(key);
        return r.label;
    }

    public static DataRequest getData(String key) {
        return (DataRequest) getDataMap().get(key);
    }

    public static void putList(String key, Vector val) {
        getListMap().put(key, val);
    }

    public static Vector getList(String key) {
        return (Vector) getListMap().get(key);
    }

    public static void putKeyedList(City key, Vector val) {
        getKeyListMap().put(key, val);
    }

    // Matches keys by city id rather than by identity
    public static Vector findList(City key) {
        // This is a linear scan over all City keys. If several stored keys share a cityId, which
        // list is returned depends on Hashtable enumeration order.
        for (Enumeration keys = getKeyListMap().keys(); keys.hasMoreElements();) {
            City cached = (City) keys.nextElement();
            if (cached.cityId.equals(key.cityId)) {
                return (Vector) getKeyListMap().get(cached);
            }
        }
        return null;
    }

    /**
     * Returns null when no list matches the city and a zero-length array when the list is empty.
     * Each element must be a String, or the cast throws ClassCastException.
     */
    public final String[] toStringArray(City cacheKey) {
        String[] codes = null;
        int i = 0;
        Vector v = null;

        if ((v = findList(cacheKey)) != null) {
            codes = new String[v.size()];
            Enumeration en = v.elements();
            while (en.hasMoreElements()) {
                codes[i++] = (String) en.nextElement();
            }
        }
        return codes;
    }

    public static void putImageSet(String key, SatelliteImageSet val) {
        getImageSetMap().put(key, val);
    }

    public static SatelliteImageSet getImageSet(String key) {
        return (SatelliteImageSet) getImageSetMap().get(key);
    }

    /**
     * A missing set counts as inactive. Otherwise the set's own isFresh result decides.
     */
    public final boolean isActive(String key) {
        SatelliteImageSet val = null;

        if ((val = getImageSet(key)) != null) {
            return val.isFresh();
        }
        return false;
    }

}
