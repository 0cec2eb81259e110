import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AddFeedScreen;
import unnamed.CitiesScreen;
import unnamed.DataRequest;
import unnamed.ErrorForm;
import unnamed.FrameSlider;
import unnamed.ImageCache;
import unnamed.SatelliteAnimationCanvas;
import unnamed.SatelliteImageSet;
import unnamed.SettingsScreen;
import unnamed.WeatherDataCache;
import unnamed.WeatherForm;
import unnamed.WeatherListScreen;

/** The screens that fetch from the outside services, here the stand-in. */
public class NetworkServicesTest extends MidletTestCase {

    @BeforeClass
    public static void start() throws Exception {
        startMidlet();
        int port = startStandIn();
        for (String city : new String[] { "EFHK", "ESSA", "EFTP", "NOWHERE" }) {
            // Each label equals its key here; the place names Helsinki and Tampere in later
            // asserts come from the feed's record titles, not from this label.
            WeatherDataCache.putData(city, new DataRequest(city, city, "http://localhost:" + port + "/feeds/" + city));
        }
    }

    static WeatherForm openFeed(String key) throws Exception {
        // Goes back to the feed list before each selection, so a test can open a feed whatever
        // screen the last one left up.
        behindExpiry();
        select(waitFor(WeatherListScreen.class), key);
        return waitFor(WeatherForm.class);
    }

    static String text(WeatherForm form, int item) {
        return ((StringItem) form.get(item)).getText();
    }

    static String sliderLabel(WeatherForm form) throws Exception {
        // The slider's label is private, so it is read by reflection from the form's first item.
        Field label = FrameSlider.class.getDeclaredField("label");
        label.setAccessible(true);
        return (String) label.get(form.get(0));
    }

    @Test
    public void selectingFeedShowsItsFirstRecordWithIcon() throws Exception {
        WeatherForm form = openFeed("EFHK");
        assertEquals("Current conditions", sliderLabel(form));
        Image icon = ((ImageItem) form.get(1)).getImage();
        assertSame(ImageCache.getImage("026"), icon);
        assertEquals(32, icon.getWidth());
        // Items 2 to 5 are high, low, title and details, and the temperatures keep the parser's
        // leading space.
        assertEquals(" -2", text(form, 2));
        assertEquals(" -5", text(form, 3));
        assertEquals("Current conditions in Helsinki", text(form, 4));
        assertEquals("High: -2 Low: -5 Light snow, wind from the north.", text(form, 5));

        // Each icon is fetched once: the second visit keeps the cached image.
        press(form, "Back");
        assertSame(icon, ((ImageItem) openFeed("EFHK").get(1)).getImage());
    }

    @Test
    public void sliderStepsThroughRecordsWithinBothEnds() throws Exception {
        WeatherForm form = openFeed("EFHK");
        FrameSlider slider = (FrameSlider) form.get(0);
        int[] visible = new int[4];
        // Right then Left returns to the first record, so stepping works in both directions.
        slider.traverse(Canvas.RIGHT, 176, 176, visible);
        slider.traverse(Canvas.LEFT, 176, 176, visible);
        assertEquals("Current conditions", sliderLabel(form));
        slider.traverse(Canvas.RIGHT, 176, 176, visible);
        assertEquals("Friday", sliderLabel(form));
        assertEquals("Friday in Helsinki", text(form, 4));
        // From Friday, three Right presses give Saturday, Sunday, and then a press at the last
        // record that leaves Sunday shown, so the slider stops at the end without wrapping.
        for (int i = 0; i < 3; i++) {
            slider.traverse(Canvas.RIGHT, 176, 176, visible);
        }
        assertEquals("Sunday", sliderLabel(form));
        assertEquals(" -4", text(form, 2));
        // One Left from Sunday gives Saturday, showing that the stop did not move the position
        // past the end.
        slider.traverse(Canvas.LEFT, 176, 176, visible);
        assertEquals("Saturday in Helsinki", text(form, 4));
        press(form, "Back");
        waitFor(WeatherListScreen.class);
    }

    @Test
    public void satelliteImagesAreCroppedCachedAndAnimatedOnNokia() throws Exception {
        WeatherForm form = openFeed("EFHK");
        press(form, "Get satellite images");
        SatelliteAnimationCanvas canvas = waitFor(SatelliteAnimationCanvas.class);
        SatelliteImageSet set = WeatherDataCache.getImageSet("EFHK");
        // Without a listed platform only one frame is fetched, cropped to 176 by 176, and a single
        // frame is not animated.
        assertEquals(1, set.images.length);
        assertEquals(176, set.images[0].getWidth());
        assertEquals(176, set.images[0].getHeight());
        assertFalse(canvas.animating);
        press(canvas, "Back");
        assertSame(form, waitFor(WeatherForm.class));

        // Inside 15 minutes the cached set is shown again; after that a new one is fetched.
        press(form, "Get satellite images");
        press(waitFor(SatelliteAnimationCanvas.class), "Back");
        assertSame(set, WeatherDataCache.getImageSet("EFHK"));
        // Moving the timestamp back 16 minutes puts the set past the 15-minute limit, so the next
        // request fetches a new set.
        set.timestamp -= 16 * 60 * 1000;
        press(waitFor(WeatherForm.class), "Get satellite images");
        press(waitFor(SatelliteAnimationCanvas.class), "Back");
        assertNotSame(set, WeatherDataCache.getImageSet("EFHK"));

        // A listed Nokia platform gets five frames, animated.
        System.setProperty("microedition.platform", "Nokia6600/2.0");
        // detectPlatform is called again so the changed property takes effect.
        ImageCache.getInstance().detectPlatform();
        press(waitFor(WeatherForm.class), "Back");
        form = openFeed("ESSA");
        press(form, "Get satellite images");
        canvas = waitFor(SatelliteAnimationCanvas.class);
        Image[] frames = WeatherDataCache.getImageSet("ESSA").images;
        assertEquals(5, frames.length);
        int[] first = new int[1];
        int[] second = new int[1];
        // The top-left pixels of the first two frames differ, showing that the frames are distinct
        // images.
        frames[0].getRGB(first, 0, 1, 0, 0, 1, 1);
        frames[1].getRGB(second, 0, 1, 0, 0, 1, 1);
        assertNotEquals(first[0], second[0]);
        assertTrue(canvas.animating);
        press(canvas, "Back");
        assertSame(form, waitFor(WeatherForm.class));
        // Back on the canvas stops the animation.
        assertFalse(canvas.animating);
    }

