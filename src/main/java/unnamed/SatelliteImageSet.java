/*
 * Holds a set of satellite frames with the time they were fetched.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Image;

public final class SatelliteImageSet {

  public long timestamp = 0;
  public Image[] images = null;
  
  /**
   * Fresh for up to 15 minutes (900000 ms); a timestamp of 0 is always stale.
   */
  public final boolean isFresh() {
    boolean isfresh = true;
    Date current = new Date();
    long diff = current.getTime() - timestamp;

    // Compare the time difference of entry with current
    if(diff > 15*60*1000){
      isfresh = false;
    }
    return isfresh;
  }
  
}
