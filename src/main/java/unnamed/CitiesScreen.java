/*
 * A list whose entries come from the cache's string array for the City given at construction.
 * Selecting an entry builds a new add-feed form with that entry in its City field and shows it,
 * and Back calls the MIDlet's addFeed.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import net.lorvezo.weather.Weather;

/**
 * Lists the city codes cached for a country. Choosing one opens the add-feed form with that code
 * as its City.
 */
public final class CitiesScreen extends List implements CommandListener {

  private Command backCommand = new Command("Back", Command.BACK, 1);

  public CitiesScreen(City city) {
    super("Cities", Choice.IMPLICIT, WeatherDataCache.getInstance().toStringArray(city), null);

    this.addCommand(backCommand);
    this.setCommandListener(this);
  }

  public final void commandAction(Command c, Displayable d) {

    if (c == List.SELECT_COMMAND) {
      AddFeedScreen addFeedScreen = new AddFeedScreen();
      // The form is new, so its Label, URL and Country fields start empty.
      addFeedScreen.city.setString(this.getString(this.getSelectedIndex()));
      Weather.getInstance().getDisplay().setCurrent(addFeedScreen);
    } else if (c == backCommand) {
      Weather.getInstance().addFeed();
    }
  }
}
