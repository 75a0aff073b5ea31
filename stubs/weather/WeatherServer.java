/*
 * Stand-in for the web services MoxiWorld talks to, which cannot be had here: the weather service
 * (forecasts, location and time-zone lookups, webcams near a point and their pictures) and the
 * city keyword search. It answers from places.txt beside it. The app's URLs stay as written: the
 * JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT) sends them here, and
 * requests arrive with their absolute URI.
 *
 * Run: java stubs/weather/WeatherServer.java PORT [DATA_FILE]   (from the project folder)
 */
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class WeatherServer {
    static final int PAGE_SIZE = 100;
    static final double WEBCAM_RADIUS_KM = 50;

    static class Place {
        String name, state, zip, timeZone, weather, icon;
        double latitude, longitude;
        int temperature;
        List<String[]> days = new ArrayList<>(); // high, low, conditions, icon
    }

    static class Cam {
        String name, file;
        double latitude, longitude;
    }

    private final List<Place> places = new ArrayList<>();
    private final List<Cam> cams = new ArrayList<>();
    private final File camDir;
    private final HttpServer server;

    public WeatherServer(int port, File dataFile) throws IOException {
        camDir = new File(dataFile.getParentFile(), "cams");
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("place")) {
                Place p = new Place();
                p.name = f[1];
                p.state = f[2];
                p.zip = f[3];
                p.timeZone = f[4];
                p.latitude = Double.parseDouble(f[5]);
                p.longitude = Double.parseDouble(f[6]);
                p.temperature = Integer.parseInt(f[7]);
                p.weather = f[8];
                p.icon = f[9];
                for (String day : f[10].split(";")) {
                    p.days.add(day.split("/"));
                }
                places.add(p);
            } else if (f[0].equals("cam")) {
                Cam c = new Cam();
                c.name = f[1];
                c.latitude = Double.parseDouble(f[2]);
                c.longitude = Double.parseDouble(f[3]);
                c.file = f[4];
                cams.add(c);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 1 ? args[1] : "stubs/weather/places.txt");
        WeatherServer s = new WeatherServer(Integer.parseInt(args[0]), data);
        System.out.println("Weather service stand-in on 127.0.0.1:" + s.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> query = parseQuery(uri.getRawQuery());
        String path = uri.getPath();
        try {
            if (path.startsWith("/webcams/")) {
                File picture = new File(camDir, path.substring("/webcams/".length()));
                if (!picture.isFile()) {
                    reply(exchange, 404, "text/plain", "no such picture".getBytes());
                    return;
                }
                reply(exchange, 200, "image/png", Files.readAllBytes(picture.toPath()));
                return;
            }
            String key = path.endsWith("/citysearch/") ? "place" : "query";
            String value = query.get(key);
            if (value == null || value.trim().isEmpty()) {
                reply(exchange, 400, "text/plain", ("missing " + key).getBytes());
                return;
            }
            String xml;
            if (path.endsWith("/citysearch/")) {
                xml = citySearch(value.trim(), Integer.parseInt(query.getOrDefault("page", "1")));
            } else if (path.endsWith("/getForecast")) {
                xml = forecast(value.trim(), exchange);
            } else if (path.endsWith("/getWebcams")) {
                xml = webcams(value.trim(), exchange);
            } else {
                reply(exchange, 404, "text/plain", "unknown service".getBytes());
                return;
            }
            reply(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            reply(exchange, 400, "text/plain", String.valueOf(e).getBytes());
        }
    }

    /** The places whose name holds the keyword, PAGE_SIZE a page; count is this page's size. */
    private String citySearch(String keyword, int page) {
        List<Place> found = new ArrayList<>();
        for (Place p : places) {
            if (p.name.toLowerCase().contains(keyword.toLowerCase())) {
                found.add(p);
            }
        }
        int from = Math.min(found.size(), (page - 1) * PAGE_SIZE);
        List<Place> onPage = found.subList(from, Math.min(found.size(), from + PAGE_SIZE));
        StringBuilder sb = new StringBuilder("<results>\n<count>" + onPage.size() + "</count>\n");
        for (Place p : onPage) {
            sb.append("<city><local_name>").append(esc(p.name)).append("</local_name><local_state>")
                    .append(esc(p.state)).append("</local_state><name>").append(esc(p.name))
                    .append("</name><state>").append(esc(p.state)).append("</state></city>\n");
        }
        return sb.append("</results>\n").toString();
    }

    /** A zip code, "Name, State" or a name: one place, a link for each of several, or none. */
    private String forecast(String q, HttpExchange exchange) {
        List<Place> found = new ArrayList<>();
        int comma = q.indexOf(',');
        for (Place p : places) {
            boolean match;
            if (q.matches("\\d{5}")) {
                match = q.equals(p.zip);
            } else if (comma >= 0) {
                match = p.name.equalsIgnoreCase(q.substring(0, comma).trim())
                        && p.state.equalsIgnoreCase(q.substring(comma + 1).trim());
            } else {
                match = p.name.equalsIgnoreCase(q);
            }
            if (match) {
                found.add(p);
            }
        }
        if (found.size() > 1) {
            StringBuilder sb = new StringBuilder("<response>\n");
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + exchange.getRequestURI().getRawPath() + "?" + withoutQuery(exchange.getRequestURI().getRawQuery());
            for (Place p : found) {
                sb.append("<link>").append(esc(base + "query=" + encode(p.name + ", " + p.state))).append("</link>\n");
            }
            return sb.append("</response>\n").toString();
        }
        if (found.isEmpty()) {
            return "<response>\n</response>\n";
        }
        Place p = found.get(0);
        ZoneId zone = ZoneId.of(p.timeZone);
        // The observation time is always the moment of the request here, since the file's readings
        // never change, unlike a live weather service, which reports when its reading was taken.
        long now = System.currentTimeMillis() / 1000;
        StringBuilder sb = new StringBuilder("<response>\n<current_observation>\n");
        sb.append("<full>").append(esc(p.name + ", " + p.state)).append("</full>\n");
        sb.append("<city>").append(esc(p.name)).append("</city>\n");
        sb.append("<latitude>").append(p.latitude).append("</latitude>\n");
        sb.append("<longitude>").append(p.longitude).append("</longitude>\n");
        sb.append("<observation_epoch>").append(now).append("</observation_epoch>\n");
        sb.append("<weather>").append(esc(p.weather)).append("</weather>\n");
        sb.append("<temp_c>").append(p.temperature).append("</temp_c>\n");
        sb.append("<icon>").append(p.icon).append("</icon>\n");
        sb.append("</current_observation>\n<forecast>\n");
        sb.append("<tz_long>").append(p.timeZone).append("</tz_long>\n");
        sb.append("<isdst>").append(TimeZone.getTimeZone(zone).inDaylightTime(new Date()) ? 1 : 0).append("</isdst>\n");
        sb.append("<simpleforecast>\n");
        // Forecast dates always start at today in the place's zone, one day per file entry and
        // each stamped at local noon, so the same file keeps giving current dates rather than the
        // forecast days a live service would send.
        LocalDate today = LocalDate.now(zone);
        for (int i = 0; i < p.days.size(); i++) {
            String[] d = p.days.get(i);
            long epoch = today.plusDays(i).atTime(12, 0).atZone(zone).toEpochSecond();
            sb.append("<forecastday><epoch>").append(epoch).append("</epoch>");
            sb.append("<day><celsius>").append(d[0]).append("</celsius><conditions>").append(esc(d[2]))
                    .append("</conditions><icon>").append(d[3]).append("</icon></day>");
            sb.append("<night><celsius>").append(d[1]).append("</celsius><conditions>").append(esc(d[2]))
                    .append("</conditions><icon>").append(d[3]).append("</icon></night></forecastday>\n");
        }
        return sb.append("</simpleforecast>\n</forecast>\n</response>\n").toString();
    }

    /** The cams within WEBCAM_RADIUS_KM of "latitude,longitude". */
    private String webcams(String q, HttpExchange exchange) {
        String[] ll = q.split(",");
        double lat = Double.parseDouble(ll[0].trim());
        double lon = Double.parseDouble(ll[1].trim());
        SimpleDateFormat updated = new SimpleDateFormat("yyyy-MM-dd HH:mm 'UTC'");
        updated.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder sb = new StringBuilder("<webcams>\n");
        for (Cam c : cams) {
            if (distanceKm(lat, lon, c.latitude, c.longitude) <= WEBCAM_RADIUS_KM) {
                File picture = new File(camDir, c.file);
                sb.append("<webcam><name>").append(esc(c.name)).append("</name><updated>")
                        .append(picture.isFile() ? updated.format(new Date(picture.lastModified())) : "unknown")
                        .append("</updated><image>http://").append(exchange.getRequestHeaders().getFirst("Host"))
                        .append("/webcams/").append(c.file).append("</image></webcam>\n");
            }
        }
        return sb.append("</webcams>\n").toString();
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    /** The raw query without its query= parameter, ending in '&' when anything is left. */
    private static String withoutQuery(String raw) {
        StringBuilder sb = new StringBuilder();
        for (String pair : raw.split("&")) {
            if (!pair.startsWith("query=")) {
                sb.append(pair).append('&');
            }
        }
        return sb.toString();
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
