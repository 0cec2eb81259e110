/*
 * Main MIDlet that starts the app, switches between screens, and routes data requests between the
 * screens and the data cache. startApp stores the singleton, records the start time, detects the
 * platform, and then shows either the weather list or an expiry error. Fetches follow one pattern:
 * a method shows a progress screen and puts an item on the RequestQueue, and a matching show
 * method later hides that progress screen and displays the result. Screens reach this controller
 * through getInstance. destroyApp stops the queue, hides any progress screen, stops the satellite
 * animation and saves the cache.
 */
package net.lorvezo.weather;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AddFeedScreen;
import unnamed.City;
import unnamed.CitiesScreen;
import unnamed.DataRequest;
import unnamed.ErrorForm;
import unnamed.ImageCache;
import unnamed.ProgressScreen;
import unnamed.RequestQueue;
import unnamed.SatelliteAnimationCanvas;
import unnamed.SettingsScreen;
import unnamed.WeatherDataCache;
import unnamed.WeatherException;
import unnamed.WeatherForm;
import unnamed.WeatherListScreen;
import unnamed.WeatherRecord;

/**
 * Main MIDlet class for the application.
 * Handles data flow between the user interface screens and the <code>WeatherDataCache</code> non-visual class.
 */
public class Weather extends MIDlet 
{
	/**
	 * Set in startApp, so getInstance returns null until the platform has started the MIDlet.
	 */
	private static Weather instance = null;
  
	private WeatherListScreen weatherListScreen = null; 
	private ErrorForm errorScreen = null; 
	private WeatherForm weatherScreen = null;
	private SettingsScreen settingsScreen = null;
	private AddFeedScreen addFeedScreen = null;
	private CitiesScreen citiesScreen = null;
	private ProgressScreen progressScreen = null;
	/**
	 * The screen that asked for satellite images, stored by getSatelliteImages and restored by
	 * backScreen; it must be a Form or a List.
	 */
	private Object previousScreen = null;
	private SatelliteAnimationCanvas satelliteScreen = null;
	
	/**
	 * Public flag that blocks a second error screen; the showError methods set it, and nothing in
	 * this class clears it.
	 */
	public boolean errorShow = false;

	
			
	/**
	 * Milliseconds at startApp, readable by other classes as a static.
	 */
	public static long startTime;


    public void startApp() 
    {
		// Assigned first so that screens built below can already call getInstance.
		instance = this;
		
		startTime = System.currentTimeMillis();
		
		// Platform detection runs before any screen is built.
		ImageCache.getInstance().detectPlatform();
		
		if (isExpired())
		{
		    showError("Your beta version 0.87.25 has expired. Please check new version from www.weatherapp.example.", "Expiration");			
		}
		else
		{
			displayWeatherListUI();
		}
			
		
    }
    
    
    public void pauseApp() 
    {
    }

    
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException 
    {
		// The queue stops first, so no request can complete and call back into a screen while the
		// rest is torn down.
		RequestQueue.getInstance().stopQueue();
		
		// Ensure that the waiting screen is hidden if running
		if (this.progressScreen != null && this.progressScreen.visible)
		{
			this.progressScreen.hide();
		}

		if (this.satelliteScreen != null && this.satelliteScreen.animating)
		{
			this.satelliteScreen.stopAnimation();
		}
		
		// The cache is saved last, after the queue has stopped.
		WeatherDataCache.getInstance().saveToStore();
    }

    
    public void exitApplication()
    {
		try
		{
			// Any MIDletStateChangeException is dropped, so notifyDestroyed runs in every case.
			destroyApp(false);
		}
		catch (MIDletStateChangeException e)
		{	
		}
		
		notifyDestroyed();
    }

    
    public static Weather getInstance()
    {
    	return instance;
    }

    
    public Display getDisplay()
    {
    	return Display.getDisplay(this);
    }
    
    /******************** Display methods ***********************/ 
		
    
	public void displayWeatherListUI()
    {
		// A new list screen is built on each call rather than reused.
		weatherListScreen = new WeatherListScreen();		
		Display.getDisplay(this).setCurrent(weatherListScreen);		
    }
    
