/*
 * Stand-in for the air-quality feed that PlaceService asks (GET /feed/geo:LAT;LON/?token=TOKEN), which
 * can't be had here. It answers from a data file of stations, one a line:
 *   name|lat|lon|url|time in seconds|tz|pm25|pm10|no2|so2|o3   (an empty reading is left out)
 * with the station nearest to LAT;LON, in the JSON shape that PlaceService reads. An empty token gets
 * status "error". Run: java stubs/feed/FeedServer.java [PORT] [STATIONS_FILE]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each request under /feed/ is matched against the geo path and then answered from the stations
 * file, which is read again for every request. The answer describes the station nearest by
 * great-circle distance, as JSON built by hand, and the exchange is closed whatever happens.
 */
public class FeedServer {

    private static final Pattern GEO = Pattern.compile("/feed/geo:(-?[0-9.]+);(-?[0-9.]+)/?");
    private static final String[] READINGS = {"pm25", "pm10", "no2", "so2", "o3"};

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path stations = Path.of(args.length > 1 ? args[1] : "stubs/feed/stations.txt");
        HttpServer server = start(port, stations);
        System.out.println("Feed stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static HttpServer start(int port, Path stations) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/feed/", exchange -> {
            try {
                answer(exchange, stations);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path stations) throws IOException {
        Matcher geo = GEO.matcher(exchange.getRequestURI().getPath());
        String query = exchange.getRequestURI().getQuery();
        String token = query != null && query.startsWith("token=") ? query.substring(6) : "";
        String body;
        int code = 200;
        if (!geo.matches()) {
            code = 404;
            body = "{\"status\":\"error\",\"data\":\"Unknown request\"}";
        } else if (token.isEmpty()) {
            // Only an empty token is refused here and any other string passes, whereas the real
            // feed answers "Invalid key" for a token it did not issue.
            body = "{\"status\":\"error\",\"data\":\"Invalid key\"}";
        } else {
            body = nearest(Files.readAllLines(stations, StandardCharsets.UTF_8),
                    Double.parseDouble(geo.group(1)), Double.parseDouble(geo.group(2)));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String nearest(List<String> lines, double lat, double lon) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            double d = distanceKm(lat, lon, Double.parseDouble(f[1]), Double.parseDouble(f[2]));
            if (d < bestDistance) {
                bestDistance = d;
                best = f;
            }
        }
        if (best == null) {
            return "{\"status\":\"error\",\"data\":\"No station\"}";
        }
        StringBuilder iaqi = new StringBuilder();
        for (int i = 0; i < READINGS.length; i++) {
            if (!best[6 + i].isEmpty()) {
                iaqi.append(iaqi.length() == 0 ? "" : ",").append('"').append(READINGS[i]).append("\":{\"v\":").append(best[6 + i]).append('}');
            }
        }
        return "{\"status\":\"ok\",\"data\":{"
                + "\"city\":{\"name\":\"" + escape(best[0]) + "\",\"geo\":[" + best[1] + "," + best[2] + "],\"url\":\"" + escape(best[3]) + "\"},"
                + "\"time\":{\"v\":" + best[4] + ",\"tz\":\"" + best[5] + "\"},"
                + "\"iaqi\":{" + iaqi + "}}}";
    }

    /** Great-circle distance. */
    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
