// Stand-in for the music search web API (it can't be reached from here). It listens on this
// machine and answers track and artist searches from the small catalogue beside it, matching
// names case-insensitively, in the JSON shape of the real API, and serves the cover images of the
// catalogue from images/. No match gives an empty list of items.
package search;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchApiServer implements Closeable {
    private static final Path HOME = Paths.get("stubs", "servers", "search");
    private static final Pattern QUERY =
            Pattern.compile("query=artist:(.*?)(?: track:(.*?))?&type=(track|artist)(?:&.*)?");

    private final HttpServer mServer;
    private final JSONArray mArtists;
    private final String mImageBase;

    public SearchApiServer(int port) throws IOException, JSONException {
        mArtists = new JSONObject(new String(Files.readAllBytes(HOME.resolve("catalogue.json")),
                StandardCharsets.UTF_8)).getJSONArray("artists");
        mImageBase = "http://localhost:" + port + "/images/";
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/v1/search", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8");
                    Matcher m = QUERY.matcher(query);
                    send(exchange, 200, "application/json", m.matches()
                            ? search(m.group(1), m.group(2), m.group(3).equals("track")).getBytes(StandardCharsets.UTF_8)
                            : new byte[0]);
                } catch (JSONException e) {
                    send(exchange, 500, "text/plain", new byte[0]);
                }
            }
        });
        mServer.createContext("/images/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Path image = HOME.resolve("images").resolve(
                        Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
                if (Files.exists(image)) {
                    send(exchange, 200, "image/png", Files.readAllBytes(image));
                } else {
                    send(exchange, 404, "text/plain", new byte[0]);
                }
            }
        });
        mServer.start();
    }

    private String search(String artistName, String trackName, boolean forTrack) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < mArtists.length(); i++) {
            JSONObject artist = mArtists.getJSONObject(i);
            if (!artist.getString("name").equalsIgnoreCase(artistName.trim())) {
                continue;
            }
            if (!forTrack) {
                items.put(new JSONObject().put("name", artist.getString("name"))
                        .put("images", images(artist.getString("image"))));
            } else {
                JSONArray tracks = artist.getJSONArray("tracks");
                for (int j = 0; j < tracks.length(); j++) {
                    JSONObject track = tracks.getJSONObject(j);
                    // Only an exact, case-insensitive track name is matched here, while a real
                    // music search also returns partial matches.
                    if (trackName != null && track.getString("name").equalsIgnoreCase(trackName.trim())) {
                        items.put(new JSONObject().put("name", track.getString("name"))
                                .put("album", new JSONObject().put("images", images(track.getString("image")))));
                    }
                }
            }
        }
        return new JSONObject().put(forTrack ? "tracks" : "artists",
                new JSONObject().put("items", items)).toString();
    }

    private JSONArray images(String file) throws JSONException {
        return new JSONArray().put(new JSONObject().put("url", mImageBase + file));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
