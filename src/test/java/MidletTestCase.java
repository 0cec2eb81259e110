import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import com.sun.net.httpserver.HttpServer;

import net.lorvezo.weather.Weather;

/**
 * Runs the MIDlet in MicroEmulator inside the test JVM (one emulator a JVM, so one test class a
 * JVM) and drives its screens as a user does, through their commands.
 */
public abstract class MidletTestCase {

    static Weather weather;
    static HttpServer standIn;

    /** Starts the MIDlet; it opens on its expiry notice. */
    static void startMidlet() throws Exception {
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
            "net.lorvezo.weather.Weather" });
        for (int i = 0; i < 200 && Weather.getInstance() == null; i++) {
            Thread.sleep(50);
        }
        weather = Weather.getInstance();
        waitFor(Displayable.class);
    }

    /** Tests begin behind the expiry notice: the feed list, as startApp shows it when not expired. */
    static void behindExpiry() throws InterruptedException {
        Displayable before = current();
        weather.errorShow = false;
        weather.displayWeatherListUI();
        for (int i = 0; i < 200 && current() == before; i++) {
            Thread.sleep(50);
        }
    }

    /** Starts the stand-in services and sends the code's fixed hosts to them. */
    static int startStandIn() throws Exception {
        standIn = StandInServer.start(0);
        int port = standIn.getAddress().getPort();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(port));
        return port;
    }

    static Displayable current() {
        return weather.getDisplay().getCurrent();
    }

    /** Waits for the worker thread to put up a screen of this type. */
    static <T> T waitFor(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 200 && !type.isInstance(current()); i++) {
            Thread.sleep(50);
        }
        if (!type.isInstance(current())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but " + current() + " is shown");
        }
        return type.cast(current());
    }

    /** Presses the command with this label on the screen. */
    static void press(Displayable screen, String label) throws Exception {
        for (Class<?> c = screen.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getType() == Command.class) {
                    field.setAccessible(true);
                    Command command = (Command) field.get(screen);
                    if (command.getLabel().equals(label)) {
                        ((CommandListener) screen).commandAction(command, screen);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** Selects an entry of an implicit list. */
    static void select(List list, String entry) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                ((CommandListener) list).commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no entry " + entry + " in " + list.getTitle());
    }

    static String[] entries(List list) {
        String[] entries = new String[list.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = list.getString(i);
        }
        return entries;
    }
}
