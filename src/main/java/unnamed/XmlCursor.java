package unnamed;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull cursor over kXML2. eventType and currentTag follow the XmlPull codes: 1 end of document,
 * 2 start tag, 3 end tag. Parser errors become XmlParseException.
 */
public final class XmlCursor {

  public int eventType = 0;
  public String currentTag = null;
  private KXmlParser parser = new KXmlParser();

  public final void setInput(Reader reader) throws XmlParseException {
    try {
      parser.setInput(reader);
      eventType = parser.getEventType();
    } catch (XmlPullParserException e) {
      throw new XmlParseException(null, this, e);
    }
  }

  public final int next() throws IOException, XmlParseException {
    try {
      eventType = parser.next();
      currentTag = parser.getName();
      return eventType;
    } catch (XmlPullParserException e) {
      throw new XmlParseException(null, this, e);
    }
  }

  public final String getName() {
    return parser.getName();
  }

  /**
   * Called on a start tag: returns the element's text and leaves the cursor on its end tag.
   */
  public final String getText() throws IOException, XmlParseException {
    try {
      String text = parser.nextText();
      eventType = parser.getEventType();
      return text;
    } catch (XmlPullParserException e) {
      throw new XmlParseException(null, this, e);
    }
  }

  public final String getPosition() {
    return parser.getLineNumber() + ":" + parser.getColumnNumber();
  }
}
