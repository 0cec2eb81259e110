/*
 * Shows one weather record at a time on a single form, with a FrameSlider choosing which of the
 * shared entries is displayed. setEntries replaces the static entry list and resets the slider.
 * Moving the slider reaches itemStateChanged, which calls showEntry to relabel the slider and then
 * showDetails to rebuild all form items. setEntries must run before showDetails, because that is
 * where the slider is created and showDetails appends it. The Back command returns to the weather
 * list, and the satellite command requests images for the location field.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

import net.lorvezo.weather.Weather;

public final class WeatherForm extends Form implements CommandListener, ItemStateListener{

    // Instance managed through a static method
    private static WeatherForm instance = null;

    /**
     * The slider and entry list are static, so they are shared by every WeatherForm and persist
     * across setEntries calls.
     */
    private static FrameSlider frameSlider;
    private static int entryCount = 0;

    private static Vector entries = new Vector();

    /**
     * Passed unchanged to getSatelliteImages when the satellite command fires, so it must be set
     * before that command is used.
     */
    public String location = null;

    private Command backCommand = new Command("Back", Command.BACK, 1);

    private Command satelliteCommand =
        new Command("Get satellite images", Command.SCREEN, 2);

    public static WeatherForm getInstance() {
        if (instance == null) {
            instance = new WeatherForm();
        }
        return instance;
    }

    /**
     * Resets the slider to index 0, using the first entry's dayName as its label. It does not
     * rebuild the form items.
     */
    public static void setEntries(Vector v) {

        entries = v;
        // The count is kept at one or more so the slider is never given an empty range.
        entryCount = entries.size();
        if (entryCount == 0) {
            entryCount = 1;
        }
        // Initial content
        WeatherRecord e = (WeatherRecord) entries.firstElement();
        String label = e.dayName;

        // The slider is built only once and then reused, so later setEntries calls only update it.
        if(frameSlider == null) {
            try {
                frameSlider = new FrameSlider();
            } catch (IOException ex) {
                System.out.println("AllStockDataUI.konstruktori:IOException e = " + ex);
            }
        }

        frameSlider.update(0, entryCount, 0, label);
    }

    public WeatherForm() {
        super("Weather data");

        this.addCommand(backCommand);
        this.addCommand(satelliteCommand);
        this.setCommandListener(this);
        this.setItemStateListener(this);

    }

    public final void commandAction(Command c, Displayable d) {

        if (c == backCommand) {
            Weather.getInstance().displayWeatherListUI();
        }
        // The two checks are independent ifs, but a Command can match at most one of them.
        if (c == satelliteCommand) {
            Weather.getInstance().getSatelliteImages(location, this);
        }
    }

    public final void itemStateChanged(Item item) {
        // Only slider changes are handled. Its currentIndex picks the entry, so it must lie in
        // 0..entries.size()-1 or elementAt throws ArrayIndexOutOfBoundsException.
        if (item == frameSlider) {
            this.showEntry(frameSlider.currentIndex);
        }
    }

    private void showEntry(int i) {
        WeatherRecord e = (WeatherRecord)(entries.elementAt(i));
        String label = e.dayName;
        frameSlider.update(0, entryCount, i, label);
        showDetails(e);
    }

    public final void showDetails(WeatherRecord w) {
        int size = this.size();

        // Deleting from the last index down means each remaining item keeps its index while
        // earlier ones are removed.
        for (int i = size - 1; i >= 0; i--) {
            this.delete(i);
        }
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        Image img = null;

        ImageItem icon = null;
        // The icon is shown only if an image is already cached under the iconName value.
        if (w.iconName != null) {
            if ((img = ImageCache.getImage(w.iconName)) != null) {
                icon = new ImageItem("", img, ImageItem.LAYOUT_DEFAULT, "");
            }
        }
        StringItem highs = null;
        StringItem lows = null;

        // High and Low appear only when both tempHigh and tempLow are set. The same check guards the
        // appends below.
        if (w.tempHigh != null && w.tempLow != null) {
            highs = new StringItem("High: ", w.tempHigh);
            lows = new StringItem("Low: ", w.tempLow);
        }
        StringItem title = new StringItem("", w.title);
        StringItem details = new StringItem("", w.details);

        title.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        title.setLayout(Item.LAYOUT_NEWLINE_BEFORE);

        details.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        details.setLayout(Item.LAYOUT_NEWLINE_BEFORE);

        // Append order sets the display order: slider, optional icon, optional High/Low pair, then
        // title and details, each of which starts on a new line.
        this.append(frameSlider);
        if(icon != null) {
            this.append(icon);
        }
        if(w.tempHigh != null && w.tempLow != null) {
            this.append(highs);
            this.append(lows);
        }
        this.append(title);
        this.append(details);
    }
}
