/*
 * Stand-in for the outside HTTP services the MIDlet calls, which can't be reached here: the
 * weather feeds, the city lists, the satellite frames, the forecast icons and the error-report
 * listener. One small server on localhost; the MIDlet's JVM sends the code's fixed hosts to it
 * through http.proxyHost and http.proxyPort, and a feed URL names it directly
 * (http://localhost:PORT/feeds/<city>). Each answer is made from the request and the tables below.
 */

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StandInServer {

    /** Feeds by city code: the code, the city's name, then per item its title, icon, high, low and sentence. */
    static final String[][] FEEDS = {
        { "EFHK", "Helsinki",
          "Current conditions", "026", "-2", "-5", "Light snow, wind from the north.",
          "Friday", "028", "-1", "-6", "Cloudy with a few sunny spells.",
          "Saturday", "013", "0", "-3", "Snow showers in the afternoon.",
          "Sunday", "034", "-4", "-9", "Clear and cold." },
        { "EFTP", "Tampere",
          "Current conditions", "030", "-6", "-9", "Partly cloudy.",
          "Friday", "026", "-5", "-11", "Overcast." },
        { "ESSA", "Stockholm",
          "Current conditions", "011", "3", "1", "Rain.",
          "Friday", "012", "4", "0", "Showers, clearing later.",
          "Saturday", "032", "2", "-2", "Sunny." },
    };

    /** City codes by country. */
    static final String[][] COUNTRIES = {
        { "FI", "EFHK", "EFTP", "EFOU" },
        { "SE", "ESSA", "ESGG" },
    };

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = start(port);
        System.out.println("Stand-in services on http://localhost:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/feeds/", StandInServer::feed);
        server.createContext("/ig/cities", StandInServer::cities);
        server.createContext("/looper/archive/", StandInServer::satelliteFrame);
        server.createContext("/images/Forecast/icons/", StandInServer::icon);
        server.createContext("/cgi-bin/errorlistener.cgi", StandInServer::errorReport);
        server.start();
        return server;
    }

    /** RSS 2.0 for /feeds/<city>, whatever the method; the item descriptions hold escaped HTML. */
    static void feed(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String code = exchange.getRequestURI().getPath().substring("/feeds/".length());
        for (String[] row : FEEDS) {
            if (!row[0].equals(code)) {
                continue;
            }
            String date = ZonedDateTime.now().format(DateTimeFormatter.RFC_1123_DATE_TIME);
            StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>")
                .append("<title>Weather for ").append(row[1]).append("</title><lastBuildDate>").append(date).append("</lastBuildDate>\n");
            for (int i = 2; i + 4 < row.length; i += 5) {
                String html = "<img src=\"/images/Forecast/icons/cond" + row[i + 1] + ".gif\"><br><b>High:</b> " + row[i + 2]
                    + "&deg; <b>Low:</b> " + row[i + 3] + "&deg;<br>" + row[i + 4];
                rss.append("<item><title>").append(row[i]).append(" in ").append(row[1]).append("</title><description>")
                    .append(html.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                    .append("</description><pubDate>").append(date).append("</pubDate></item>\n");
            }
            send(exchange, 200, "application/rss+xml", rss.append("</channel></rss>\n").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 404, "text/plain", ("No feed for " + code + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** The codes of a country's cities as [{"CODE"},{"CODE"}]; an unknown country gives []. */
    static void cities(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String country = query == null ? "" : query.replaceFirst("^.*country=([^&]*).*$", "$1");
        StringBuilder json = new StringBuilder("[");
        for (String[] row : COUNTRIES) {
            if (row[0].equalsIgnoreCase(country)) {
                for (int i = 1; i < row.length; i++) {
                    json.append(i > 1 ? "," : "").append("{\"").append(row[i]).append("\"}");
                }
            }
        }
        send(exchange, 200, "text/plain", json.append("]").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** /looper/archive/<code>/<n>L.jpg: a 320 x 240 JPEG showing the station code and the frame number. */
    static void satelliteFrame(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String code = parts[3];
        String frame = parts[4].replace("L.jpg", "");
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(20, 40, 90 + 30 * (Integer.parseInt(frame) % 5)));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
        g.drawString(code, 110, 110);
        g.drawString("frame " + frame, 110, 140);
        g.dispose();
        send(exchange, 200, "image/jpeg", encode(image, "jpg"));
    }

    /** /images/Forecast/icons/condNNN.gif: a 32 x 32 GIF showing NNN. */
    static void icon(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String number = path.substring(path.lastIndexOf("cond") + 4, path.lastIndexOf(".gif"));
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.YELLOW);
        g.fillRect(0, 0, 32, 32);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        g.drawString(number, 5, 20);
        g.dispose();
        send(exchange, 200, "image/gif", encode(image, "gif"));
    }

    /** Takes the form field syote (the error XML) and answers with its message quoted between <start> and <stop>. */
    static void errorReport(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        int start = body.indexOf("<message>");
        int stop = body.indexOf("</message>");
        String message = body.startsWith("syote=") && start >= 0 && stop > start ? body.substring(start + 9, stop) : "";
        String reply = "<html><body><start>Thank you, report received: \"" + message + "\"<stop></body></html>";
        send(exchange, 200, "text/html", reply.getBytes(StandardCharsets.ISO_8859_1));
    }

    static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
