/*
 * Stand-in for the Yahoo weather service that YahooWeatherHelper asks (the real service can't be
 * had). GET /weather?lat=..&lon=.. answers with the observation of the station in stations.csv
 * nearest to that point (great-circle distance), in the JSON shape of a Yahoo weather channel;
 * 400 when lat or lon is missing or out of range. Binds 127.0.0.1 only.
 * Run from the project root: java stubs/weather/WeatherServer.java [port] [stations.csv]
 * (port 8089 by default, the one in R.string.weather_url).
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path csv = Path.of(args.length > 1 ? args[1] : "stubs/weather/stations.csv");
        start(port, csv);
        System.out.println("Weather stand-in on http://127.0.0.1:" + port + "/weather");
    }

    /** Starts the server on 127.0.0.1:port with the stations of csv; its stop(0) ends it. */
    public static HttpServer start(int port, Path csv) throws IOException {
        List<String[]> stations = new ArrayList<>();
        for (String line : Files.readAllLines(csv))
            if (!line.isBlank() && !line.startsWith("#"))
                stations.add(line.split(","));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/weather", exchange -> {
            int code = 200;
            String body;
            try {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                double lat = Double.parseDouble(query.get("lat"));
                double lon = Double.parseDouble(query.get("lon"));
                if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180))
                    throw new IllegalArgumentException();
                body = channel(nearest(stations, lat, lon));
            } catch (RuntimeException e) {
                code = 400;
                body = "{\"error\":\"lat and lon (degrees) are required\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return map;
    }

    /** The station with the smallest central angle (haversine) to lat, lon. */
    private static String[] nearest(List<String[]> stations, double lat, double lon) {
        String[] best = null;
        double bestAngle = Double.MAX_VALUE;
        for (String[] s : stations) {
            double p1 = Math.toRadians(lat), p2 = Math.toRadians(Double.parseDouble(s[1]));
            double dl = Math.toRadians(Double.parseDouble(s[2]) - lon);
            double h = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
            double angle = 2 * Math.asin(Math.sqrt(h));
            if (angle < bestAngle) {
                bestAngle = angle;
                best = s;
            }
        }
        return best;
    }

    /** Columns: name, lat, lon, temp F, low F, high F, wind mph, visibility miles, pressure mbar. */
    private static String channel(String[] s) {
        return String.format("{\"query\":{\"results\":{\"channel\":{\"title\":\"%s\","
                        + "\"atmosphere\":{\"pressure\":\"%s\",\"visibility\":\"%s\"},\"wind\":{\"speed\":\"%s\"},"
                        + "\"item\":{\"condition\":{\"temp\":\"%s\"},\"forecast\":[{\"low\":\"%s\",\"high\":\"%s\"}]}}}}}",
                s[0], s[8], s[7], s[6], s[3], s[4], s[5]);
    }
}
