/*
 * Tests the static parsers of WeatherParser and the PlaceholderImage GIF decoder directly, without
 * going through screens, though the MIDlet is still started. Feed items are built from small RSS
 * strings. GIF bytes are written by the JDK's ImageIO writer from a paletted image, so each
 * decoded pixel can be checked against the source.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.PlaceholderImage;
import unnamed.WeatherException;
import unnamed.WeatherParser;
import unnamed.WeatherRecord;

/** The feed and city-list parsing, and the GIF fallback for icons. */
public class ParsingRulesTest extends MidletTestCase {

    @BeforeClass
    public static void start() throws Exception {
        startMidlet();
    }

    static String item(String title, String description) {
        // Every item gets the same pubDate, which the parser keeps unchanged as the record's time.
        return "<item><title>" + title + "</title><description>" + description + "</description>"
            + "<pubDate>Fri, 18 Dec 2026 06:00:00 GMT</pubDate></item>";
    }

    @Test
    public void feedItemsGiveDayNamesTemperaturesAndPlainText() throws Exception {
        // The descriptions are entity-escaped HTML, the way a feed carries them inside its
        // description element.
        Vector items = WeatherParser.parseItems("<rss><channel><title>Feed</title>"
            + item("Tuesday Night  in Oulu", "&lt;b&gt;High:&lt;/b&gt; 75&amp;deg; &lt;b&gt;Low:&lt;/b&gt; 60&amp;deg;&lt;br&gt;Fair&amp;nbsp;skies")
            + item("Observations at noon", "Calm")
            + item("Weekend outlook", "&lt;b&gt;High:&lt;/b&gt; 70")
            + item("Tonight", "Clear &lt;br&gt;Wind chill &lt; -20")
            + "</channel></rss>");
        assertEquals(4, items.size());
        WeatherRecord night = (WeatherRecord) items.elementAt(0);
        // From the title Tuesday Night in Oulu the day name is Tuesday alone, and the title's
        // double space becomes a single one.
        assertEquals("Tuesday", night.dayName);
        assertEquals("Tuesday Night in Oulu", night.title);
        // Temperatures keep a leading space and drop the degree entity.
        assertEquals(" 75", night.tempHigh);
        assertEquals(" 60", night.tempLow);
        // Tags are removed and the non-breaking space entity becomes a plain space.
        assertEquals("High: 75 Low: 60 Fair skies", night.details);
        assertEquals("Fri, 18 Dec 2026 06:00:00 GMT", night.time);
        // An item titled Observations at noon gets the day name Current conditions.
        assertEquals("Current conditions", ((WeatherRecord) items.elementAt(1)).dayName);
        // No day name: the title itself; a High without its degree sign is left out.
        WeatherRecord outlook = (WeatherRecord) items.elementAt(2);
        assertEquals("Weekend outlook", outlook.dayName);
        assertNull(outlook.tempHigh);
        // A '<' that no '>' closes ends the text, as an unclosed comment does.
        assertEquals("Clear Wind chill", ((WeatherRecord) items.elementAt(3)).details);
    }

    @Test
    public void malformedFeedBecomesWeatherException() {
        try {
            // The title element is closed by </item>, which the pull parser rejects.
            WeatherParser.parseItems("<rss><item><title>Friday</item></rss>");
            fail();
        } catch (WeatherException e) {
            assertTrue(e.toString(), e.toString().contains("parseWeatherItem():XmlPullParserException"));
        }
    }

    @Test
    public void cityListsGiveTheFirstStringOfEachEntry() throws Exception {
        // Text before the opening bracket is ignored, and only the quoted first string of each
        // braced entry is kept.
        assertEquals("[EFHK, EFTP]", WeatherParser.parseCities("x[{\"EFHK\",1},{\"EFTP\",2}]").toString());
        assertTrue(WeatherParser.parseCities("[]").isEmpty());
        try {
            // Input with no list at all fails with a WeatherException that names parseCities.
            WeatherParser.parseCities("no list");
            fail();
        } catch (WeatherException e) {
            assertTrue(e.toString().contains("parseCities():Exception"));
        }
    }

    static byte[] gif(BufferedImage image, boolean interlaced) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // MODE_DEFAULT lets the writer interlace the rows, and MODE_DISABLED writes them in order.
        param.setProgressiveMode(interlaced ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes);
        writer.setOutput(out);
        writer.write(null, new IIOImage(image, null, null), param);
        out.close();
        return bytes.toByteArray();
    }

    /** 200 colours with a transparent index, on 97 x 61 pixels, so the LZW codes grow past 9 bits. */
    @Test
    public void placeholderDecodesGifPixelsAndTransparency() throws Exception {
        byte[] r = new byte[200], g = new byte[200], b = new byte[200];
        for (int i = 0; i < 200; i++) {
            r[i] = (byte) i;
            g[i] = (byte) (i * 7);
            b[i] = (byte) (255 - i);
        }
        // An 8-bit palette of 200 colours whose index 5 is transparent.
        BufferedImage source = new BufferedImage(97, 61, BufferedImage.TYPE_BYTE_INDEXED,
            new IndexColorModel(8, 200, r, g, b, 5));
        for (int y = 0; y < 61; y++) {
            for (int x = 0; x < 97; x++) {
                // The pixel index is (x*x + 3y) mod 200, so rows differ and many indexes appear;
                // for x 10 and y 2 it is (100 + 6) mod 200 = 106.
                source.getRaster().setSample(x, y, 0, (x * x + y * 3) % 200);
            }
        }
        // Both row orders are checked, so the four interlace passes are covered as well.
        for (boolean interlaced : new boolean[] { false, true }) {
            PlaceholderImage placeholder = new PlaceholderImage();
            assertEquals(0, placeholder.load(new DataInputStream(new ByteArrayInputStream(gif(source, interlaced)))));
            Image image = placeholder.getImage();
            assertEquals(97, image.getWidth());
            assertEquals(61, image.getHeight());
            int[] pixels = new int[97 * 61];
            image.getRGB(pixels, 0, 97, 0, 0, 97, 61);
            for (int y = 0; y < 61; y++) {
                for (int x = 0; x < 97; x++) {
                    int expected = source.getRGB(x, y);
                    int actual = pixels[y * 97 + x];
                    // For a transparent source pixel only the decoded alpha is compared, against
                    // 0; for any other pixel the whole ARGB value must match.
                    assertEquals("pixel " + x + "," + y, expected >>> 24 == 0 ? 0 : expected, expected >>> 24 == 0 ? actual >>> 24 : actual);
                }
            }
        }
        // Bytes that do not start with GIF are refused with a nonzero result.
        assertNotEquals(0, new PlaceholderImage().load(new DataInputStream(new ByteArrayInputStream("not an image".getBytes()))));
    }
}
