/*
 * Stand-in for the weather service that Wallpaper.updateWeather asks, which can't be had here.
 * It answers GET /ig/api?weather=LOCATION from a plain text file of "location = condition" lines
 * (the location as the wallpaper asks for it, with its '+' read as spaces; the condition a name that
 * getWeatherType knows), read anew on each request. A location not in the file gets an answer with
 * no icon. Each request's query is printed. Start: java stubs/WeatherService.java PORT DATAFILE
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class WeatherService {
    public static void main(String[] args) throws Exception {
        Path data = Path.of(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/ig/api", exchange -> {
            String query = String.valueOf(exchange.getRequestURI().getRawQuery());
            System.out.println(query);
            String location = query.startsWith("weather=")
                    ? URLDecoder.decode(query.substring(8), StandardCharsets.UTF_8).trim() : "";
            String body = "<weather><problem data=\"unknown location\"/></weather>";
            for (String line : Files.readAllLines(data)) {
                String[] entry = line.split("=", 2);
                if (entry.length == 2 && entry[0].trim().equalsIgnoreCase(location)) {
                    // The wallpaper reads the condition 30 characters after "icon data=" up to ".gif".
                    body = "<weather><current><icon data=\"/images/conditions/" + entry[1].trim()
                            + ".gif\"/></current></weather>";
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Weather stand-in listening on port " + args[0]);
    }
}
