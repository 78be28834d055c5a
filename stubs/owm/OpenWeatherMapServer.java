/*
 * Stand-in for the OpenWeatherMap server, which can't be had here. It answers the requests that
 * weatherlib's OpenWeatherMap provider sends, from the cities in cities.tsv beside it. weatherlib
 * names the real host over plain http, so the JVM's proxy settings (http.proxyHost,
 * http.proxyPort) point it at this server, which then receives the absolute URL.
 *
 * Run from the project's root: java stubs/owm/OpenWeatherMapServer.java [port]
 */
package owm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

public class OpenWeatherMapServer {

    private final List<String[]> cities = new ArrayList<>();
    private final HttpServer server;

    public OpenWeatherMapServer(int port, Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (!line.startsWith("#")) {
                cities.add(line.split("\t"));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/data/2.5/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        // The real API answers a request without a valid appid with 401, while this server ignores
        // appid and any other unknown parameter.
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String units = query.getOrDefault("units", "");
        int count = Integer.parseInt(query.getOrDefault("cnt", "10"));
        String[] city = cities.stream().filter(c -> c[0].equals(query.get("id"))).findFirst().orElse(null);
        String path = exchange.getRequestURI().getPath();
        String body = path.endsWith("/find") ? find(query, count)
                : city == null ? null
                : path.endsWith("/weather") ? weather(city, units)
                : path.endsWith("/forecast/daily") ? forecast(city, units, count) : null;
        byte[] bytes = (body == null ? "{\"cod\":\"404\",\"message\":\"city not found\"}" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** A °C value from the data file in the units asked for: metric °C, imperial °F, none Kelvin. */
    private static String temp(String celsius, String units) {
        double c = Double.parseDouble(celsius);
        double t = units.equals("metric") ? c : units.equals("imperial") ? c * 9 / 5 + 32 : c + 273.15;
        return String.format(Locale.ROOT, "%.2f", t);
    }

    private static String condition(String id, String main, String description) {
        return String.format("[{\"id\":%s,\"main\":\"%s\",\"description\":\"%s\",\"icon\":\"01d\"}]", id, main, description);
    }

    private static String weather(String[] c, String units) {
        String t = temp(c[8], units);
        // Sunrise, sunset, pressure, humidity, wind, clouds and the icon are fixed values here,
        // and temp_min and temp_max equal temp, whereas the real service reports measured values.
        return String.format("{\"id\":%s,\"name\":\"%s\",\"sys\":{\"country\":\"%s\",\"sunrise\":0,\"sunset\":0},"
                + "\"coord\":{\"lat\":%s,\"lon\":%s},\"weather\":%s,\"main\":{\"temp\":%s,\"temp_min\":%s,\"temp_max\":%s,"
                + "\"pressure\":1013,\"humidity\":70},\"wind\":{\"speed\":3.5,\"deg\":200},\"clouds\":{\"all\":40}}",
                c[0], c[1], c[2], c[3], c[4], condition(c[5], c[6], c[7]), t, t, t);
    }

    private static String forecast(String[] c, String units, int count) {
        StringJoiner list = new StringJoiner(",");
        String[] days = c[9].split(" ");
        long dt = System.currentTimeMillis() / 1000;
        for (int i = 0; i < Math.min(count, days.length); i++) {
            String[] d = days[i].split("/");
            String min = temp(d[2], units);
            String max = temp(d[3], units);
            // Each day's day, eve and max share one value, and night, morn and min share another,
            // unlike the real forecast's separate readings.
            list.add(String.format("{\"dt\":%d,\"clouds\":40,\"pressure\":1013,\"humidity\":70,\"weather\":%s,"
                    + "\"temp\":{\"day\":%s,\"min\":%s,\"max\":%s,\"night\":%s,\"eve\":%s,\"morn\":%s}}",
                    dt + i * 86400L, condition(d[0], d[1], d[1].toLowerCase(Locale.ROOT)), max, min, max, min, max, min));
        }
        return String.format("{\"city\":{\"id\":%s,\"name\":\"%s\",\"coord\":{\"lat\":%s,\"lon\":%s},\"country\":\"%s\","
                + "\"population\":0},\"list\":[%s]}", c[0], c[1], c[3], c[4], c[2], list);
    }

    /** By name (type=like&q=..) or the nearest to a point (lat=..&lon=..), at most cnt cities. */
    private String find(Map<String, String> query, int count) {
        List<String[]> found = new ArrayList<>();
        if (query.containsKey("q")) {
            for (String[] c : cities) {
                if (c[1].toLowerCase(Locale.ROOT).contains(query.get("q").toLowerCase(Locale.ROOT))) {
                    found.add(c);
                }
            }
        } else {
            double lat = Double.parseDouble(query.get("lat"));
            double lon = Double.parseDouble(query.get("lon"));
            found.addAll(cities);
            found.sort(Comparator.comparingDouble(c -> Math.hypot(Double.parseDouble(c[3]) - lat, Double.parseDouble(c[4]) - lon)));
        }
        StringJoiner list = new StringJoiner(",");
        for (String[] c : found.subList(0, Math.min(count, found.size()))) {
            list.add(String.format("{\"id\":%s,\"name\":\"%s\",\"sys\":{\"country\":\"%s\"}}", c[0], c[1], c[2]));
        }
        return "{\"cod\":\"200\",\"count\":" + found.size() + ",\"list\":[" + list + "]}";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        new OpenWeatherMapServer(port, Paths.get("stubs", "owm", "cities.tsv"));
        System.out.println("OpenWeatherMap stand-in on 127.0.0.1:" + port);
    }
}
