/*
 * Starts the MIDlet and checks that it opens on the expiry notice, then puts one feed in the cache
 * and presses Exit. It then checks that the request queue refuses work, that the MIDlet has
 * closed, and that the store gives back the feed's label, URL and code.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.DataRequest;
import unnamed.ErrorForm;
import unnamed.RequestQueue;
import unnamed.WeatherDataCache;
import unnamed.WeatherStore;

/** The start on the expiry notice, and Exit saving the feeds for the next start. */
public class StartAndExitTest extends MidletTestCase {

    @Test
    public void opensOnExpiryNoticeAndExitSavesFeeds() throws Exception {
        startMidlet();
        ErrorForm notice = waitFor(ErrorForm.class);
        assertEquals("Expiration", notice.getTitle());
        assertTrue(weather.errorShow);

        // Put in before Exit, so the save that Exit makes has one known entry to write.
        WeatherDataCache.putData("EFHK", new DataRequest("EFHK", "Helsinki", "http://localhost/feeds/EFHK"));
        press(notice, "Exit");

        assertFalse(RequestQueue.getInstance().enqueue("queue stopped"));
        // A RuntimeException from getDisplay counts as the MIDlet having closed.
        try {
            weather.getDisplay();
            fail("the MIDlet is still running");
        } catch (RuntimeException closed) {
        }
        DataRequest saved = (DataRequest) WeatherStore.getInstance().load().get("EFHK");
        assertEquals("Helsinki", saved.label);
        assertEquals("http://localhost/feeds/EFHK", saved.url);
        assertEquals("EFHK", saved.code);
    }
}
