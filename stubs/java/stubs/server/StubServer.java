// Stand-in for the game's API servers that the SDK talks to (social, bank, web-view pages,
// analytics): one small in-memory HTTPS server on loopback, seeded from seed.json beside it.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTPS serves the API hosts; a plain HTTP port serves the "http://" web-view host (pages and
 * the analytics events posted under it). Routes are matched on the path after the API prefix
 * "/1/{appKey}/" (UrlBuilder), which is optional so that other paths are routed the same way. Each area adds its
 * routes in its own class (Social.routes). Errors are answered as the SDK reads them:
 * {"success":false,"error":code,"error_msg":text}, plus {"Error":{"Code","Message"}} when the HTTP
 * status is not 200. The user is known by any token it was handed (OAuth header, bearer token
 * or session cookie).
 */
public final class StubServer {

    /** One request as a route sees it: path groups, query and form params, JSON body, user. */
    static final class Req {
        HttpExchange ex;
        Matcher m;
        final Map<String, String> q = new HashMap<>();
        JSONObject json;
        String uid;

        String p(String key) {
            return q.get(key);
        }

        String g(int group) {
            return m.group(group);
        }
    }

    interface Route {
        Object answer(Req r) throws Exception;
    }

    static final class Fail extends RuntimeException {
        final int status;
        final JSONObject body = new JSONObject();

