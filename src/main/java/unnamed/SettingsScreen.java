/*
 * Lists the cache keys on a settings screen whose commands add, delete or go back. Add and Back
 * hand control to the Weather singleton, and Delete removes the selected key's data from
 * WeatherDataCache.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import net.lorvezo.weather.Weather;

public final class SettingsScreen extends List implements  CommandListener {

	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command addCommand = new Command("Add", Command.SCREEN, 2);
	private Command deleteCommand = new Command("Delete", Command.SCREEN, 3);
  public SettingsScreen(){
		super("Settings", Choice.IMPLICIT);

		this.addCommand(backCommand);
		this.addCommand(addCommand);
		this.addCommand(deleteCommand);
		// Entries come from the cache keys at construction; the list does not follow later cache
		// changes by itself.
		Enumeration e = WeatherDataCache.getInstance().keys();
		while(e.hasMoreElements()){

			String listName = (String)e.nextElement();
			this.append(listName,null);
		}
		this.setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {

         if(c == addCommand){

           Weather.getInstance().addFeed();

         }else if(c == deleteCommand && this.getSelectedIndex() != -1) {
           // With no entries nothing is selected, so nothing is deleted. After a deletion the
           // settings screen is shown again to reflect the change.
           String key = this.getString(this.getSelectedIndex());
           WeatherDataCache.getInstance().removeData(key);
           Weather.getInstance().displayWeatherSettingsUI();
         }
         else if(c == backCommand){

           Weather.getInstance().displayWeatherListUI();

         }

	}



}
