package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

/**
 * Waiting screen with a running indefinite gauge. visible stays true until hide() is called.
 */
public final class ProgressScreen extends Form {

  public boolean visible = true;

  public ProgressScreen(String title, String text) {
    super(title);
    this.append(new StringItem("", text));
    this.append(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
  }

  public final void hide() {
    visible = false;
  }
}