        Fail(int status, int code, String msg) {
            super(msg);
            this.status = status;
            try {
                body.put("success", false).put("error", code).put("error_msg", msg);
                if (status != 200) {
                    body.put("Error", new JSONObject().put("Code", "" + code).put("Message", msg));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final List<Object[]> routes = new ArrayList<>();
    private final HttpsServer server;
    private final HttpServer plain;
    final JSONObject db;

    private StubServer(HttpsServer server, HttpServer plain) throws Exception {
        this.server = server;
        this.plain = plain;
        try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
            db = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Social.routes(this);
        Bank.routes(this);
        // each analytics event that the SDK reports is kept in "events"
        on("POST", "android/3/analytics/events", r -> {
            arr(db, "events").put(r.json);
            return ok();
        });
        // the web-view pages: plain pages named after the request (their script is the page's)
        on("GET", "android/3/(\\w+)/pages/([\\w.-]+\\.html)", r ->
                "<!DOCTYPE html><html lang=\"" + r.g(1) + "\"><title>" + r.g(2) + "</title><body></body></html>");
    }

    /**
     * Starts HTTPS on the loopback port (0: a free one), keyed with the trust store, and plain
     * HTTP on httpPort (0: a free one), e.g. 443 and 80.
     */
    public static StubServer start(int port, int httpPort) throws Exception {
        char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        } catch (java.io.IOException e) {
            https.stop(0);
            throw e;
        }
        StubServer s = new StubServer(https, http);
        https.createContext("/", s::handle);
        http.createContext("/", s::handle);
        https.start();
        http.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The plain HTTP port, for the web-view host. */
    public int getHttpPort() {
        return plain.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        plain.stop(0);
    }

    /** Everything the server holds (users, leaderboards, tokens, devices, pings...), live. */
    public synchronized JSONObject db() {
        return db;
    }

    /** The stored user with this id, gamertag or email, or null. */
    public synchronized JSONObject user(String key) {
        return Social.find(db.optJSONObject("users"), key);
    }

    void on(String method, String path, Route route) {
        routes.add(new Object[] {method, Pattern.compile("(?:/1/[^/]+)?/" + path), route});
    }

    private synchronized void handle(HttpExchange ex) {
        int status = 200;
        Object out;
        try {
            out = dispatch(ex);
        } catch (Fail f) {
            status = f.status;
            out = f.body;
        } catch (Exception e) {
            status = 400;
            out = new Fail(400, 400, String.valueOf(e)).body;
        }
        try {
            byte[] bytes = String.valueOf(out).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type",
                            out instanceof String ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
            // no kept-alive connections: a client's pooled one would outlive a server restarted on
            // the same port (443 and 80 for the older API's fixed hosts)
            ex.getResponseHeaders().set("Connection", "close");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        } catch (Exception e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private Object dispatch(HttpExchange ex) throws Exception {
        Req r = new Req();
        r.ex = ex;
        Route found = null;
        String path = ex.getRequestURI().getPath();
        for (Object[] route : routes) {
            Matcher m = ((Pattern) route[1]).matcher(path);
            if (m.matches()) {
                r.m = m;
                if (route[0].equals(ex.getRequestMethod())) {
                    found = (Route) route[2];
                    break;
                }
            }
        }
        if (found == null) {
            throw new Fail(r.m == null ? 404 : 405, r.m == null ? 404 : 405, "No route " + ex.getRequestMethod() + " " + path);
        }
        form(r.q, ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher charset = Pattern.compile("(?i)charset=\"?([^\";]+)").matcher(type);
        String text = new String(body, charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8).trim();
        if (type.startsWith("multipart/")) {
            multipart(r.q, body, type.replaceAll(".*boundary=\"?([^\";]+).*", "$1"));
        } else if (text.startsWith("{")) {
            r.json = new JSONObject(text);
        } else {
            form(r.q, text);
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            checkSignature(ex, auth, type.startsWith("application/x-www-form-urlencoded") ? text : null);
        }
        // any known token in the Authorization or Cookie header names the user
        String creds = ex.getRequestHeaders().getFirst("Authorization") + " " + ex.getRequestHeaders().getFirst("Cookie");
        for (String word : creds.split("[^A-Za-z0-9]+")) {
            if (obj(db, "tokens").has(word)) {
                r.uid = obj(db, "tokens").getString(word);
            }
        }
        return found.answer(r);
    }

    private static void form(Map<String, String> into, String s) {
        if (s != null && s.length() > 0) {
            for (String pair : s.split("&")) {
                String[] kv = pair.split("=", 2);
                into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                                kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
    }

    /** Text parts become params; a file part is recorded as its file name. */
    private static void multipart(Map<String, String> into, byte[] body, String boundary) {
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary))) {
            Matcher name = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?").matcher(part);
            int at = part.indexOf("\r\n\r\n");
            if (name.find() && at > 0) {
                String value = part.substring(at + 4).replaceAll("\r\n$", "");
                into.put(name.group(1), name.group(2) != null ? name.group(2)
                                : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Refuses (401) an OAuth 1.0 header whose HMAC-SHA1 signature (RFC 5849) over the method, URL,
     * query, form and oauth_* params does not match the consumer's secret and the token's secret.
     */
    private void checkSignature(HttpExchange ex, String header, String form) throws Exception {
        Map<String, String> oauth = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
        while (m.find()) {
            oauth.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        }
        // a name may come twice (the query's oauth_token of a page beside the header's)
        List<String> pairs = new ArrayList<>();
        oauth.forEach((k, v) -> {
            if (!k.equals("oauth_signature")) {
                pairs.add(enc(k) + " " + enc(v));
            }
        });
        for (String kv : (ex.getRequestURI().getRawQuery() + "&" + form).split("&")) {
            String[] p = kv.split("=", 2);
            if (!kv.isEmpty() && !kv.equals("null")) {
                pairs.add(enc(URLDecoder.decode(p[0], StandardCharsets.UTF_8)) + " "
                                + enc(p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : ""));
            }
        }
        Collections.sort(pairs); // by name, then value: the space sorts below every encoded character
        String normalized = String.join("&", pairs).replace(' ', '=');
        String url = (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host")
                        + ex.getRequestURI().getRawPath();
        String key = enc(obj(db, "consumers").optString(String.valueOf(oauth.get("oauth_consumer_key")))) + "&"
                        + enc(obj(db, "secrets").optString(String.valueOf(oauth.get("oauth_token"))));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        byte[] sig = mac.doFinal((ex.getRequestMethod() + "&" + enc(url) + "&" + enc(normalized))
                        .getBytes(StandardCharsets.UTF_8));
        if (!Base64.getEncoder().encodeToString(sig).equals(oauth.get("oauth_signature"))) {
            throw new Fail(401, 401, "Invalid OAuth signature");
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    // helpers for the routes

    static JSONObject obj(JSONObject o, String key) throws Exception {
        if (o.optJSONObject(key) == null) {
            o.put(key, new JSONObject());
        }
        return o.getJSONObject(key);
    }

    static JSONArray arr(JSONObject o, String key) throws Exception {
        if (o.optJSONArray(key) == null) {
            o.put(key, new JSONArray());
        }
        return o.getJSONArray(key);
    }

    static Fail fail(int code, String msg) {
        return new Fail(200, code, msg);
    }

    static JSONObject ok() throws Exception {
        return new JSONObject().put("success", true);
    }

    static String hex() {
        return new java.math.BigInteger(128, RANDOM).toString(16);
    }

    static String now() {
        return Instant.now().toString();
    }

    /** A fresh token that names this user from now on. */
    String token(JSONObject user) throws Exception {
        String t = hex();
        obj(db, "tokens").put(t, user.getString("id"));
        return t;
    }

    /** The logged-in user, or 401. */
    JSONObject me(Req r) throws Exception {
        JSONObject u = r.uid == null ? null : obj(db, "users").optJSONObject(r.uid);
        if (u == null) {
            throw new Fail(401, 401, "Not logged in");
        }
        return u;
    }

    /** The user named in a path ("@me" is the logged-in one), or 404. */
    JSONObject who(Req r, String id) throws Exception {
        JSONObject u = "@me".equals(id) ? me(r) : obj(db, "users").optJSONObject(id);
        if (u == null) {
            throw new Fail(404, 404, "No user " + id);
        }
        return u;
    }

    /** One page of items; startIndex is 1-based, as PagingOption's. */
    static JSONObject page(List<JSONObject> all, Req r, String startKey) throws Exception {
        int start = Math.max(1, Integer.parseInt(r.q.getOrDefault(startKey, "1")));
        int count = Integer.parseInt(r.q.getOrDefault("count", "" + all.size()));
        JSONArray entry = new JSONArray();
        for (int i = start - 1; i < all.size() && entry.length() < count; i++) {
            entry.put(all.get(i));
        }
        return new JSONObject().put("startIndex", start).put("itemsPerPage", entry.length())
                        .put("totalResults", all.size()).put("entry", entry);
    }
}
