package unnamed;

public final class XmlParseException extends Exception
{
  public Throwable cause;

  /**
   * Each of the message, position and cause parts is left out when its argument is null.
   */
  public XmlParseException(String message, XmlCursor xcursor,
      Throwable cause)
  {
    super(
        (message == null? "": message + " ") +
        (xcursor == null? "": "(position:" + xcursor.getPosition() + ") ") +
        (cause == null? "": "caused by: " + cause)
        );
    this.cause = cause;
  }

  public final void printStackTrace() {
    if (cause == null) {
      super.printStackTrace();
      return;
    }
    // Holding the System.err lock keeps the header line and the nested trace together for other
    // writers that lock it too.
    synchronized (System.err) {
      System.err.println(super.getMessage()+"; nested exception is:");
      cause.printStackTrace();
    }
  }
}
