/*
 * Stand-in for an IPTV provider, which can't be had here; it is not part of the app. It serves
 * player_api.php (the actions XtreamApi sends), get.php (an m3u_plus playlist), update.json with
 * the APK it names, and channel logos, all computed from catalogue.txt and the request.
 * Run: java stubs/Provider.java PORT (from the project folder; it listens on 127.0.0.1).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class Provider {
    private final List<String[]> rows = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of("stubs/catalogue.txt"));
        System.out.println("Provider stand-in on http://127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port, Path catalogue) throws IOException {
        Provider provider = new Provider();
        for (String line : Files.readAllLines(catalogue)) if (!line.isBlank() && !line.startsWith("#")) provider.rows.add(line.split("\\|", -1));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", provider::handle);
        server.start();
        return server;
    }

    private List<String[]> rows(String kind) {
        List<String[]> out = new ArrayList<>();
        for (String[] row : rows) if (row[0].equals(kind)) out.add(row);
        return out;
    }

    private String[] row(String kind, int field, String value) {
        for (String[] row : rows(kind)) if (row[field].equals(value)) return row;
        return null;
    }

    private static String json(String value) { return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery(), path = exchange.getRequestURI().getPath();
        if (raw != null) for (String pair : raw.split("&")) { String[] kv = pair.split("=", 2); query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : ""); }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host"), user = query.getOrDefault("username", ""), pass = query.getOrDefault("password", "");
        boolean auth = rows("account").stream().anyMatch(r -> r[1].equals(user) && r[2].equals(pass));
        String[] release = rows("release").get(0);
        String apk = "dorlelio-tv-" + release[2] + ".apk";
        byte[] body = null;
        if (path.equals("/player_api.php")) body = (auth ? api(query, base, user) : "{\"user_info\":{\"auth\":0}}").getBytes(StandardCharsets.UTF_8);
        else if (path.equals("/get.php") && auth) body = playlist(base, user, pass).getBytes(StandardCharsets.UTF_8);
        else if (path.equals("/update.json")) body = ("{\"versionCode\":" + release[1] + ",\"versionName\":" + json(release[2]) + ",\"apk\":" + json(apk) + "}").getBytes(StandardCharsets.UTF_8);
        else if (path.equals("/" + apk)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) { zip.putNextEntry(new ZipEntry("release.txt")); zip.write(String.join("|", release).getBytes(StandardCharsets.UTF_8)); }
            body = out.toByteArray();
        } else if (path.matches("/logo/\\d+\\.png")) {
            BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
            int colour = Color.HSBtoRGB(Integer.parseInt(path.replaceAll("\\D", "")) % 12 / 12f, 0.6f, 0.8f);
            for (int x = 0; x < 160; x++) for (int y = 0; y < 90; y++) image.setRGB(x, y, colour);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            body = out.toByteArray();
        }
        int code = body != null ? 200 : path.equals("/get.php") ? 401 : 404;
        if (body == null) body = new byte[0];
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String api(Map<String, String> query, String base, String user) {
        String action = query.getOrDefault("action", "");
        switch (action) {
            case "": return "{\"user_info\":{\"username\":" + json(user) + ",\"auth\":1,\"status\":\"Active\"},\"server_info\":{\"url\":" + json(base) + "}}";
            case "get_live_categories": return categories("live");
            case "get_vod_categories": return categories("movie");
            case "get_series_categories": return categories("series");
            case "get_live_streams": return streams("live", query, r -> "\"stream_id\":" + r[2] + ",\"name\":" + json(r[3]) + ",\"stream_icon\":\"/logo/" + r[2] + ".png\"");
            case "get_vod_streams": return streams("movie", query, r -> "\"stream_id\":" + r[2] + ",\"name\":" + json(r[3]) + ",\"container_extension\":" + json(r[4]) + ",\"rating\":" + json(r[5]) + ",\"stream_icon\":\"/logo/" + r[2] + ".png\"");
            case "get_series": return streams("series", query, r -> "\"series_id\":" + r[2] + ",\"name\":" + json(r[3]) + ",\"cover\":" + json(base + "/logo/" + r[2] + ".png"));
            case "get_vod_info": {
                String[] movie = row("movie", 2, query.getOrDefault("vod_id", ""));
                return movie == null ? "{\"info\":[]}" : "{\"info\":{\"name\":" + json(movie[3]) + ",\"plot\":" + json(movie[6]) + "},\"movie_data\":{\"stream_id\":" + movie[2] + ",\"container_extension\":" + json(movie[4]) + "}}";
            }
            case "get_series_info": {
                Map<String, StringJoiner> seasons = new LinkedHashMap<>();
                for (String[] e : rows("episode")) if (e[1].equals(query.get("series_id")))
                    seasons.computeIfAbsent(e[2], s -> new StringJoiner(",", "[", "]")).add("{\"id\":" + json(e[3]) + ",\"title\":" + json(e[4]) + ",\"container_extension\":" + json(e[5]) + ",\"season\":" + e[2] + "}");
                StringJoiner episodes = new StringJoiner(",", "{", "}");
                seasons.forEach((season, list) -> episodes.add(json(season) + ":" + list));
                return "{\"episodes\":" + episodes + "}";
            }
            case "get_short_epg": {
                String[] channel = row("live", 2, query.getOrDefault("stream_id", ""));
                if (channel == null || channel[4].isEmpty()) return "{\"epg_listings\":[]}";
                LocalDateTime start = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS);
                DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                Base64.Encoder b64 = Base64.getEncoder();
                return "{\"epg_listings\":[{\"title\":" + json(b64.encodeToString(channel[4].getBytes(StandardCharsets.UTF_8))) + ",\"description\":" + json(b64.encodeToString(channel[5].getBytes(StandardCharsets.UTF_8)))
                        + ",\"start\":" + json(start.format(format)) + ",\"end\":" + json(start.plusHours(1).format(format)) + "}]}";
            }
            default: return "[]";
        }
    }

    private String categories(String type) {
        StringJoiner out = new StringJoiner(",", "[", "]");
        for (String[] c : rows("category")) if (c[1].equals(type)) out.add("{\"category_id\":" + json(c[2]) + ",\"category_name\":" + json(c[3]) + ",\"parent_id\":0}");
        return out.toString();
    }

    /** Without a category_id every stream of the kind is listed, as providers do. */
    private String streams(String kind, Map<String, String> query, Function<String[], String> fields) {
        StringJoiner out = new StringJoiner(",", "[", "]");
        String category = query.get("category_id");
        for (String[] r : rows(kind)) if (category == null || r[1].equals(category)) out.add("{" + fields.apply(r) + ",\"category_id\":" + json(r[1]) + "}");
        return out.toString();
    }

    private String group(String type, String id) { String[] c = rows("category").stream().filter(r -> r[1].equals(type) && r[2].equals(id)).findFirst().orElse(null); return c == null ? "" : c[3]; }

    private String playlist(String base, String user, String pass) {
        StringBuilder out = new StringBuilder("#EXTM3U\n");
        String prefix = base + "/%s/" + user + "/" + pass + "/%s.%s\n";
        for (String[] r : rows("live")) out.append(entry(base, r[2], r[3], group("live", r[1]))).append(String.format(prefix, "live", r[2], "ts"));
        for (String[] r : rows("movie")) out.append(entry(base, r[2], r[3], group("movie", r[1]))).append(String.format(prefix, "movie", r[2], r[4]));
        for (String[] e : rows("episode")) {
            String[] series = row("series", 2, e[1]);
            out.append(entry(base, e[1], series[3] + " S" + e[2] + " " + e[4], group("series", series[1]))).append(String.format(prefix, "series", e[3], e[5]));
        }
        return out.toString();
    }

    private static String entry(String base, String id, String name, String group) {
        return "#EXTINF:-1 tvg-id=\"" + id + "\" tvg-name=\"" + name + "\" tvg-logo=\"" + base + "/logo/" + id + ".png\" group-title=\"" + group + "\"," + name + "\n";
    }
}