    @Test
    public void undecodableSatelliteFrameShowsErrorWithBackToTheForm() throws Exception {
        standIn.removeContext("/looper/archive/");
        // Three bytes served as JPEG cannot be decoded, so the satellite fetch fails.
        standIn.createContext("/looper/archive/", exchange -> StandInServer.send(exchange, 200, "image/jpeg", new byte[] { 1, 2, 3 }));
        try {
            WeatherForm form = openFeed("EFTP");
            press(form, "Get satellite images");
            ErrorForm error = waitFor(ErrorForm.class);
            assertTrue(error.message.getText().contains("Sorry, your phone does not support Satellite images"));
            assertFalse(error.error.showFooter);
            // The pause checks that nothing replaces the error form while it is up.
            Thread.sleep(300);
            assertSame(error, current());
            // A failed fetch leaves no image set cached for the feed.
            assertNull(WeatherDataCache.getImageSet("EFTP"));
            press(error, "Back");
            assertSame(form, waitFor(WeatherForm.class));

            // Back cleared errorShow, so the next error shows its form again.
            press(form, "Back");
            select(waitFor(WeatherListScreen.class), "NOWHERE");
            assertTrue(waitFor(ErrorForm.class).message.getText().contains("ResponseCode=404"));
        } finally {
            // The normal frame handler is put back for the tests that follow.
            standIn.removeContext("/looper/archive/");
            standIn.createContext("/looper/archive/", StandInServer::satelliteFrame);
        }
    }

    @Test
    public void feedWithoutItemsKeepsTheRecordsShownBefore() throws Exception {
        // Opening EFTP once while the normal feed is served leaves its records cached for the next
        // visit.
        press(openFeed("EFTP"), "Back");
        standIn.removeContext("/feeds/");
        // Every feed path now returns a channel with no items.
        standIn.createContext("/feeds/", exchange -> StandInServer.send(exchange, 200, "application/rss+xml",
            "<rss><channel><title>Weather</title></channel></rss>".getBytes()));
        try {
            WeatherForm form = openFeed("EFTP");
            assertEquals("Current conditions", sliderLabel(form));
            assertEquals("Current conditions in Tampere", text(form, 4));
            press(form, "Back");

            // With no records before, there is nothing to show.
            select(waitFor(WeatherListScreen.class), "NOWHERE");
            assertTrue(waitFor(ErrorForm.class).message.getText().contains("Problems with parsing the data"));
        } finally {
            standIn.removeContext("/feeds/");
            standIn.createContext("/feeds/", StandInServer::feed);
        }
    }

    @Test
    public void citiesOfCountryFillTheAddFeedForm() throws Exception {
        behindExpiry();
        press(waitFor(WeatherListScreen.class), "Settings...");
        press(waitFor(SettingsScreen.class), "Add");
        AddFeedScreen form = waitFor(AddFeedScreen.class);
        ((TextField) form.get(3)).setString("FI");
        press(form, "Cities");
        CitiesScreen cities = waitFor(CitiesScreen.class);
        assertArrayEquals(new String[] { "EFHK", "EFTP", "EFOU" }, entries(cities));
        select(cities, "EFTP");
        waitFor(AddFeedScreen.class);
        // Choosing a city shows a new AddFeedScreen, so current() is read again instead of reusing
        // form.
        assertEquals("EFTP", ((AddFeedScreen) current()).city.getString());
    }

    @Test
    public void failedFetchShowsErrorAndSendsReport() throws Exception {
        behindExpiry();
        select(waitFor(WeatherListScreen.class), "NOWHERE");
        ErrorForm error = waitFor(ErrorForm.class);
        assertEquals("Error information", error.getTitle());
        assertTrue(error.message.getText().contains("ResponseCode=404"));
        // Send reports the error to the server, and the loop waits up to 10 seconds for the reply
        // screen's title.
        press(error, "Send");
        for (int i = 0; i < 200 && !"Response from server".equals(current().getTitle()); i++) {
            Thread.sleep(50);
        }
        assertEquals("Response from server", current().getTitle());
        // The echoed report carries the whole fatal message shown for the failed read.
        assertEquals("Server response: Thank you, report received: \"Fatal error! Please close application and try again. "
            + "Problems with reading the service. \"", ((ErrorForm) current()).message.getText());
    }
}
