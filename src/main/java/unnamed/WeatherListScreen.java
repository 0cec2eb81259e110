/*
 * Shows one entry per cached weather key and opens that key's weather when an entry is chosen.
 * Settings and Exit pass control to the Weather singleton.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import net.lorvezo.weather.Weather;

public final class WeatherListScreen extends List implements CommandListener {

	private Command settingsCommand = new Command("Settings...", Command.SCREEN, 1);
	private Command exitCommand = new Command("Exit", Command.EXIT, 1);

	public WeatherListScreen(){
		super("",Choice.IMPLICIT);

		// Keys are read once at construction, in the order the cache enumeration gives them.
		Enumeration e = WeatherDataCache.getInstance().keys();
		while(e.hasMoreElements()){

			String listName = (String)e.nextElement();

			this.append(listName,null);
		}

		this.addCommand(settingsCommand);
		this.addCommand(exitCommand);
		this.setCommandListener(this);

    }
    public final void commandAction(Command c, Displayable d) {
      // In an IMPLICIT list, choosing an entry fires SELECT_COMMAND; the chosen entry's text is
      // the key passed to getWeather.
      if (c == List.SELECT_COMMAND) {
        String key = this.getString(this.getSelectedIndex());
        Weather.getInstance().getWeather(key);

      }
      if(c == settingsCommand){

        Weather.getInstance().displayWeatherSettingsUI();

      }
      if(c == exitCommand){

        Weather.getInstance().exitApplication();

      }

	}

}
