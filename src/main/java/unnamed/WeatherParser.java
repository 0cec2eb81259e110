/*
 * Turns two kinds of server responses into Vectors: an RSS-style weather feed into WeatherRecord
 * objects, and a bracketed list of brace-delimited entries into city code strings. parseItems
 * starts a fresh KXmlParser and items Vector, walks the feed, and hands each item start tag to
 * parseWeatherItem. parseWeatherItem reads that item's child tags into one record and appends it
 * to the shared static items Vector, so parseItems must reset that Vector before the walk. Each
 * description goes through parseDescription, which pulls out an icon name and the high and low
 * temperatures, reduces the HTML to plain text, and may block on an HTTP download of an icon not
 * yet in ImageCache. Parser and I/O failures become WeatherException, while failures inside a
 * description are printed or ignored and parsing goes on.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class WeatherParser
{

    /**
     * Replaced by a new KXmlParser on each parseItems call; parseWeatherItem receives it as a
     * parameter rather than reading this field.
     */
    private static XmlPullParser parser = null;
    
    // Operation results...
    private static Vector items = new Vector();

    
    /**
     * Every call fills and returns a new items Vector, so a Vector from an earlier call keeps its
     * records. A null xmlData throws NullPointerException, which is not wrapped.
     */
    public static Vector parseItems(String xmlData) throws WeatherException 
    {
        parser = new KXmlParser();
        items = new Vector();
        
        try 
        {
            byte[] bytes = xmlData.getBytes();
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            Reader reader = new InputStreamReader(bais, "UTF-8");
            parser.setInput(reader);
                                
            // The first event is START_DOCUMENT, so the do-while tests the current event before
            // advancing and stops once next() reaches END_DOCUMENT.
            int eventType = parser.getEventType();

            do
            {
                if(eventType == XmlPullParser.START_TAG)
                {
                    // Outside items only the channel title and lastBuildDate are consumed here.
                    // Titles inside an item never reach this branch, because parseWeatherItem
                    // reads the item through its closing tag before this loop calls next() again.
                    if(parser.getName().equals("title")) 
                    {
                        // The channel title is read but not used
                        parser.nextText();
                    } 
                    else if(parser.getName().equals("lastBuildDate"))
                    {
                        // The build date is read but not used
                        parser.nextText();
                    }                        
                    else if(parser.getName().equals("item"))
                    {
                        // On return the parser sits on the item's END_TAG, so the next() in the
                        // loop condition moves past it.
                        parseWeatherItem(parser);
                    }                        
                }
            }
            while((eventType = parser.next()) != XmlPullParser.END_DOCUMENT);
            
        }
        catch (IOException ioe) 
        {            
            // I/O and XML errors get the same user message; only the info string and the wrapped
            // throwable tell them apart.
            throw new WeatherException(
                    "Fatal error! Please close application and try again. " +                     
                    "Problems with parsing the data. ", 
                    "ParserHelper.parseMessage():IOException", 
                    ioe);
        }
        catch(XmlPullParserException xppe)
        {
            throw new WeatherException(
                    "Fatal error! Please close application and try again. " + 
                    "Problems with parsing the data. ", 
                    "ParserHelper.parseMessage():XmlPullParserException", 
                    xppe);
        }

        return(items);
        
    } // parseItems()
            

    /**
     * Reads one item up to its closing "item" tag and adds the record only at that point. Field
     * mapping: title goes to title and to dayName (day name, else the collapsed title);
     * description is handled by parseDescription; pubDate goes to time.
     */
    private static void parseWeatherItem(XmlPullParser xpp) throws WeatherException 
    {
        try
        {            
            String happened = null;
            String mainStationName = null;
            String city = null;
            
            //Records...
            WeatherRecord wr = new WeatherRecord();
            
            // The loop ends only at the closing item tag; END_TAGs of child elements are seen but
            // ignored.
            boolean done = false;
            
            while(!done)
            {
                int eventType = xpp.next(); 
                
                if(eventType == XmlPullParser.START_TAG) 
                {
                    // Child tags can come in any order, since each fills its own fields; a
                    // repeated tag overwrites the earlier value.
                    String tagName = xpp.getName();
                    
                    if(tagName.equals("title")) 
                    {
                        // nextText leaves the parser on the title's END_TAG, which the next call
                        // to next() skips. An empty title leaves title and dayName as a new
                        // WeatherRecord has them.
                        String tempTitle = xpp.nextText();
                        if(tempTitle != null && tempTitle.length() > 0)
                        {
                            wr.title = collapseSpaces(tempTitle);
                            // findDayName gets the raw title and collapses it itself. A title
                            // containing "Tuesday Night" gives dayName "Tuesday", while "Tonight"
                            // matches no name, so dayName becomes the collapsed title "Tonight".
                            String dayName = findDayName(tempTitle);
                            if(dayName == null)
                                wr.dayName = collapseSpaces(tempTitle);
                            else
                                wr.dayName = dayName;
                        }
                    } 
                    else if(tagName.equals("description")) 
                    {
                        String description = xpp.nextText();
                        parseDescription(description, wr);
                    }                    
                    else if(tagName.equals("pubDate")) 
                    {
                        String time = xpp.nextText();
                        if(time != null && time.length() > 0)
                        {
                            wr.time = time;
                        }
                    }                    
                }
                else if(eventType == XmlPullParser.END_TAG) 
                {
                    String tagName = xpp.getName();
                    if(tagName.equals("item")) 
                    {
                        done = true;
                        // Only a fully read item is appended, to the static items Vector that
                        // parseItems returns.
                        items.addElement(wr);
                    }
                } 
            } 
            
        }
        catch (IOException ioe) 
        {            
            // A WeatherException thrown here passes through parseItems unchanged, since parseItems
            // catches only IOException and XmlPullParserException.
            throw new WeatherException(
                    "Fatal error! Please close application and try again. " +                     
                    "Problems with parsing the data. ", 
                    "ParserHelper.parseWeatherItem():IOException", 
                    ioe);
        }
        catch(XmlPullParserException xppe)
        {
            throw new WeatherException(
                    "Fatal error! Please close application and try again. " + 
                    "Problems with parsing the data. ", 
                    "ParserHelper.parseWeatherItem():XmlPullParserException", 
                    xppe);
        }
        
    } // parseWeatherItem()
    
    
    /**
     * Returns the first name found in the fixed order Monday to Sunday, then "Current" or
     * "Observations", and both of those map to "Current conditions". Matching is case-sensitive,
     * and null means no match. So "Sunday and Monday" yields "Monday", and a lower-case "current"
     * yields null.
     */
    private static String findDayName(String dayTitle)
    {
        String result = null;
        dayTitle = collapseSpaces(dayTitle);
        
        if(dayTitle.indexOf("Monday") > -1)
            result = "Monday";
        else if(dayTitle.indexOf("Tuesday") > -1)
            result = "Tuesday";
        else if(dayTitle.indexOf("Wednesday") > -1)
            result = "Wednesday";
        else if(dayTitle.indexOf("Thursday") > -1)
            result = "Thursday";
        else if(dayTitle.indexOf("Friday") > -1)
            result = "Friday";
        else if(dayTitle.indexOf("Saturday") > -1)
            result = "Saturday";
        else if(dayTitle.indexOf("Sunday") > -1)
            result = "Sunday";
        else if(dayTitle.indexOf("Current") > -1)
            result = "Current conditions";
        else if(dayTitle.indexOf("Observations") > -1)
            result = "Current conditions";        
        
        return(result);
        
    } // findDayName
    
    
    /**
     * Runs three steps in turn, each with its own error handling, so a failure in one leaves the
     * fields set by the others: first the icon name and image, then the high and low temperatures,
     * then the plain-text details.
     */
    private static void parseDescription(String description, WeatherRecord wr)
    {
        // Try to get the icon name...
        String iconName = null;
        
        try 
        {
            // Example: "...cond007.gif..." gives "007". Without ".gif" the substring throws and
            // the empty catch leaves iconName unset; without "cond" startIndex is 3 and no icon is set.
            int startIndex = description.indexOf("cond") + 4;    // "cond" == 4 characters
            int endIndex = description.indexOf(".gif");            
            iconName = description.substring(startIndex, endIndex);
            // startIndex is exactly 3 when "cond" was absent (-1 + 4), so this check keeps text
            // cut from the start of the description from becoming an icon name.
            if(startIndex > 3 && iconName != null && iconName.length() > 0)
            {
                wr.iconName = iconName;
                // Each icon is fetched once per name and then served from the ImageCache
                // singleton. A failed download stores nothing, so a later parse tries that icon
                // again.
                if(!ImageCache.getInstance().contains(iconName))
                {
                    Image iconImage = loadIcon(iconName);
                    if(iconImage != null)
                    {
                        ImageCache.getInstance().putImage(iconName, iconImage);
                    }
                }
            }                            
        }
        catch (Exception e) 
        {
        }
        
        // Try to get tempLow & High...
        try
        {
            int startIndex = description.indexOf("High:</b>");
            
            // Only a match after position 0 counts, because the test is > 0; the Low marker below
            // follows the same rule.
            if(startIndex > 0)
            {
                // The "&deg;" is searched from the marker onward, so an earlier "&deg;" in the
                // text does not end the value.
                int endIndex = description.indexOf("&deg;", startIndex);
                // 9 is the length of "High:</b>". For "<b>High:</b> 75&deg;" the result is " 75",
                // with the leading space kept.
                String tempHigh = description.substring(description.indexOf("High:</b>") + 9, endIndex);
                if(tempHigh != null && tempHigh.length() > 0)
                {
                    wr.tempHigh = tempHigh;
                }
            }
            
            startIndex = description.indexOf("Low:</b>");
            String tempLow = null;
            
            if(startIndex > 0)
            {
                int endIndex = description.indexOf("&deg;", startIndex);
                // 8 is the length of "Low:</b>". If no "&deg;" follows, the substring throws, and
                // the high value already stored stays.
                tempLow = description.substring(description.indexOf("Low:</b>") + 8, endIndex);
                if(tempLow != null && tempLow.length() > 0)
                {
                    wr.tempLow = tempLow;
                }
            }            
        }
        catch (Exception e) 
        {
            // Whatever was stored before the failure is kept, and the text step below still runs.
            System.out.println("ParserHelper.parseDescription():tempHigh/Low ei löydy, mutta jatketaan matkaa ...." + e);
        }
        
        // Create a clear text from the description...
        description = stripHtml(description);
        description = cleanText(description);
        // The second pass also folds a space that follows a line break
        description = collapseSpaces(description);
        description = collapseSpaces(description);
        
        wr.details = description;
        
    } // parseDescription
    
    
    /**
     * Trims the ends, keeps one space from each run of spaces, turns each line break into a space
     * and drops tabs. A line break sets last to itself, not to a space, so "a \n  b" becomes "a
     * b" on one pass and "a b" on a second.
     */
    private static String collapseSpaces(String str)
    {
        StringBuffer buffer = new StringBuffer();
        str = str.trim();
        int len = str.length();
        char c;
        char last = 0;
        
        for(int i = 0; i < len; ++i)
        {
            c = str.charAt(i);
            if(c == ' ') 
            {
                if(last == ' ')
                {
                    continue;
                }
            }
            // Carriage returns are part of the white spaces, so replace them with one empty space...
            if(c == '\n' || c == '\r') 
            {
                buffer.append(' ');
                last = c;
                continue;
            }
            // Skips tabulators...
            if(c == '\t') 
            {
                // Tabs are removed rather than turned into spaces, so "a\tb" becomes "ab".
                continue;
            }           
            buffer.append(c);
            last = c;
        }
        
        return buffer.toString();
        
    } // collapseSpaces
    
    
    /**
     * Each replacement runs over the whole text. The two phrases are removed outright, while
     * "&deg;" and "&nbsp;" each become one space, which can leave doubled spaces for
     * collapseSpaces to fold.
     */
    private static String cleanText(String msg)
    {
        msg = replaceAll(msg, "&deg;", " ", 1);
        msg = replaceAll(msg, "&nbsp;", " ", 1);
        msg = replaceAll(msg, "7 Day Forecast", "", 1);
        msg = replaceAll(msg, "More Observations", "", 1);
        
        return(msg);
        
    } // cleanText
    
    
    /**
     * Replaces every occurrence of fromWhat with toWhat repeated copies times. ("a&deg;b&deg;",
     * "&deg;", " ", 2) gives "a  b  ". fromWhat must be non-empty, since an empty one matches at
     * lastIdx forever.
     */
    private static String replaceAll(String line, String fromWhat, String toWhat, int copies)
    {
        StringBuffer result = new StringBuffer();
        
        int lastIdx = 0;
        int idx = 0;
        boolean start = true;
        
        for(;;)
        {
            idx = line.indexOf(fromWhat, lastIdx);
            
            if(idx == -1)
            {
                // start is still true only when fromWhat never occurred, so the line is copied
                // whole.
                if(start)
                    result.append(line);
                else
                    result.append(line.substring(lastIdx, line.length()));
                break;
            }
            
            start = false;
            
            // Add characters from the start...
            result.append(line.substring(lastIdx, idx));
            
            // Append 'n' replace-character...
            for(int counter = 0; counter < copies; counter++)
            {
                result.append(toWhat);
            }
            
            // Scanning resumes after the match, so matches never overlap and inserted text is
            // never rescanned: ("aaa", "aa", "b", 1) gives "ba".
            lastIdx = idx + fromWhat.length();
            
            if(idx > -1)
                continue;
            
            break;
        }
        
        return result.toString();
        
    } // replaceAll
    
    
    /**
     * Removes HTML in two passes, keeping the text between the markers: first every "<!--" to
     * "-->" comment, then every "<" to ">" tag. A null input returns null.
     */
    private static String stripHtml(String strHTML) 
    {
        StringBuffer textBuffer = new StringBuffer();
        StringBuffer htmlBuffer = new StringBuffer();
        
        if (null == strHTML) 
        {
            return null;
        }
                
        int iPos          = -1;
        String strExtract = "";
        int iCPos         = 0;

        iPos = strHTML.indexOf("<!--");

        if (-1 == iPos) 
        {
            textBuffer.append(strHTML);
        }

        while (-1 != iPos) 
        {
            // On the first pass the text before the first comment is kept
            if (0 != iCPos) 
            {
                // Searching from the comment's own start finds the first "-->" after it, and the +
                // 3 steps past that marker.
                iCPos = strHTML.indexOf("-->", iPos);
                if (-1 != iCPos) 
                {
                    iCPos += 3;
                }
            }

            if (-1 == iCPos) 
            {
                // An unclosed comment ends the pass, which drops everything from that comment on.
                break;
            }

            iPos = strHTML.indexOf("<!--", iCPos);
            
            if (-1 == iPos) 
            {
                // No further comment follows, so the rest after the last one is kept.
                textBuffer.append(strHTML.substring(iCPos));
            }
            else
            {
                // Two adjacent comments leave nothing between them to copy.
                if (iCPos < iPos) 
                {
                    textBuffer.append(strHTML.substring(iCPos, iPos));
                }
            }

            // A nonzero iCPos makes the next pass look for the end of the comment just found at
            // iPos; when iPos is -1 the loop ends anyway.
            iCPos = iPos + 1;
        }

        strExtract = textBuffer.toString();

        // The tag pass runs over the comment-free text with the same flag scheme: for "a<b>c" it
        // keeps "a" and then "c", giving "ac".
        iCPos    = 0;
        iPos     = 0;
        
        while (-1 != iPos) 
        {
            // On the first pass the text before the first tag is kept
            if (0 != iCPos) 
            {
                iCPos = strExtract.indexOf(">", iPos);
                if (-1 != iCPos) 
                {
                    iCPos++;
                }
            }

            // With an unclosed tag the loop stops, and text after that tag is dropped.
            if (-1 == iCPos) 
            {
                break;
            }

            iPos = strExtract.indexOf("<", iCPos);
            
            if (-1 == iPos)
            {
                htmlBuffer.append(strExtract.substring(iCPos));
            }
                        
            else if (iCPos < iPos)
            {
                htmlBuffer.append(strExtract.substring(iCPos, iPos));
            }
                        
            iCPos = iPos + 1;
        }

        // The result is trimmed, so text made only of tags and spaces comes back empty.
        return htmlBuffer.toString().trim();
        
    } // stripHtml
    
    
    /**
     * Uses a local Vector, so the static items Vector of parseItems is untouched. Only the text
     * from the first "[" through the first "]" is read; a missing "[" makes substring throw, which
     * ends in a WeatherException.
     */
    public static Vector parseCities(String responseString) throws WeatherException 
    {
        Vector items = new Vector();
        
        try 
        {
            responseString = responseString.substring(responseString.indexOf("["), responseString.indexOf("]") + 1);
            // Anything shorter than five characters, such as "[]", is taken as an empty list.
            if(responseString.length() < 5)
                return(items);
            
            int index = 0;
            do
            {
                // Each pass takes the next "}" and the "{" at or after index, so an entry runs
                // from "{" to "}" inclusive. The loop ends only by this break, because index is
                // never negative.
                int stopIndex = responseString.indexOf("}", index);
                if(stopIndex == -1)
                    break;
                stopIndex++;
                int startIndex = responseString.indexOf("{", index);
                
                String cityStr = responseString.substring(startIndex, stopIndex);
                // A parseCity failure is already a WeatherException, and the catch below wraps it
                // in a second one.
                String city = parseCity(cityStr);
                if(city != null)
                    items.addElement(city);
                
                index = stopIndex;
            } 
            while(index > -1);             
        }
        catch (Exception e) 
        {
            System.out.println("ParserHelper.parseCities():e=" + e);
            
            throw new WeatherException(
                    "Fatal error! Please close application and try again. " +                     
                    "Problems with parsing the data. ", 
                    "ParserHelper.parseCities():Exception", 
                    e);            
        }        
        
        return(items);
        
    } // parseCities()
    
    
    /**
     * Returns the text between the first two double quotes, e.g. "abc" for {"abc":"def"}. With
     * fewer than two quotes the end index is -1 and substring throws, so the result is never null.
     */
    private static String parseCity(String stringItem) throws WeatherException 
    {
        int startIndex = 0;
        int stopIndex = 0;
        String cityCode = null;
        
        try 
        {
            startIndex = stringItem.indexOf("\"") + 1;
            stopIndex = stringItem.indexOf("\"", startIndex);
            cityCode = stringItem.substring(startIndex, stopIndex);
        }
        catch (Exception e) 
        {
            System.out.println("ParserHelper.parseCity():e=" + e);
            
            throw new WeatherException(
                    "Fatal error! Please close application and try again. " +                     
                    "Problems with parsing the data. ", 
                    "ParserHelper.parseCity():Exception", 
                    e);            
        }
        
        return(cityCode);
        
    } // parseCity
    
    
    /**
     * Fetches the icon with an HTTP GET from a fixed path plus "cond", the name and ".gif", and
     * returns null on any exception. The call blocks until the whole body has been read.
     */
    private static Image loadIcon(String iconName)
    {        
        Image iconImage = null;
        HttpConnection httpConn = null;
        DataInputStream dataStream = null;
        
        StringBuffer url = new StringBuffer();
        url.append("http://deskwx.weatherbug.com/images/Forecast/icons/");
        url.append("cond");
        url.append(iconName);
        url.append(".gif");
        
        try
        {            
            httpConn = (HttpConnection)Connector.open(url.toString());
            httpConn.setRequestMethod(HttpConnection.GET);
            dataStream = httpConn.openDataInputStream();      
            // The icon is read whole first, so the fallback below decodes it from its first byte
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while((b = dataStream.read()) != -1) bytes.write(b);
            byte[] data = bytes.toByteArray();
            try
            {
                iconImage = Image.createImage(data, 0, data.length);
            }
            catch(IllegalArgumentException e)
            {
                // The platform could not decode the image, so decode the bytes with PlaceholderImage
                PlaceholderImage placeHolderImage = new PlaceholderImage();
                if(dataStream != null) 
                {
                    int status = placeHolderImage.load(new DataInputStream(new ByteArrayInputStream(data)));
                    // A result of 0 means the image was loaded
                    if(status == 0) iconImage = placeHolderImage.getImage();
                }
            }
        }
        catch(Exception e)  
        {
            // A failed connection, read or decode is only printed, and null is returned, so
            // parseDescription caches nothing for this name.
            System.out.println("ParserHelper.getImageFromServer():Exception-1 = " + e);
        }
        finally 
        {        
            try
            {
                // Both are closed whichever path was taken; a failure while closing is only
                // printed.
                if(dataStream != null) dataStream.close();
                if(httpConn != null) httpConn.close();
            }
            catch(Exception e)
            {
                System.out.println("ParserHelper.getImageFromServer():Exception-2 = " + e);
            }
        }
        
        return(iconImage);
        
    } // loadIcon
    
} // WeatherParser