    public void displayWeatherSettingsUI()
    {
		settingsScreen = new SettingsScreen();
		Display.getDisplay(this).setCurrent(settingsScreen);	
    }
    
    public void backScreen() 
    {
    	// Clears the field, so destroyApp no longer sees this canvas after going back.
    	satelliteScreen=null;
    	
		// Any screen that is not a Form is cast to List, so previousScreen must hold one of the
		// two types.
		if (previousScreen instanceof Form)
		{
			Display.getDisplay(this).setCurrent((Form) previousScreen);
		}
		else
		{
			Display.getDisplay(this).setCurrent((List) previousScreen);
		}
    }
    
    /************ Application logic and data flow *****************/ 

    /**
     * Evaluate the current date against a hard coded expiry date.
     */
    private static boolean isExpired()
    {
    	boolean expired = false;
    	
	    // Determine if the app has expired
	    Date date = new Date();
	    long now = date.getTime();
	    // Fixed expiry instant in milliseconds since the epoch; the app counts as expired only
	    // once the current time is strictly later.
	    Date expiry = new Date(1222691335421L);
	    if (date.getTime() > expiry.getTime())
	    {
	    	expired = true;
	    }
	    
		return expired;
    }
    
    /**
     * Shows a progress screen and queues a request for the data of the given key.
     */
    public void getWeather(String key)
    {    	
    	DataRequest request = new DataRequest();
    	request.key = key;
    	
		// Put up progress screen
		progressScreen = new ProgressScreen("Retrieving data", "Please wait ...");
    	// Shown before the request is queued; showWeather later hides it if it is still visible.
    	Display.getDisplay(this).setCurrent(progressScreen);
    	
    	request.label = WeatherDataCache.getInstance().getLabel(key);
    	// getData must return a non-null entry for the key, or reading its url throws.
    	request.url = WeatherDataCache.getInstance().getData(key).url;
    	request.isWeather = true;
    			
		RequestQueue.getInstance().enqueue(request);
    }

    
    public void showWeather(String key)
    {    	
    	Vector list = WeatherDataCache.getInstance().getList(key);
    	
    	// Unlike the other show methods, this reads progressScreen without a null check, so
    	// getWeather must have run first.
    	if (progressScreen.visible)
    	{
    		progressScreen.hide();
    	}
    	
    	weatherScreen = WeatherForm.getInstance();
    	weatherScreen.setEntries(list);
    	weatherScreen.location = key;
    	
    	// The form opens on the first record; an empty list makes firstElement throw
    	// NoSuchElementException.
    	weatherScreen.showDetails((WeatherRecord) list.firstElement());
    	
    	Display.getDisplay(this).setCurrent(weatherScreen);
    }
    
    
    public void getSatelliteImages(String key, Object source)
    {    	
    	try
    	{
    		// Save the source screen
    		previousScreen = source;
    		
			// Check the cache for the key
			if (WeatherDataCache.getInstance().isActive(key))
			{
				// Call back to display the data
				showSatelliteImages(key);
			}
			else
			{
				DataRequest request = WeatherDataCache.getInstance().getData(key);
						
				progressScreen = new ProgressScreen("Retrieving data", "Please wait ...");
		    	Display.getDisplay(this).setCurrent(progressScreen);
		    			
		    	request.cacheable = false;
				RequestQueue.getInstance().enqueue(request);
			}
    	}
    	catch (OutOfMemoryError ome)
    	{
    		System.out.println("getSateImag() ome= " + ome);
    		// On low memory the collector is asked to run before the error screen is built, since
    		// building it also needs memory.
    		System.gc();
    		WeatherException we = new WeatherException("Phone memory is full, plese try again", ome);
    		we.showFooter = false;
    		this.showError(we);
    	}
    }

    

