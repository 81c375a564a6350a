/*
 * Stand-in for an IPTV provider, not part of the app: serves player_api.php, get.php (m3u_plus),
 * update.json with its APK, and logos, computed from catalogue.txt and the request.
 * Run from the project folder: java stubs/Provider.java PORT (listens on 127.0.0.1).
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
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class Provider {
    private final List<String[]> rows = new java.util.ArrayList<>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of("stubs/catalogue.txt"));
    }

    public static HttpServer start(int port, Path catalogue) throws IOException {
        Provider provider = new Provider();
        for (String line : Files.readAllLines(catalogue)) if (!line.isBlank() && !line.startsWith("#")) provider.rows.add(line.split("\\|", -1));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", provider::handle);
        server.start();
        return server;
    }

    private List<String[]> rows(String kind) { return rows.stream().filter(r -> r[0].equals(kind)).collect(Collectors.toList()); }

    private String[] row(String kind, int field, String value) { return rows(kind).stream().filter(r -> r[field].equals(value)).findFirst().orElse(null); }

    private static String json(String value) { return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery(), path = exchange.getRequestURI().getPath();
        if (raw != null) for (String pair : raw.split("&")) { String[] kv = pair.split("=", 2); query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : ""); }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host"), user = query.getOrDefault("username", ""), pass = query.getOrDefault("password", "");
        boolean auth = rows("account").stream().anyMatch(r -> r[1].equals(user) && r[2].equals(pass));
        String[] release = rows("release").get(0);
        String apk = "dorlelio-tv-" + release[2] + ".apk";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String text = path.equals("/player_api.php") ? (auth ? api(query, base, user) : "{\"user_info\":{\"auth\":0}}")
                : path.equals("/get.php") && auth ? playlist(base, user, pass)
                : path.equals("/update.json") ? "{\"versionCode\":" + release[1] + ",\"apk\":" + json(apk) + "}" : null;
        if (text != null) out.write(text.getBytes(StandardCharsets.UTF_8));
        else if (path.equals("/" + apk)) {
            try (ZipOutputStream zip = new ZipOutputStream(out)) { zip.putNextEntry(new ZipEntry("release.txt")); zip.write(String.join("|", release).getBytes(StandardCharsets.UTF_8)); }
        } else if (path.matches("/logo/\\d+\\.png")) {
            // A solid poster whose colour follows the id.
            BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
            int colour = Color.HSBtoRGB(Integer.parseInt(path.replaceAll("\\D", "")) % 12 / 12f, 0.6f, 0.8f);
            for (int x = 0; x < 160; x++) for (int y = 0; y < 90; y++) image.setRGB(x, y, colour);
            ImageIO.write(image, "png", out);
        }
        byte[] body = out.toByteArray();
        exchange.sendResponseHeaders(body.length > 0 ? 200 : path.equals("/get.php") ? 401 : 404, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String api(Map<String, String> query, String base, String user) {
        String action = query.getOrDefault("action", "");
        switch (action) {
            case "": return "{\"user_info\":{\"username\":" + json(user) + ",\"auth\":1}}";
            case "get_live_categories": case "get_vod_categories": case "get_series_categories":
                StringJoiner out = new StringJoiner(",", "[", "]");
                String type = action.contains("live") ? "live" : action.contains("vod") ? "movie" : "series";
                for (String[] c : rows("category")) if (c[1].equals(type)) out.add("{\"category_id\":" + json(c[2]) + ",\"category_name\":" + json(c[3]) + "}");
                return out.toString();
            case "get_live_streams": return streams("live", query, r -> "\"stream_id\":" + r[2] + ",\"name\":" + json(r[3]) + ",\"stream_icon\":\"/logo/" + r[2] + ".png\"");
            case "get_vod_streams": return streams("movie", query, r -> "\"stream_id\":" + r[2] + ",\"name\":" + json(r[3]) + ",\"container_extension\":" + json(r[4]) + ",\"rating\":" + json(r[5]) + ",\"stream_icon\":\"/logo/" + r[2] + ".png\"");
            case "get_series": return streams("series", query, r -> "\"series_id\":" + r[2] + ",\"name\":" + json(r[3]) + ",\"cover\":" + json(base + "/logo/" + r[2] + ".png"));
            case "get_vod_info": {
                String[] movie = row("movie", 2, query.getOrDefault("vod_id", ""));
                return movie == null ? "{\"info\":[]}" : "{\"info\":{\"plot\":" + json(movie[6]) + "}}";
            }
            case "get_series_info": {
                Map<String, StringJoiner> seasons = new LinkedHashMap<>();
                for (String[] e : rows("episode")) if (e[1].equals(query.get("series_id")))
                    seasons.computeIfAbsent(e[2], s -> new StringJoiner(",", "[", "]")).add("{\"id\":" + json(e[3]) + ",\"title\":" + json(e[4]) + ",\"container_extension\":" + json(e[5]) + "}");
                StringJoiner episodes = new StringJoiner(",", "{", "}");
                seasons.forEach((season, list) -> episodes.add(json(season) + ":" + list));
                return "{\"episodes\":" + episodes + "}";
            }
            case "get_short_epg": {
                String[] channel = row("live", 2, query.getOrDefault("stream_id", ""));
                if (channel == null || channel[4].isEmpty()) return "{\"epg_listings\":[]}";
                // The programme runs through the current hour; its texts are Base64, as providers send them.
                Base64.Encoder b64 = Base64.getEncoder();
                long now = System.currentTimeMillis();
                return "{\"epg_listings\":[{\"title\":\"" + b64.encodeToString(channel[4].getBytes(StandardCharsets.UTF_8)) + "\",\"description\":\"" + b64.encodeToString(channel[5].getBytes(StandardCharsets.UTF_8))
                        + String.format("\",\"start\":\"%tF %<tH:00:00\",\"end\":\"%tF %<tH:00:00\"}]}", now, now + 3_600_000);
            }
            default: return "[]";
        }
    }

    /** Without a category_id every stream of the kind is listed, as providers do. */
    private String streams(String kind, Map<String, String> query, Function<String[], String> fields) {
        StringJoiner out = new StringJoiner(",", "[", "]");
        String category = query.get("category_id");
        for (String[] r : rows(kind)) if (category == null || r[1].equals(category)) out.add("{" + fields.apply(r) + "}");
        return out.toString();
    }

    /** Category ids are unique across types in the catalogue. Series episodes are listed by name and season. */
    private String playlist(String base, String user, String pass) {
        StringBuilder out = new StringBuilder("#EXTM3U\n");
        String line = "#EXTINF:-1 tvg-id=\"%s\" tvg-name=\"%s\" tvg-logo=\"" + base + "/logo/%1$s.png\" group-title=\"%s\",%2$s\n" + base + "/%s/" + user + "/" + pass + "/%s.%s\n";
        for (String[] r : rows("live")) out.append(String.format(line, r[2], r[3], row("category", 2, r[1])[3], "live", r[2], "ts"));
        for (String[] r : rows("movie")) out.append(String.format(line, r[2], r[3], row("category", 2, r[1])[3], "movie", r[2], r[4]));
        for (String[] e : rows("episode")) {
            String[] series = row("series", 2, e[1]);
            out.append(String.format(line, e[1], series[3] + " S" + e[2] + " " + e[4], row("category", 2, series[1])[3], "series", e[3], e[5]));
        }
        return out.toString();
    }
}
