/*
 * Tests the feed list and settings screens against one started MIDlet whose store is seeded with a
 * single feed before any test. Each test brings up the feed list through behindExpiry and then
 * presses commands by their labels. The tests share the cache, so each must leave it holding that
 * one feed.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AddFeedScreen;
import unnamed.DataRequest;
import unnamed.SettingsScreen;
import unnamed.WeatherDataCache;
import unnamed.WeatherListScreen;
import unnamed.WeatherStore;

/** The feed list, settings and the add-feed form, with feeds read from the store. */
public class FeedListTest extends MidletTestCase {

    @BeforeClass
    public static void start() throws Exception {
        startMidlet();
        // A feed saved at an earlier run; the first load creates the store's record.
        Hashtable saved = new Hashtable();
        saved.put("EFHK", new DataRequest("EFHK", "Helsinki", "http://localhost/feeds/EFHK"));
        WeatherStore.getInstance().load();
        // The saved table holds only EFHK, which listShowsStoredFeeds expects as the only entry.
        WeatherStore.getInstance().save(saved);
    }

    @Test
    public void listShowsStoredFeeds() throws Exception {
        behindExpiry();
        WeatherListScreen list = waitFor(WeatherListScreen.class);
        assertArrayEquals(new String[] { "EFHK" }, entries(list));
        press(list, "Settings...");
        assertArrayEquals(new String[] { "EFHK" }, entries(waitFor(SettingsScreen.class)));
    }

    @Test
    public void addedFeedIsListedUntilDeleted() throws Exception {
        behindExpiry();
        press(waitFor(WeatherListScreen.class), "Settings...");
        press(waitFor(SettingsScreen.class), "Add");
        press(waitFor(AddFeedScreen.class), "Back");
        press(waitFor(SettingsScreen.class), "Add");
        AddFeedScreen form = waitFor(AddFeedScreen.class);
        // The City field is public, while Label and URL are reached as items 1 and 2, the order in
        // which the AddFeedScreen constructor appends them.
        form.city.setString("ESSA");
        ((TextField) form.get(1)).setString("Stockholm");
        ((TextField) form.get(2)).setString("http://localhost/feeds/ESSA");
        press(form, "Save");

        SettingsScreen settings = waitFor(SettingsScreen.class);
        // The entries are sorted before comparing, so the test does not depend on the order in
        // which the screen lists feeds.
        assertArrayEquals(new String[] { "EFHK", "ESSA" }, sorted(entries(settings)));
        assertEquals("Stockholm", WeatherDataCache.getLabel("ESSA"));
        assertEquals("http://localhost/feeds/ESSA", WeatherDataCache.getData("ESSA").url);
        press(settings, "Back");
        assertArrayEquals(new String[] { "EFHK", "ESSA" }, sorted(entries(waitFor(WeatherListScreen.class))));

        press(current(), "Settings...");
        settings = waitFor(SettingsScreen.class);
        settings.setSelectedIndex(Arrays.asList(entries(settings)).indexOf("ESSA"), true);
        press(settings, "Delete");
        // Delete replaces the settings screen, and this loop waits for that, up to 200 times 50
        // ms, before the new screen is read.
        for (int i = 0; i < 200 && current() == settings; i++) {
            Thread.sleep(50);
        }
        assertArrayEquals(new String[] { "EFHK" }, entries(waitFor(SettingsScreen.class)));

        // Delete on an emptied list selects nothing, so nothing is deleted and the list stays.
        settings = waitFor(SettingsScreen.class);
        press(settings, "Delete");
        for (int i = 0; i < 200 && current() == settings; i++) {
            Thread.sleep(50);
        }
        SettingsScreen empty = waitFor(SettingsScreen.class);
        press(empty, "Delete");
        assertSame(empty, current());
        assertEquals(0, empty.size());
        // The second Delete removed EFHK as well, so it is put back for any test that runs after
        // this one.
        WeatherDataCache.putData("EFHK", new DataRequest("EFHK", "Helsinki", "http://localhost/feeds/EFHK"));
    }

    /**
     * Sorts the array in place and returns that same array.
     */
    static String[] sorted(String[] entries) {
        Arrays.sort(entries);
        return entries;
    }
}