    public void showSatelliteImages(String key)
    {
    	try
    	{
	    	if (progressScreen != null && progressScreen.visible)
	    	{
	    		progressScreen.hide();
	    	}
	    	
		    satelliteScreen = SatelliteAnimationCanvas.getInstance();
			satelliteScreen.loadFrames(key);		    			
	    	Display.getDisplay(this).setCurrent(satelliteScreen);
    	}
    	catch (OutOfMemoryError ome)
    	{
    		System.out.println("showSateImag() ome= " + ome);
    		System.gc();
    		WeatherException we = new WeatherException("Phone memory is full, plese try again", ome);
    		we.showFooter = false;
    		this.showError(we);
    	}
    }

    
    public void addFeed()
    {
		addFeedScreen = new AddFeedScreen();
		Display.getDisplay(this).setCurrent(addFeedScreen);
    }
    
    
    public void getCities(City city)
    {
    	// A null result means no list is cached for this city; a cached list, even an empty one,
    	// goes straight to showCities.
    	Vector cities = WeatherDataCache.getInstance().findList(city);
		
    	if (cities == null)
    	{
    		// Weather cities nearby don't seem to be cached, go get them
    		
    		try
    		{
				progressScreen = new ProgressScreen("Retrieving data", "Please wait ...");    	
				Display.getDisplay(this).setCurrent(progressScreen);
				
				// The City itself is the queued item, unlike the DataRequest used by the other
				// fetches.
				RequestQueue.getInstance().enqueue(city);    		
    		}
    		catch (Exception e)
    		{
    			System.out.println("getCities:Exception=" + e);
    			this.showError(new WeatherException("Fatal error! Please close application and try again. "+
    					    							"Problems with reading the cities. ", 
    					    							"Weather.getCities():Exception", 
    					    							e));
    		}
    		
    	}
    	else
    	{
    		showCities(city);
    	}
    }
    
    
    public void showCities(City citiesRequested)
    {
    	// Guarded because getCities also reaches this directly, without creating a progress screen
    	// in that call.
    	if (progressScreen != null && progressScreen.visible)
    	{
    		progressScreen.hide();
    	}
    	
    	citiesScreen = new CitiesScreen(citiesRequested);
    	Display.getDisplay(this).setCurrent(citiesScreen);
    }
    

    /**
     * Shows an error screen unless one is already showing.
     */
    public void showError(WeatherException we)
    {
    	// The progress screen is hidden even when no error screen is shown because one is already
    	// up.
    	if ((this.progressScreen != null) && (this.progressScreen.visible))
    	{
    		this.progressScreen.hide();		
    	}
    	
    	if (!errorShow)
    	{
    		errorShow = true;
			errorScreen = new ErrorForm(we);      		
			// The sound plays only when a new error screen is actually shown.
			AlertType.INFO.playSound(Display.getDisplay(this));	
			Display.getDisplay(this).setCurrent(errorScreen);
    	}
    }
    
    
    /**
     * Shows an error screen unless one is already showing.
     */
    public void showError(String errorMessage)
    {
    	if ((this.progressScreen != null) && (this.progressScreen.visible))
    	{
    		this.progressScreen.hide();		
    	}
    	
    	if (!errorShow)
    	{
    		errorShow = true;
			errorScreen = new ErrorForm(errorMessage);      		
			AlertType.INFO.playSound(Display.getDisplay(this));	
			Display.getDisplay(this).setCurrent(errorScreen);
    	}
    }
    
    /**
     * Same flow as the other two overloads, with the title passed on to ErrorForm.
     */
    public void showError(String errorMessage, String errorTitle)
    {
    	if ((this.progressScreen != null) && (this.progressScreen.visible))
    	{
    		this.progressScreen.hide();		
    	}
    	
    	if (!errorShow)
    	{
    		errorShow = true;
			errorScreen = new ErrorForm(errorMessage, errorTitle);      		
			AlertType.INFO.playSound(Display.getDisplay(this));	
			Display.getDisplay(this).setCurrent(errorScreen);
    	}
    }
    
    public void sendErrorXMLToServer(String errorXML)
    {
		try
		{
			progressScreen = new ProgressScreen("Sending data", "Please wait ...");   	
	    	Display.getDisplay(this).setCurrent(progressScreen);
			
			// The XML string is queued as it is; if queueing throws, an error screen is requested,
			// which errorShow may suppress.
			RequestQueue.getInstance().enqueue(errorXML);    		
		}
		catch (Exception e)
		{
			System.out.println("sendErrorXMLToServer():Exception=" + e);
			this.showError(new WeatherException("Fatal error! Please close application and try again. "+
			    							"Problems with sending error to server. ", 
			    							"Weather.sendErrorXMLToServer():Exception", 
			    							e));
		}    
    }
}
