/*
 * Shows an error or server message as a form and routes its commands back to the Weather
 * singleton. The exception constructor offers Send when the exception's showFooter flag is set,
 * and Back otherwise; the two string constructors offer only Exit. Send and Back both clear
 * errorShow on the singleton before it moves on.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import net.lorvezo.weather.Weather;

public final class ErrorForm extends Form implements CommandListener {

  /**
   * Set only by the exception constructor, which is also the only one that can add Send, so the
   * Send branch in commandAction always finds it set.
   */
  public WeatherException error = null;
  public StringItem message;

  private Command exitCommand = new Command("Exit",Command.EXIT,1);
  private Command backCommand = new Command("Back",Command.SCREEN,2);
  private Command sendCommand = new Command("Send",Command.OK,2);

  public ErrorForm(WeatherException exin) {
    super("Error information");
    error = exin;

    message = new StringItem("","");
    message.setText("Error has occured: "+exin.toString());

    // Send and Back exclude each other, so each exception form offers exactly two commands.
    if(exin.showFooter){
      this.addCommand(sendCommand);
    }else{
      this.addCommand(backCommand);
    }
    this.addCommand(exitCommand);

    this.append(message);
    this.setCommandListener(this);
  }

  public ErrorForm(String xmlIn) {
    super("Response from server");


    message = new StringItem("","");
    message.setText("Server response: "+xmlIn);

    this.addCommand(exitCommand);

    this.append(message);
    this.setCommandListener(this);
  }

  public ErrorForm(String info, String title) {
    super(title);

    message = new StringItem("","");
    message.setText(info);

    this.addCommand(exitCommand);

    this.append(message);
    this.setCommandListener(this);
  }
  
    public final void commandAction(Command c, Displayable d) {

      if(c == sendCommand){
        Weather.getInstance().errorShow = false;
        Weather.getInstance().sendErrorXMLToServer(error.toXml());
      }else if(c == backCommand){
        Weather.getInstance().errorShow = false;
        Weather.getInstance().backScreen();
      }else if(c == exitCommand){

        Weather.getInstance().exitApplication();

      }

    }
}
