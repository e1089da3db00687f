/*
 * Stand-in for OpenWeatherMap's 2.5 forecast API, as used by the app's WeatherFacade.
 * Serves 3-hour (/data/2.5/forecast) and daily (/data/2.5/forecast/daily) forecasts for the
 * place in a CSV data file nearest to the requested lat/lon; see stubs/forecast.csv for the
 * format. Slot times count from the current 3-hour slot, so the forecast is always current.
 *
 * Start (JDK 17+):  java stubs/OpenWeatherMapStub.java <port> <data file>
 *   e.g.            java stubs/OpenWeatherMapStub.java 8089 stubs/forecast.csv
 * then use http://localhost:8089/data/2.5/ as the API base URL. Stop it by killing the process.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

public class OpenWeatherMapStub {

    record Slot(double lat, double lon, long hours, double tempC, double rain, int id, String icon) {}

    private static Path dataFile;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/OpenWeatherMapStub.java <port> <data file>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        dataFile = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", OpenWeatherMapStub::handle);
        server.start();
        System.out.println("OpenWeatherMap stand-in on port " + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        try {
            // The appid key is never read, so a request without one still gets data in this stub,
            // where OpenWeatherMap answers 401.
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            // Any units value other than metric gives Kelvin here, so imperial yields Kelvin in
            // this stub, unlike OpenWeatherMap, which gives Fahrenheit.
            boolean metric = "metric".equals(query.get("units"));
            if (path.equals("/data/2.5/forecast")) {
                body = forecast(nearest(query), metric);
            } else if (path.equals("/data/2.5/forecast/daily")) {
                String cnt = query.get("cnt");
                body = daily(nearest(query), metric, cnt == null ? Integer.MAX_VALUE : Integer.parseInt(cnt));
            } else {
                status = 404;
                body = error(404, "Unknown path");
            }
        } catch (RuntimeException e) {
            status = 400;
            body = error(400, "Wrong request: " + e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String forecast(List<Slot> slots, boolean metric) {
        long base = currentSlotStart();
        // The reply carries only the list array, without the cod, cnt and city fields that
        // OpenWeatherMap's forecast reply includes.
        StringJoiner list = new StringJoiner(",", "{\"list\":[", "]}");
        for (Slot s : slots) {
            String t = num(temp(s, metric));
            list.add("{\"dt\":" + (base + s.hours() * 3600) + ",\"main\":{\"temp\":" + t + ",\"temp_min\":" + t
                + ",\"temp_max\":" + t + "}," + weather(s)
                + (s.rain() > 0 ? ",\"rain\":{\"3h\":" + num(s.rain()) + "}" : "") + "}");
        }
        return list.toString();
    }

    private static String daily(List<Slot> slots, boolean metric, int cnt) {
        long base = currentSlotStart();
        Map<Long, List<Slot>> days = new LinkedHashMap<>(); // slots are sorted by time, so days come in order
        for (Slot s : slots) {
            days.computeIfAbsent(Math.floorDiv(base + s.hours() * 3600, 86400L), k -> new ArrayList<>()).add(s);
        }
        StringJoiner list = new StringJoiner(",", "{\"list\":[", "]}");
        for (List<Slot> day : days.values().stream().limit(cnt).toList()) {
            double sum = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE, rain = 0;
            Slot wettest = day.get(0);
            for (Slot s : day) {
                double t = temp(s, metric);
                sum += t;
                min = Math.min(min, t);
                max = Math.max(max, t);
                rain += s.rain();
                wettest = s.rain() > wettest.rain() ? s : wettest;
            }
            list.add("{\"dt\":" + (base + day.get(0).hours() * 3600) + ",\"temp\":{\"day\":" + num(sum / day.size())
                + ",\"min\":" + num(min) + ",\"max\":" + num(max) + "}" + (rain > 0 ? ",\"rain\":" + num(rain) : "")
                + "," + weather(wettest) + "}");
        }
        return list.toString();
    }

    /** All slots of the place nearest to the query's lat/lon (plain squared distance), ordered by time. */
    private static List<Slot> nearest(Map<String, String> query) throws IOException {
        if (!query.containsKey("lat") || !query.containsKey("lon")) {
            throw new IllegalArgumentException("lat and lon are required");
        }
        double lat = Double.parseDouble(query.get("lat")), lon = Double.parseDouble(query.get("lon"));
        List<Slot> best = List.of();
        double bestDistance = Double.MAX_VALUE;
        for (List<Slot> place : readPlaces().values()) {
            Slot s = place.get(0);
            double d = (s.lat() - lat) * (s.lat() - lat) + (s.lon() - lon) * (s.lon() - lon);
            if (d < bestDistance) {
                bestDistance = d;
                best = place;
            }
        }
        return best;
    }

    /** Rows of the data file grouped by place (lat,lon) in file order, each place's slots sorted by hours. */
    private static Map<String, List<Slot>> readPlaces() throws IOException {
        Map<String, List<Slot>> places = new LinkedHashMap<>();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s*,\\s*");
            if (f[0].isEmpty() || f[0].startsWith("#")) {
                continue;
            }
            Slot s = new Slot(Double.parseDouble(f[0]), Double.parseDouble(f[1]), Long.parseLong(f[2]),
                Double.parseDouble(f[3]), Double.parseDouble(f[4]), Integer.parseInt(f[5]), f[6]);
            places.computeIfAbsent(s.lat() + "," + s.lon(), k -> new ArrayList<>()).add(s);
        }
        places.values().forEach(slots -> slots.sort(Comparator.comparingLong(Slot::hours)));
        return places;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static long currentSlotStart() {
        return Math.floorDiv(System.currentTimeMillis() / 1000, 10800L) * 10800L;
    }

    private static double temp(Slot s, boolean metric) {
        return metric ? s.tempC() : s.tempC() + 273.15;
    }

    private static String weather(Slot s) {
        return "\"weather\":[{\"id\":" + s.id() + ",\"icon\":" + string(s.icon()) + "}]";
    }

    private static String error(int cod, String message) {
        return "{\"cod\":\"" + cod + "\",\"message\":" + string(message) + "}";
    }

    /** Up to 3 decimals, no trailing zeros, never an exponent or a decimal comma (locale-independent). */
    private static String num(double v) {
        return BigDecimal.valueOf(v).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static String string(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
