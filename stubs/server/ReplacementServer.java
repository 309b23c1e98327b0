// Stand-in for the app's servers, which can't be reached here: the forecast server (run list and
// forecast), the time-zone service and the app's own place service, on one local port. Each answer
// is computed from the request (position, time, query); places come from places.csv beside this file.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ReplacementServer {

    static final long HOUR = 3600L;
    static final String[][] SERIES = {
            {"TMP", "2m"}, {"TMAX", "2m"}, {"TMIN", "2m"}, {"APTMP", "2m"}, {"DPT", "2m"}, {"RH", "2m"},
            {"UGRD", "10m"}, {"VGRD", "10m"}, {"GUST", "s"}, {"PRATE", "s"}, {"CPRAT", "s"},
            {"CICEP", "s"}, {"CFRZR", "s"}, {"CPOFP", "s"}, {"TCDC", "ea"}, {"4LFTX", "s"},
            {"PRES", "s"}, {"PRMSL", "msl"}, {"VIS", "s"}, {"DUVB", "s"}};

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        List<String[]> places = loadPlaces();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, places);
            } catch (RuntimeException e) {
                send(exchange, 500, "error");
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Replacement server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    static void handle(HttpExchange exchange, List<String[]> places) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = readBody(exchange.getRequestBody());
        long now = System.currentTimeMillis() / 1000;
        if (path.endsWith("/gfs3h.pl")) {
            long run = latestRun(now);
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                list.append(runName(run - i * 6 * HOUR)).append('\n');
            }
            send(exchange, 200, list.toString());
        } else if (path.endsWith("/getgrib.pl")) {
            String runText = path.substring(1, path.indexOf('/', 1));
            Map<String, String> form = parseForm(body);
            if (!runText.matches("[0-9]{10}") || !form.containsKey("lat") || !form.containsKey("lon")) {
                send(exchange, 400, "bad request");
                return;
            }
            send(exchange, 200, forecast(parseRun(runText), form.get("lat"), form.get("lon"),
                    form.containsKey("plus"), form.containsKey("long"), now));
        } else if (path.endsWith("/timezone/json")) {
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            String[] location = query.getOrDefault("location", "").split(",");
            if (location.length != 2) {
                send(exchange, 200, "{\"status\":\"INVALID_REQUEST\"}");
                return;
            }
            send(exchange, 200, timeZone(Double.parseDouble(location[1])));
        } else if (path.endsWith("/asearch.pl")) {
            send(exchange, 200, "{\"available\":1}");
        } else if (path.endsWith("/search.pl")) {
            String query = URLDecoder.decode(parseForm(body).getOrDefault("q", ""), StandardCharsets.UTF_8);
            send(exchange, 200, search(places, query.trim().toLowerCase(Locale.ROOT)));
        } else if (path.endsWith("/rsearch.pl")) {
            Map<String, String> form = parseForm(body);
            send(exchange, 200, reverse(places, Double.parseDouble(form.get("lat")),
                    Double.parseDouble(form.get("lon"))));
        } else {
            send(exchange, 404, "not found");
        }
    }

    // ---- forecast ------------------------------------------------------------------------------

    /** The newest 6-hourly run that is already out (runs are published 3.5 h after their hour). */
    static long latestRun(long now) {
        long published = now - 12600;
        return published - Math.floorMod(published, 6 * HOUR);
    }

    static String forecast(long run, String latKey, String lonKey, boolean hourly, boolean longRange, long now) {
        double lat = Double.parseDouble(latKey);
        double lon = Double.parseDouble(lonKey);
        if (lon > 180) {
            lon -= 360;
        }
        long start = Math.max(run, now - Math.floorMod(now, 3 * HOUR) - 3 * HOUR);
        long end = run + (longRange ? 240 : 120) * HOUR;
        StringBuilder json = new StringBuilder("{\"prs\":[{\"pr\":\"").append(format(run))
                .append("\",\"lo\":\"").append(lonKey).append("\",\"la\":\"").append(latKey)
                .append("\",\"ts\":[");
        boolean first = true;
        for (long t = start; t <= end; t += (hourly && t < run + 120 * HOUR) ? HOUR : 3 * HOUR) {
            double[] v = weather(lat, lon, t, t - run);
            json.append(first ? "" : ",").append("{\"t\":\"").append(format(t)).append("\",\"ds\":[");
            for (int i = 0; i < SERIES.length; i++) {
                json.append(i == 0 ? "" : ",").append("{\"p\":\"").append(SERIES[i][0])
                        .append("\",\"l\":\"").append(SERIES[i][1]).append("\",\"v\":\"")
                        .append(String.format(Locale.US, "%.6g", v[i])).append("\"}");
            }
            json.append("]}");
            first = false;
        }
        return json.append("]}]}").toString();
    }

    /** The 20 values at one place and time, in SI units, in the order of SERIES. */
    static double[] weather(double lat, double lon, long t, long lead) {
        double day = t / 86400.0;
        double season = Math.cos(2 * Math.PI * (day % 365.2422 - 172) / 365.2422) * Math.signum(lat);
        double solarHour = ((t % 86400) / 3600.0 + lon / 15 + 48) % 24;
        double elevation = sunElevation(lat, day, solarHour);
        // a weather system passing every ~4 days, its phase set by the place; later leads drift more
        double wave = Math.sin(2 * Math.PI * (day / 4.1 + lon / 97 + lat / 53) + lead / 864000.0);
        double wave2 = Math.sin(2 * Math.PI * (day / 1.7 + lat / 31));
        double tmp = 300 - 0.45 * Math.abs(lat) + 0.22 * Math.abs(lat) * season
                + 5 * Math.cos(2 * Math.PI * (solarHour - 15) / 24) - 3 * wave;
        double rh = Math.max(15, Math.min(100, 65 + 20 * wave - 15 * Math.cos(2 * Math.PI * (solarHour - 15) / 24)));
        double dpt = dewPoint(tmp, rh);
        double u = 6 * Math.sin(Math.toRadians(lat) * 2) + 4 * wave2;
        double v = 5 * wave;
        double speed = Math.hypot(u, v);
        double rain = Math.max(0, wave - 0.45) * 1.2e-3 * (0.5 + 0.5 * Math.abs(wave2));
        double convective = tmp > 285 ? rain * 0.4 : 0;
        double frozen = Math.max(0, Math.min(100, (275.5 - tmp) * 25));
        boolean wet = rain > 1.389e-5;
        double cloud = Math.max(0, Math.min(100, 50 + 60 * wave));
        double prmsl = 101325 - 1800 * wave + 300 * wave2;
        double uv = Math.max(0, 11 * Math.sin(Math.toRadians(elevation)) * (1 - 0.006 * cloud));
        return new double[]{
                tmp, tmp + 1.5, tmp - 1.5, tmp - (tmp < 283 ? 0.6 * speed : -0.04 * (rh - 40)), dpt, rh,
                u, v, speed * 1.5 + 1, rain, convective,
                wet && tmp > 271 && tmp < 273 ? 1 : 0, wet && tmp >= 273 && tmp < 274 ? 1 : 0, frozen, cloud,
                12 - (tmp - 273) / 2.5 - rh / 12,
                prmsl - 120, prmsl, rh > 97 ? 200 : 24000 - 150 * rh - (wet ? 5000 : 0), uv};
    }

    static double sunElevation(double lat, double day, double solarHour) {
        double declination = -23.44 * Math.cos(2 * Math.PI * (day % 365.2422 + 10) / 365.2422);
        double hourAngle = Math.toRadians(15 * (solarHour - 12));
        double phi = Math.toRadians(lat);
        double delta = Math.toRadians(declination);
        return Math.toDegrees(Math.asin(Math.sin(phi) * Math.sin(delta)
                + Math.cos(phi) * Math.cos(delta) * Math.cos(hourAngle)));
    }

    static double dewPoint(double tmpK, double rh) {
        double c = tmpK - 273.15;
        double g = Math.log(rh / 100) + 17.62 * c / (243.12 + c);
        return 243.12 * g / (17.62 - g) + 273.15;
    }

    static String format(long epochSeconds) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(epochSeconds * 1000));
    }

    static String runName(long epochSeconds) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHH", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(epochSeconds * 1000));
    }

    static long parseRun(String run) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHH", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(run).getTime() / 1000;
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(run);
        }
    }

    // ---- time zone -----------------------------------------------------------------------------

    /** The nautical time zone of the longitude (15 degrees an hour), with no daylight saving. */
    static String timeZone(double lon) {
        // Unlike the Google Time Zone API, which gives the zone in force at the location and its
        // daylight-saving offset at the requested timestamp, this stub uses only the longitude and
        // ignores latitude and timestamp. For example, longitude -74 gives round(-4.93) = -5, so
        // rawOffset -18000, timeZoneId Etc/GMT+5 and timeZoneName GMT-05:00.
        int hours = (int) Math.round(lon / 15);
        String id = hours == 0 ? "Etc/GMT" : "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours);
        return "{\"dstOffset\":0,\"rawOffset\":" + hours * 3600 + ",\"status\":\"OK\",\"timeZoneId\":\"" + id
                + "\",\"timeZoneName\":\"" + String.format(Locale.US, "GMT%+03d:00", hours) + "\"}";
    }

    // ---- places --------------------------------------------------------------------------------

    public static List<String[]> loadPlaces() throws IOException {
        List<String[]> places = new ArrayList<>();
        try (InputStream in = ReplacementServer.class.getResourceAsStream("places.csv");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    places.add(line.split(","));
                }
            }
        }
        return places;
    }

    static String search(List<String[]> places, String query) {
        StringBuilder json = new StringBuilder("{\"results\":[");
        int found = 0;
        for (String[] p : places) {
            if (!query.isEmpty() && p[0].toLowerCase(Locale.ROOT).startsWith(query) && found < 10) {
                json.append(found++ == 0 ? "" : ",").append("{\"name\":\"").append(ascii(p[0]))
                        .append("\",\"display_name\":\"").append(ascii(p[0] + ", " + p[1]))
                        .append("\",\"city\":\"").append(ascii(p[0])).append("\",\"lat\":\"").append(p[2])
                        .append("\",\"lon\":\"").append(p[3]).append("\"}");
            }
        }
        return json.append("]}").toString();
    }

    /** The nearest listed place within 50 km, or an empty city. */
    static String reverse(List<String[]> places, double lat, double lon) {
        String city = "";
        double best = 50;
        for (String[] p : places) {
            double km = distanceKm(lat, lon, Double.parseDouble(p[2]), Double.parseDouble(p[3]));
            if (km < best) {
                best = km;
                city = p[0];
            }
        }
        return "{\"result\":{\"city\":\"" + ascii(city) + "\"}}";
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    // ---- plumbing ------------------------------------------------------------------------------

    /** JSON-escapes the text as ASCII: the app decodes the answer in independent chunks. */
    static String ascii(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 32 || c > 126) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        if (text == null) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            form.put(key, eq < 0 ? "" : pair.substring(eq + 1));
        }
        return form;
    }

    static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    public static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
