// Stand-in for the Engage server: an in-memory HTTP server on a loopback port.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

public class EngageServer {
    private final String apiKey;
    private HttpServer http;
    private final List<Object[]> recorded = new ArrayList<>();
    private final List<Object[]> failures = new ArrayList<>();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, JSONObject> registrations = new HashMap<>();
    private final Map<String, String> userStates = new HashMap<>();
    private final Map<String, JSONObject> smartLinks = new HashMap<>();
    private JSONObject registrationFields = new JSONObject();
    private JSONObject pollSettings = new JSONObject();
    private int expiresIn = 3600;
    private String dropped;

    public EngageServer(String apiKey) {
        this.apiKey = apiKey;
    }

    public synchronized String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        return url();
    }

    public synchronized String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // A path matches a key equal to it, or a key ending in '/' that it starts with.
    private static boolean matches(String path, String key) {
        return path.equals(key) || (key.endsWith("/") && path.startsWith(key));
    }

    /** Bodies of the handled requests whose path matches (the token call records its Device-Instance-Id and Basic client). */
    public synchronized List<JSONObject> requests(String path) {
        List<JSONObject> list = new ArrayList<>();
        for (Object[] r : recorded) {
            if (matches((String) r[0], path)) list.add((JSONObject) r[1]);
        }
        return list;
    }

    /** The last registration body of a user, or null. */
    public synchronized JSONObject registration(String userId) {
        return registrations.get(userId);
    }

    /** "registered", or the last state event ("logout", "deregistration"); null for an unknown user. */
    public synchronized String userState(String userId) {
        return userStates.get(userId);
    }

    /** The next {@code times} requests matching path answer this HTTP status. */
    public synchronized void failNext(String path, int status, int times) {
        failures.add(new Object[]{path, status, times, false});
    }

    /** The next {@code times} requests matching path answer HTTP 200 with this body statusCode. */
    public synchronized void failBodyNext(String path, int statusCode, int times) {
        failures.add(new Object[]{path, statusCode, times, true});
    }

    /** A link the server resolves; url is matched without its query. Missing required fields get defaults. */
    public synchronized void addSmartLink(String url, JSONObject fields) throws JSONException {
        JSONObject link = new JSONObject(fields.toString());
        link.put("shortUrl", link.optString("shortUrl", url));
        link.put("id", link.optString("id", UUID.randomUUID().toString()));
        link.put("deeplink", link.optString("deeplink", ""));
        link.put("fallback", link.optString("fallback", "None"));
        link.put("fallbackUrl", link.optString("fallbackUrl", ""));
        smartLinks.put(stripQuery(url), link);
    }

    /** Extra fields merged into every registration answer (channels, channelsEnabled, inAppNotificationSettings). */
    public synchronized void setRegistrationFields(JSONObject fields) {
        registrationFields = fields;
    }

    /** Settings the in-app poll answers; a negative value leaves that field out. */
    public synchronized void setPolling(boolean enabled, int interval, int delay) throws JSONException {
        pollSettings = new JSONObject().put("pollingEnabled", enabled);
        if (interval >= 0) pollSettings.put("pollingInterval", interval);
        if (delay >= 0) pollSettings.put("pollingDelay", delay);
    }

    /** While set (null ends it), requests matching path lose their connection without an answer. */
    public synchronized void drop(String path) {
        dropped = path;
    }

    public synchronized void setTokenLifetime(int seconds) {
        expiresIn = seconds;
    }

    private static String stripQuery(String url) {
        int i = url.indexOf('?');
        if (i < 0) i = url.indexOf('#');
        return i < 0 ? url : url.substring(0, i);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] in = ex.getRequestBody().readAllBytes();
            String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (method == null) method = ex.getRequestMethod();
            Object[] answer;
            synchronized (this) {
                if (dropped != null && matches(path, dropped)) return;
                answer = failure(path);
                if (answer == null && method.equals("GET") && path.startsWith("/img/") && path.endsWith(".png")) {
                    answer = new Object[]{200, png(path)};
                } else if (answer == null) {
                    answer = answer(ex, path, method, new String(in, StandardCharsets.UTF_8));
                }
            }
            if (answer[1] instanceof byte[]) send(ex, 200, "image/png", (byte[]) answer[1]);
            else send(ex, (Integer) answer[0], "application/json", answer[1].toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private Object[] failure(String path) throws JSONException {
        for (Iterator<Object[]> it = failures.iterator(); it.hasNext(); ) {
            Object[] f = it.next();
            if (!matches(path, (String) f[0])) continue;
            f[2] = (Integer) f[2] - 1;
            if ((Integer) f[2] <= 0) it.remove();
            JSONObject body = new JSONObject().put("statusCode", f[1]).put("statusMessage", "Error");
            return new Object[]{(Boolean) f[3] ? 200 : (Integer) f[1], body};
        }
        return null;
    }

    private Object[] answer(HttpExchange ex, String path, String method, String text) throws JSONException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (!method.equals("GET") && !method.equals("POST") && !method.equals("PATCH")) return error(405, "Method not allowed");
        if (path.equals("/oauth/token")) {
            if (auth == null || !auth.startsWith("Basic ")) return error(401, "Unauthorized");
            String pair;
            try {
                pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return error(401, "Unauthorized");
            }
            if (!pair.endsWith(":" + apiKey) || !"client_credentials".equals(query(ex, "grant_type"))) return error(401, "Invalid API key");
            recorded.add(new Object[]{path, new JSONObject().put("Device-Instance-Id", ex.getRequestHeaders().getFirst("Device-Instance-Id"))
                    .put("client", pair.substring(0, pair.length() - apiKey.length() - 1))});
            String token = UUID.randomUUID().toString();
            tokens.add("Bearer " + token);
            return new Object[]{200, new JSONObject().put("access_token", token).put("refresh_token", UUID.randomUUID().toString())
                    .put("token_type", "Bearer").put("expires_in", expiresIn)};
        }
        if (auth == null || !tokens.contains(auth)) return error(401, "Unauthorized");
        JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        JSONObject out = new JSONObject().put("transactionId", body.optString("transactionId", UUID.randomUUID().toString()))
                .put("statusCode", 200).put("statusMessage", "OK");
        if (path.startsWith("/registration/v1/users/")) {
            String[] parts = path.split("/");
            if (!method.equals("PATCH") || parts.length != 7 || !parts[5].equals("devices")) return error(405, "Method not allowed");
            if (!registrations.containsKey(parts[4])) return error(404, "User not found");
            recorded.add(new Object[]{path, body});
            userStates.put(parts[4], body.optString("event"));
            return new Object[]{200, out};
        }
        if (!method.equals("POST")) return error(405, "Method not allowed");
        switch (path) {
            case "/registration/v1/users":
                String userId = body.optString("userId");
                if (userId.isEmpty()) userId = UUID.randomUUID().toString();
                registrations.put(userId, body);
                userStates.put(userId, "registered");
                out.put("userId", userId);
                for (Iterator<String> it = registrationFields.keys(); it.hasNext(); ) {
                    String key = it.next();
                    out.put(key, registrationFields.get(key));
                }
                break;
            case "/smartlink/v1":
                JSONObject link = smartLinks.get(stripQuery(body.optString("smartLinkUrl")));
                if (link == null) {
                    out.put("statusCode", 404).put("statusMessage", "SmartLink not found");
                    break;
                }
                for (Iterator<String> it = link.keys(); it.hasNext(); ) {
                    String key = it.next();
                    out.put(key, link.get(key));
                }
                out.put("clickId", UUID.randomUUID().toString()).put("clickDate", body.optLong("clickDate", System.currentTimeMillis()));
                break;
            case "/smartlink/v1/install":
                for (JSONObject known : smartLinks.values()) {
                    if (known.getString("id").equals(body.optString("smartLinkId"))) {
                        out.put("smartLink", new JSONObject(known.toString()).put("transactionId", out.getString("transactionId")));
                        if (!known.optString("userId").isEmpty()) out.put("referrerUserId", known.getString("userId"));
                    }
                }
                break;
            case "/notification/v1/inapp/poll":
                for (Iterator<String> it = pollSettings.keys(); it.hasNext(); ) {
                    String key = it.next();
                    out.put(key, pollSettings.get(key));
                }
                break;
            case "/delivery/v1":
            case "/smartlink/v1/click":
                break;
            default:
                return error(404, "Not found");
        }
        recorded.add(new Object[]{path, body});
        return new Object[]{200, out};
    }

    private static Object[] error(int status, String message) throws JSONException {
        return new Object[]{status, new JSONObject().put("statusCode", status).put("statusMessage", message)};
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getQuery();
        if (q != null) {
            for (String p : q.split("&")) {
                if (p.startsWith(name + "=")) return p.substring(name.length() + 1);
            }
        }
        return null;
    }

    // A 64x64 PNG of one colour, taken from the name when it is a hex colour (e.g. /img/ff0000.png).
    private static byte[] png(String path) throws IOException {
        String name = path.substring(5, path.length() - 4);
        int rgb;
        try {
            rgb = Integer.parseInt(name, 16);
        } catch (NumberFormatException e) {
            rgb = name.hashCode() & 0xffffff;
        }
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
