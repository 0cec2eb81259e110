package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.lorvezo.weather.Weather;

/**
 * Shared canvas that shows the cached satellite frames and cycles through them on its own thread
 * when there is more than one.
 */
public final class SatelliteAnimationCanvas extends Canvas
  implements Runnable, CommandListener {

    private static SatelliteAnimationCanvas instance = null;
    private int frameDelay = 500;
    public boolean animating = false;
    private static int frameIndex = 0;
    private Image[] frames = null;
    public Thread animator = null;
    private int frameWidth = 0;
   
    public Command backCommand = new Command("Back", Command.BACK, 1);

    private SatelliteAnimationCanvas(){
      this.addCommand(backCommand);
      this.setCommandListener(this);
    }
    
    /**
     * Every call resets frameIndex, so display starts at the first frame.
     */
    public static SatelliteAnimationCanvas getInstance(){
      if(instance == null){
        instance = new SatelliteAnimationCanvas();
      }
      frameIndex = 0;
      return instance;
    }

    public final void loadFrames(String key) throws OutOfMemoryError {
      
      SatelliteImageSet img = WeatherDataCache.getInstance().getImageSet(key);
      frames = img.images;
      if(frames.length > 1){
        // Each frame adds an equal share of the screen to the progress bar. Five frames on a
        // 240-pixel screen give 48, so frame index 2 draws a bar 144 wide.
        frameWidth = Weather.getInstance().getDisplay().getCurrent().getWidth()/frames.length;
        animating = true;
        animator = new Thread(this);
        animator.start();
      }else if(frames.length == 1){
        this.repaint();
      }
    }

    /**
     * Clearing animating and animator ends run() after its current sleep.
     */
    public final void stopAnimation() {
      animating = false;
      animator = null;
      frames = null;
    }

  public final void paint(Graphics g) throws OutOfMemoryError {

      // With one frame no animator runs, so frameIndex stays 0.
      g.drawImage(frames[frameIndex % frames.length], 0, 0, 0);

    // Paint a small moving progress bar.
       g.setColor(0x990066);
       g.fillRect(1, 1, ((frameIndex % frames.length) * (frameWidth)+frameWidth) , 3);
  }

  public final void run() throws OutOfMemoryError {
    // A thread left over from an earlier loadFrames ends even when animating is set again.
    while (animating && animator == Thread.currentThread()) {
      // frameIndex is static and shared with paint().
      frameIndex++;
      this.repaint();
      try {
        Thread.sleep(frameDelay);
      } catch (InterruptedException ex) {
        // ignore this
      }
      
      
    }
  }

   public final void commandAction(Command c, Displayable d){

        if(c == backCommand){

          this.stopAnimation();
          Weather.getInstance().backScreen();

        }
   }


}
