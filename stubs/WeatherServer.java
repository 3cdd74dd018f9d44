// Stand-in for the OpenWeatherMap current-weather service, which can't be reached from here: it answers
// GET /data/2.5/weather?q=CITY from the table of observations in stubs/weather.csv. From the project's root:
//   java stubs/WeatherServer.java PORT
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class WeatherServer {
    public static void main(String[] args) throws Exception {
        // name,lon,lat,main,description,temp,feels_like,humidity,pressure,speed,deg,gust,visibility
        List<String[]> rows = Files.readAllLines(Path.of("stubs/weather.csv")).stream().skip(1)
                .map(line -> line.split(",", -1)).toList();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        // Only q is read, so units, lang and any API key are ignored and values come back exactly
        // as stored. The real service converts values by units, localises descriptions by lang and
        // rejects requests without a key.
        server.createContext("/data/2.5/weather", exchange -> {
            String city = "";
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                if (pair.startsWith("q=")) city = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
            }
            int status = 404;
            String body = "{\"cod\":\"404\",\"message\":\"city not found\"}";
            for (String[] row : rows) {
                if (row[0].equalsIgnoreCase(city)) {
                    status = 200;
                    body = json(row);
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (var out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Weather service stand-in on http://127.0.0.1:" + args[0]);
    }

    /** The service's answer for one row; wind.gust only where the row has one. */
    static String json(String[] r) {
        String gust = r[11].isEmpty() ? "" : ",\"gust\":" + r[11];
        return "{\"coord\":{\"lon\":" + r[1] + ",\"lat\":" + r[2] + "},"
                + "\"weather\":[{\"main\":\"" + r[3] + "\",\"description\":\"" + r[4] + "\"}],"
                + "\"main\":{\"temp\":" + r[5] + ",\"feels_like\":" + r[6] + ",\"humidity\":" + r[7]
                + ",\"pressure\":" + r[8] + "},\"visibility\":" + r[12] + ","
                + "\"wind\":{\"speed\":" + r[9] + ",\"deg\":" + r[10] + gust + "},"
                + "\"name\":\"" + r[0] + "\",\"cod\":200}";
    }
}
