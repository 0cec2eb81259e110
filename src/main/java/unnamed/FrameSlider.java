/*
 * Draws a one-line slider that shows a label between left and right arrows and lets the user step
 * an index with the left and right keys. update() sets the range, index and label. traverse()
 * moves the index within that range and calls notifyStateChanged(), so the owning form's listener
 * can read currentIndex. Its width follows the current displayable and its height is fixed at 15.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

import net.lorvezo.weather.Weather;

public final class FrameSlider extends CustomItem {

    private int minIndex;
    private int maxIndex;
    private Image leftArrow;
    private Image rightArrow;
    private boolean hasFocus = false;
    private String label;
    /**
     * Stays -1 until update() gives it a value; the form listener reads it after each step.
     */
    public int currentIndex = -1;

    public FrameSlider() throws IOException {
        super("");

            leftArrow = Image.createImage("/leftarrow.png");
			rightArrow = Image.createImage("/rightarrow.png");
    }

    /**
     * maxIndex is exclusive: update(0, 5, 2, label) allows indexes 0 to 4, so the right arrow
     * disappears at 4.
     */
    public final void update(int minIndex, int maxIndex, int currentIndex,String label) {
        this.minIndex = minIndex;
        this.maxIndex = maxIndex - 1;
        this.currentIndex = currentIndex;
        this.label = label;
        repaint();
    }

    /**
     * Uses the width of the displayable now shown, so the slider spans the screen, with 174 as a
     * fallback when the singleton or a current screen is missing.
     */
    public final int getMinContentWidth() {
        Weather weather = Weather.getInstance();
        if (weather != null && weather.getDisplay().getCurrent() != null){
          return Weather.getInstance().getDisplay().getCurrent().getWidth();
        }
        return 174;
    }

    public final int getMinContentHeight() {
    	return 15;
    }

    public final int getPrefContentWidth(int height) {
        Weather weather = Weather.getInstance();
        if (weather != null && weather.getDisplay().getCurrent() != null){
          return Weather.getInstance().getDisplay().getCurrent().getWidth();
         }
         return 174;
    }

    public final int getPrefContentHeight(int width) {
        return 15;
    }

    public final void paint(Graphics g, int w, int h) {

    	Display display = Weather.getInstance().getDisplay();

    	g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
    	Font currentFont = g.getFont();
    	int centeredOffset = (h - currentFont.getHeight()) / 2;
    	int c = g.getColor();
    	int color = 15658734;


        // Set background color
        g.setColor(color);
        g.fillRect(0, 0, w, h);

        // Draw a border around
        g.setColor(display.getColor(Display.COLOR_BORDER));
        g.drawRect(0, 0, w - 1, h - 1);
        // Set the text color
        g.setColor(c);

        g.drawString(label, ((w - currentFont.stringWidth(label)) / 2), centeredOffset+2, Graphics.TOP |Graphics.LEFT);
    	// Each arrow is hidden at its end of the range. Arrows are centred in the fixed 15-pixel
    	// height rather than in h.
    	if (currentIndex != minIndex) {
    		g.drawImage(leftArrow,5,(15-leftArrow.getHeight())/2, Graphics.LEFT|Graphics.TOP);
    	}

    	if (currentIndex != maxIndex) {
    		g.drawImage(rightArrow, (w-5)-rightArrow.getWidth(),(15-rightArrow.getHeight())/2, Graphics.LEFT|Graphics.TOP);
    	}

    }

    public final boolean traverse(int dir, int w, int h, int[] visRect_inout) {
        // The first traversal only takes focus, so entering the item does not change the index.
        if (!hasFocus) {
            hasFocus = true;
            return true;
        }
        switch (dir) {
        case Canvas.LEFT:
            currentIndex--;
            // At an end the step is undone silently, with no state change or repaint.
            if (currentIndex < minIndex) {
                currentIndex = minIndex;
            } else {
                notifyStateChanged();
                repaint();
            }
            return true;
        case Canvas.RIGHT:
            currentIndex++;
            if (currentIndex > maxIndex) {
                currentIndex = maxIndex;
            } else {
                notifyStateChanged();
                repaint();
            }
            return true;
        case Canvas.UP:
        case Canvas.DOWN:
            // Up and down give focus back and return false, so the form moves to the neighbouring
            // item.
            hasFocus = false;
            return false;
        default:
            return true;
        }
    }
}
