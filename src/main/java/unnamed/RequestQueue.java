/*
 * Runs one background worker thread that takes requests off a FIFO queue and does the network work
 * for them. Callers hand in a City to load its country's city list, a String to post an error
 * report, or a DataRequest for weather data or satellite images; enqueue() adds and wakes, and
 * run() takes and dispatches. Results go into the WeatherDataCache singleton and are shown through
 * the Weather singleton, and failures become WeatherException screens. The first getInstance()
 * call reads the current screen size and starts the thread, so it needs a displayable already
 * shown.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import net.lorvezo.weather.Weather;

public final class RequestQueue extends Thread {

  /**
   * Created lazily by getInstance() and reused by every later call.
   */
  private static RequestQueue instance = null;
  /**
   * Set by stopQueue() under the q lock; once it is true, enqueue() refuses items and the worker
   * leaves its loop.
   */
  private boolean stopped = false;
  /**
   * Pending requests in arrival order; also the monitor for wait() and notify() between callers
   * and the worker.
   */
  private Vector q;
  /**
   * Screen size captured once at construction and used to crop satellite images.
   */
  private int screenHeight = 0;
  private int screenWidth = 0;

  private RequestQueue(){

    q = new Vector();

    screenHeight = Weather.getInstance().getDisplay().getCurrent().getHeight();
    screenWidth = Weather.getInstance().getDisplay().getCurrent().getWidth();
    // The thread starts here, so the worker may already be waiting on q before getInstance()
    // returns.
    start();

  }

  public static RequestQueue getInstance(){
    if(instance == null){
      instance = new RequestQueue();
    }
    return instance;
  }

  /**
   * Loops until stopQueue() is called. After a wait wakes it, o stays null, and the loop checks the
   * stop flag and the queue again.
   */
  public final void run() {
    while (!stopped) {
      Object o = null;
      // Fetch object from the queue or wait until one becomes available
      synchronized (q) {
        // Element 0 is the oldest request, so requests are handled in the order they were
        // enqueued.
        if (q.size() > 0) {
          o = q.elementAt(0);
          q.removeElementAt(0);
        } else {
          try {
            // Woken by enqueue() or stopQueue(). A spurious wakeup is harmless because the loop checks
            // again.
            q.wait();
          } catch (InterruptedException ex) {
            // An interrupt shows a fatal error, but the loop still continues with o left null.
            Weather.getInstance().showError(new WeatherException("Fatal error! Please close application and try again. " +
                "Problems with dealling the queue. ","HttpPoster.run():InterruptedException",ex));
          }
        }
      }
      // Now check what we found (if anything) and act accordingly
      if (o != null) {
        if (o instanceof City) {
          try{
            fetchCities((City)o);
          }catch(Exception ex){
            System.out.println("HttpPoster.run().Exception="+ex);
            Weather.getInstance().showError(new WeatherException("Fatal error! Please close application and try again. " +
                "Problems with reading the cities. ","HttpPoster.run():Exception",ex));
          }

        } else if (o instanceof String) {
          try{
            sendErrorReport((String)o);
          }catch(Exception ex){
            System.out.println("HttpPoster.run().Exception22="+ex);
          }

        } else {
          // Any item that is neither a City nor a String must be a DataRequest.
          DataRequest dr = (DataRequest)o;
          String viewtext = null;

          // isWeather picks the weather feed; otherwise the request names a satellite station in
          // dr.code.
          if(dr.isWeather){
            try {
              // Fetch data from server
              HttpConnection httpCon = null;
              InputStream is = null;
              OutputStream os = null;
              try {
                // A URL that does not open as an HttpConnection raises ClassCastException, which
                // is turned below into IllegalArgumentException and then shown by the generic
                // catch.
                httpCon = (HttpConnection) Connector.open(dr.url );
                httpCon.setRequestMethod(HttpConnection.GET);
                httpCon.setRequestProperty("Content-Language", "en-US");

                os = httpCon.openOutputStream();
                os.write(dr.url.trim().getBytes());
                os.flush();
                int rc = httpCon.getResponseCode();
                if (rc != HttpConnection.HTTP_OK) {
                  // Do error handling
                  System.out.println("Pitää tehdä virhekäsittely = ");
                  Weather.getInstance().showError(new WeatherException("Fatal error! Please close application and try again. " +
                    "Problems with reading the service. ","HttpPoster.run():ResponseCode="+rc,null));
                  // The error body is not read, and the worker goes on with the next request.
                  continue;
                }
                is = httpCon.openInputStream();

                // getLength() returns -1 when the server sends no Content-Length, which sends the
                // read to the byte-by-byte branch.
                int len = (int)httpCon.getLength();

                 // Retrieve the contents of the file
                if(len > 0) {
                  int actual = 0;
                  int bytesread = 0 ;

                  byte[] data = new byte[len];
                  // read() may return fewer bytes than asked for, so it loops until len bytes
                  // arrive or the stream ends.
                  while ((actual != len) && bytesread != -1) {
                      bytesread = is.read(data, actual, data.length - actual);
                      actual += bytesread;
                  }

                  viewtext = new String(data);
                }else{
                  StringBuffer sbuf = new StringBuffer();

                  int chunk = 0;
                  while ((chunk = is.read()) != -1) {
                    // Each byte becomes one char, so multi-byte characters are not decoded here.
                    sbuf.append((char)chunk);
                  }
                  viewtext = sbuf.toString();

                }
              } catch (ClassCastException ce){
                throw new IllegalArgumentException ("Not an HTTP URL");
              } finally {
                // Do the clean after, even if we get an error
                if (is != null) is.close();
                if (os != null) os.close();
                if (httpCon != null) httpCon.close();
              }
            } catch (IOException e) {
              Weather.getInstance().showError(new WeatherException("Fatal error! Please close application and try again. " +
                "Problems with reading the service. ", "HttpPoster.run():IOException", e));
            } catch(Exception e2){
              Weather.getInstance().showError(new WeatherException("Fatal error! Please close application and try again. " +
                "Problems with reading the service. ","HttpPoster.run():Exception",e2));
            }
            // viewtext stays null after any failure above, whose error is already shown, so
            // parsing is skipped.
            if (viewtext != null){
              // Parse the weather items and cache them
              try {
                Vector items = WeatherParser.parseItems(viewtext);
                // An empty parse keeps the previously cached list, and without one there is nothing to show.
                if (items.size() > 0){

                  WeatherDataCache.getInstance().putList(dr.key,items);
                }
                if (WeatherDataCache.getInstance().getList(dr.key) == null){
                  throw new WeatherException("Fatal error! Please close application and try again. " +
                    "Problems with parsing the data. ","HttpPoster.run():no items",null);
                }
                Weather.getInstance().showWeather(dr.key);
              }catch (WeatherException ex){
                System.out.println("HttpPoster.run():Parsinta epäonnistui "+ex.toString());
                Weather.getInstance().showError(ex);
              }
            }
          }else{
            // Satellite requests bypass the catch blocks above; fetchSatelliteImages shows its own
            // WeatherExceptions.
            fetchSatelliteImages(dr);
          }
        }
      }
    }
  }

  /**
   * Returns false once stopQueue() has run. Otherwise it appends the item and wakes the worker.
   */
  public final boolean enqueue(Object o) {
    synchronized (q) {
      if (stopped) {
        return false;
      } else {
        q.addElement(o);
        q.notify();
        return true;
      }
    }
  }

  /**
   * Only sets the flag and wakes a waiting worker. A request already being fetched finishes first,
   * and items still queued are not processed.
   */
  public final void stopQueue() {
    synchronized (q) {
      stopped = true;
      q.notify();
    }
  }

  /**
   * Reads the whole response as one char per byte, parses it into cities and stores them under the
   * City key c before showing them. A parse WeatherException is shown here; an IOException from
   * opening or reading goes up to run(), which shows a generic error.
   */
  private static void fetchCities(City c)
    throws IOException {

    StringBuffer urlsb = new StringBuffer();
    urlsb.append("http://www.google.com/ig/cities?country=");
    urlsb.append(c.country);


    Connection conn = null;
    InputStream is = null;
    try {
      StringBuffer sbuf = new StringBuffer();
      conn = (StreamConnection)Connector.open(urlsb.toString());
      is = ((StreamConnection)conn).openInputStream();
      int ch;
      while ((ch = is.read()) != -1) {
        sbuf.append((char)ch);
      }
      Vector items = WeatherParser.parseCities(sbuf.toString());
      // Keyed by the City object c, which is also the object passed to showCities.
      WeatherDataCache.getInstance().putKeyedList(c, items);
      Weather.getInstance().showCities(c);
    }catch (WeatherException ex){
      System.out.println("HttpPoster.run():Parsinta epäonnistui "+ex.toString());
      Weather.getInstance().showError(ex);
    }
    finally {
      if (is != null) is.close();
      if (conn != null) conn.close();
    }

  }


  /**
   * Fetches the latest frames for dr.code, stamps the set with the fetch time, and caches it under
   * dr.key before showing it. The stored timestamp is what SatelliteImageSet.isFresh() compares
   * against.
   */
  private void fetchSatelliteImages(DataRequest dr) throws OutOfMemoryError {

    String URL_BASE = "http://image.weather.com/looper/archive/";
    String stationCode = dr.code;

    long timeOfGet = new Date().getTime();
    // The millisecond time is appended as a query string, so each fetch uses a new URL.
    String timestamp = Long.toString(timeOfGet);
    Image []images = null;

    // Five frames 1L to 5L are fetched here. The first failure shows its error, and the set is
    // neither cached nor shown.
    if(ImageCache.getInstance().isNokia()){
      images = new Image[5];
      // i runs from 1 to 5 for frames 1L.jpg to 5L.jpg, stored at indexes 0 to 4.
      for(int i = 1; i < 6; i++) {
        try{
          StringBuffer fullURLsb = new StringBuffer();
          fullURLsb.append(URL_BASE);
          fullURLsb.append(stationCode);
          fullURLsb.append("/");
          fullURLsb.append(i);
          fullURLsb.append("L.jpg?");
          fullURLsb.append(timestamp);

          images[i - 1] = fetchSatelliteImage(fullURLsb.toString().trim());
        }catch(WeatherException e){
          Weather.getInstance().showError(e);
          return;
        }
      }
    }else{
      // Other phones get a single frame
      images = new Image[1];
      StringBuffer fullURLsb = new StringBuffer();
      fullURLsb.append(URL_BASE);
      fullURLsb.append(stationCode);
      fullURLsb.append("/");
      fullURLsb.append("5L.jpg?");
      fullURLsb.append(timestamp);
      try{
        images[0] = fetchSatelliteImage(fullURLsb.toString().trim());
      }catch(WeatherException e){
        Weather.getInstance().showError(e);
        return;
      }
    }

    SatelliteImageSet img = new SatelliteImageSet();
    img.timestamp = timeOfGet;
    img.images = images;
    WeatherDataCache.getInstance().putImageSet(dr.key,img);
    Weather.getInstance().showSatelliteImages(dr.key);
  }

  /**
   * Downloads one image, turns a decode failure into a WeatherException without the Send footer,
   * and wraps any other failure. It then crops the result to the screen size captured at
   * construction.
   */
  private Image fetchSatelliteImage(String imageUrl) throws WeatherException, OutOfMemoryError
  {
    HttpConnection conn = null;
    DataInputStream dis = null;
    Image img = null;
    try {
      conn = (HttpConnection)Connector.open(imageUrl);
      conn.setRequestMethod(HttpConnection.GET);
      conn.setRequestProperty("Content-Language", "en-CA");
      dis = conn.openDataInputStream();

      try {
        img = Image.createImage(dis);
      } catch(IOException ex){
        WeatherException we = new WeatherException("Sorry, your phone does not support Satellite images. ",ex);
        // With showFooter false, ErrorForm offers Back instead of Send for this error.
        we.showFooter = false;
        throw we;
      }
    }catch(WeatherException we){
      // Rethrown as is, so the generic catch below does not wrap it again.
      throw we;
    }catch(Exception e){
      throw new WeatherException("Fatal error! Please close application and try again. " +
                "Problems with reading the Satellite images. ", "HttpPoster.getSatelliteImage():Exception",e);
    }
    finally {
      try {
        if (dis != null){
          dis.close();
        }
	    if (conn != null){
          conn.close();
        }
	  } catch (Exception ioe) {
  	    // A close failure throws from finally, which replaces the image or any exception already
  	    // in flight.
  	    throw new WeatherException("Fatal error! Please close application and try again. " +
          "Problems with closing the connection. ", "HttpPoster.getSatelliteImage():IOException-2",ioe);
      }
    }
    // Crop the image to the screen size, keeping it centred
    Image out = null;
    if(img != null){
      int startY = 0;
      int startX = 0;
      // Each offset centres the crop on its axis. A 320x240 image on a 240x320 screen gives startX
      // 40 and startY 0, and it is cut to 240x240 starting at x 40.
      if(img.getHeight() > screenHeight){
        startY = (img.getHeight() - screenHeight)/2;
      }
      if(img.getWidth() > screenWidth){
        startX = (img.getWidth() - screenWidth)/2;
      }
      if(img.getWidth() > screenWidth){
        if(img.getHeight() > screenHeight){
          out = Image.createImage(img,startX,startY,screenWidth,screenHeight,Sprite.TRANS_NONE);
        }else{
          out = Image.createImage(img,startX,startY,screenWidth,img.getHeight(),Sprite.TRANS_NONE);
        }
      }else{
        if(img.getHeight() > screenHeight){
          out = Image.createImage(img,startX,startY,img.getWidth(),screenHeight,Sprite.TRANS_NONE);
        }else{
          // An image that already fits is returned uncropped.
          out = img;
        }
      }
    }
    return out;
  }

  /**
   * Posts the report as form text syote=<message>, with Content-Length set from the encoded byte
   * count, then shows the part of the reply between <start> and <stop>. Failures inside the try
   * are dropped; only a failure while closing in finally reaches run(), which prints it.
   */
  private static void sendErrorReport(String message) throws IOException {


    StringBuffer sb = new StringBuffer();
    sb.append("syote=");
    sb.append(message);
    byte[] postData = sb.toString().getBytes();


    Connection conn = null;
    OutputStream os = null;
    InputStream is = null;
    try {
      StringBuffer sbuf = new StringBuffer();
      conn = (HttpConnection)Connector.open("http://errors.example/cgi-bin/errorlistener.cgi");
      ((HttpConnection)conn).setRequestMethod(HttpConnection.POST);
      ((HttpConnection)conn).setRequestProperty("Content-Length", Integer.toString(postData.length));
      os = ((HttpConnection)conn).openOutputStream();
      os.write(postData);


      is = ((HttpConnection)conn).openInputStream();


      int ch;
      while ((ch = is.read()) != -1) {
        sbuf.append((char)ch);
      }
      String outXML = sbuf.toString();
      // A reply without <stop> makes indexOf return -1 and substring throw, which the catch
      // ignores.
      outXML = outXML.substring(outXML.indexOf("<start>")+"<start>".length(),outXML.indexOf("<stop>"));
      Weather.getInstance().showError(outXML);
      os.close();
      is.close();
      conn.close();

    }catch (Exception ex){
      // Failures while sending the report are ignored
    }
    finally {
      if (os != null) os.close();
      if (is != null) is.close();
      if (conn != null) conn.close();
    }

  }


}
