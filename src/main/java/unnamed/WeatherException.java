/*
 * Wraps a lower-level throwable with a user-facing message and an optional info string, and stamps
 * each instance with the local clock time and the whole minutes since Weather.startTime at the
 * moment it is built. toString renders a multi-line report for the user, ending in a request to
 * send it unless showFooter is cleared. toXml renders the same fields as one errorinfo XML
 * element. The no-argument constructor sets none of these fields, so both renderings then show
 * null for the time, uptime, cause and info.
 */
package unnamed;

import java.util.Calendar;

import net.lorvezo.weather.Weather;

public final class WeatherException extends Exception
{
    /**
     * The wrapped throwable is kept here instead of being passed to the superclass, and only
     * toString and toXml read it.
     */
    private Throwable cause = null;
    private String info = null;
    
    /**
     * Set once by each of the two- and three-argument constructors; the no-argument constructor
     * leaves it at zero.
     */
    private long createdMillis = 0;
    private String timestamp = null;
    private String uptime = null;


    
    // Whether toString() appends the request to send the error information
    public boolean showFooter = true;
    
    /**
     * Indexed directly by Calendar.MONTH, which counts from 0, so 0 gives JAN and 11 gives DEC.
     */
    private String[] monthNames = { "JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC" };

    
    public WeatherException()
    {
        super();
    }

    
    public WeatherException(String message, Throwable cause)
    {
        super(message);
        
        this.cause = cause;
        createdMillis = System.currentTimeMillis();
        
        Calendar calendar = Calendar.getInstance();
        StringBuffer buffer = new StringBuffer();
        
        // Each field is padded to two digits, and hours run from 0 to 23, so 9 h 5 min 3 s gives
        // "09:05:03".
        String hour = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
        if(hour.length() < 2)
            hour = "0" + hour;
        buffer.append(hour);
        buffer.append(":");
        
        String minute = Integer.toString(calendar.get(Calendar.MINUTE));
        if(minute.length() < 2)
            minute = "0" + minute;
        buffer.append(minute);
        buffer.append(":");
        
        String second = Integer.toString(calendar.get(Calendar.SECOND));
        if(second.length() < 2)
            second = "0" + second;
        buffer.append(second);
        
        timestamp = buffer.toString();
        
        // Calculate uptime...
        long uptimeMillis = createdMillis - Weather.startTime;
        // Integer division truncates at each step, so 150000 ms since start becomes 150 s and then
        // the string "2".
        uptime = Long.toString(uptimeMillis / 1000 / 60);
    }

    
    /**
     * Unlike the two-argument constructor, this one also stores info and puts day and month before
     * the time.
     */
    public WeatherException(String message, String info, Throwable cause)
    {
        super(message);
        
        this.info = info;
        this.cause = cause;
        createdMillis = System.currentTimeMillis();
        
        Calendar calendar = Calendar.getInstance();
        StringBuffer buffer = new StringBuffer();
        
        // Convert day...
        String day = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
        if(day.length() < 2)
            day = "0" + day;
        buffer.append(day);
        
        // Convert month...
        int month = calendar.get(Calendar.MONTH);
        // Day and month are joined with no separator and a dash comes before the time, so the 7th
        // of March at 09:05:03 gives "07MAR-09:05:03".
        buffer.append(monthNames[month]);
        buffer.append("-");
        
        String hour = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
        if(hour.length() < 2)
            hour = "0" + hour;
        buffer.append(hour);
        buffer.append(":");
        
        String minute = Integer.toString(calendar.get(Calendar.MINUTE));
        if(minute.length() < 2)
            minute = "0" + minute;
        buffer.append(minute);
        buffer.append(":");
        
        String second = Integer.toString(calendar.get(Calendar.SECOND));
        if(second.length() < 2)
            second = "0" + second;
        buffer.append(second);
        
        timestamp = buffer.toString();
        
        // Calculate uptime...
        long uptimeMillis = createdMillis - Weather.startTime;
        uptime = Long.toString(uptimeMillis / 1000 / 60);
    }

    
    /**
     * The uptime line always comes first, and the message gets a trailing ": " even when no cause
     * or info follows. After the no-argument constructor the first line reads "Uptime = null
     * min.".
     */
    public final String toString()
    {
        StringBuffer buffer = new StringBuffer();
        
        String message = super.getMessage();

        String uptimeString = "Uptime = " + uptime + " min.";
        buffer.append(uptimeString);
        buffer.append("\n");
        
        if(message != null)
        {
            buffer.append(message).append(": ");
        }
                
        if(cause != null)
        {
            buffer.append("\n  -- caused by: ").append(cause);
        }
        
        if(info != null)
        {
            buffer.append("\n  -- Info: ");
            buffer.append(info);
        }

        buffer.append("\n");
        buffer.append("\n");
        
        // Clearing showFooter drops only this closing request; the two blank lines above are still
        // written.
        if(showFooter)
            buffer.append("Please send error information to Northwind Apps!");
        
        return(buffer.toString());
    }
    
    
    /**
     * Field values are appended as they are, and StringBuffer.append writes "null" for any null
     * value, such as a missing info, cause or platform property.
     */
    public final String toXml()
    {
        StringBuffer xml = new StringBuffer();
        
        xml.append("<errorinfo>");
        
        xml.append("<application>");
        xml.append("Weather");
        xml.append("</application>");
        
        xml.append("<version>");
        xml.append("0.87.25");
        xml.append("</version>");
        
        xml.append("<timestamp>");
        xml.append(timestamp);
        xml.append("</timestamp>");
        
        xml.append("<uptime>");
        xml.append(uptime);
        xml.append("</uptime>");
        
        xml.append("<platform>");
        xml.append(System.getProperty("microedition.platform"));
        xml.append("</platform>");
        
        xml.append("<message>");
        xml.append(super.getMessage());
        xml.append("</message>");
        
        xml.append("<wrappedThrowable>");
        xml.append(cause);
        xml.append("</wrappedThrowable>");
        
        xml.append("<info>");
        xml.append(info);
        xml.append("</info>");
        
        xml.append("</errorinfo>");
        
        return(xml.toString());
    }
    
} // WeatherException
