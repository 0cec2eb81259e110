package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import net.lorvezo.weather.Weather;

/**
 * Takes the city id, label and URL of a new feed. Cities looks up the city codes of the typed
 * country.
 */
public final class AddFeedScreen extends Form implements CommandListener {

  public TextField city = new TextField("City", "", 64, TextField.ANY);
  private TextField label = new TextField("Label", "", 64, TextField.ANY);
  private TextField url = new TextField("URL", "", 256, TextField.URL);
  private TextField country = new TextField("Country", "", 16, TextField.ANY);

  private Command saveCommand = new Command("Save", Command.OK, 1);
  private Command citiesCommand = new Command("Cities", Command.SCREEN, 2);
  private Command backCommand = new Command("Back", Command.BACK, 1);

  public AddFeedScreen() {
    super("Add feed");

    this.append(city);
    this.append(label);
    this.append(url);
    this.append(country);
    this.addCommand(saveCommand);
    this.addCommand(citiesCommand);
    this.addCommand(backCommand);
    this.setCommandListener(this);
  }

  public final void commandAction(Command c, Displayable d) {

    if (c == saveCommand) {
      WeatherDataCache.getInstance().putData(city.getString(),
          new DataRequest(city.getString(), label.getString(), url.getString()));
      Weather.getInstance().displayWeatherSettingsUI();
    } else if (c == citiesCommand) {
      // The city lists are cached by cityId, so the country is used as the id too.
      City cities = new City();
      cities.country = country.getString();
      cities.cityId = cities.country;
      Weather.getInstance().getCities(cities);
    } else if (c == backCommand) {
      Weather.getInstance().displayWeatherSettingsUI();
    }
  }
}
