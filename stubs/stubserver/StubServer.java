/*
 * StubServer: a stand-in for the app's own server, which can't be had. It is written from the
 * app's callers (app.network.HttpJsonClient, app.net.JsonClient, UpdateHelper, Apk, the reports)
 * and does the real work on a small data folder (stubs/data) plus what the app posts to it.
 *
 * One base URL, http://127.0.0.1:PORT/api/ :
 *  - POST form "function=F&json=J&token=T" (both clients URL-encode J; J is taken between the
 *    first "&json=" and the last "&token=" and URL-decoded). T must be the 10-minute-slot hash
 *    of F (current or previous slot), as RequestSigner.sign / JsonClient.createToken make it.
 *    Replies are the result's JSON or {"error":{"id":N,"message":"..."}}: 1 bad token,
 *    2 unknown function, 4 malformed request, 5 no such data.
 *      java/getApks              ApkRequest -> ApkInfo[]: catalogue apps with "listed" != false,
 *                                device_api >= "min_api", a version for the dev_stage (the
 *                                highest stage <= the requested one in "stages"; an unknown or
 *                                empty stage is the first); name/desc in lang (exact, its part
 *                                before '-'/'_', "en", else the first text).
 *      php/get_self_update       -> hu.pj.updater's version (dev_stage honoured when sent).
 *      php/get_installer_version -> hu.pj.installer's version.
 *      php/get_message_count     MessageRequest -> Integer, messages stored for app_id.
 *      php/get_messages          MessageRequest -> Message[] newest first, [offset, offset+count);
 *                                time as the text the app shows ("yyyy-MM-dd HH:mm", UTC).
 *      php/save_feedback         FeedbackReport -> OperationResult; a non-blank user_msg becomes a
 *                                Message (HTML-escaped, as the app shows it with Html.fromHtml)
 *                                of app_id ("hu.pj.updater" when missing), time = now.
 *      php/save_stat, php/save_error, php/save_anr, java/send_mail -> stored, OperationResult.
 *      php/test_notification     -> {"count": N}: messages stored since the previous such call.
 *  - GET download?file=self.apk&package=P&token=sign(P): bytes of apps/P/<file>; 403 bad token,
 *    404 unknown package or file.
 *  - GET P/icon and P/<image> (".png" optional): apps/P/icon.png or apps/P/<image>.png when the
 *    catalogue gives P an icon / lists that image; else 404.
 *
 * Data folder: catalogue.json {"stages":[...],"apps":[{"id","name","desc","versions":{stage:v},
 * "min_api","icon","images","listed"}]}, re-read on each request (or replaced by setCatalogue);
 * messages.json {app_id:[Message...]} seeds the messages once; apps/P/ holds self.apk and PNGs.
 * What the app posts is kept in memory. setRefusing(true) makes every store answer result false.
 *
 * Alone: javac -cp GSON -d OUT stubs/stubserver/StubServer.java
 *        java -cp OUT:GSON stubserver.StubServer stubs/data 8080
 */
package stubserver;

import com.google.gson.*;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.*;

public class StubServer {
    public static final String PATH = "/api/";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final File dataDir;
    private final Map<String, List<JsonObject>> stored = new HashMap<>();
    private final Map<String, List<JsonObject>> messages = new HashMap<>(); // oldest first
    private int counted; // messages already reported by php/test_notification
    private String catalogueOverride;
    private boolean refusing;
    private boolean verbose;
    private HttpServer server;

    public StubServer(File dataDir) {
        this.dataDir = dataDir;
        File seed = new File(dataDir, "messages.json");
        if (seed.isFile()) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(read(seed)).getAsJsonObject().entrySet()) {
                for (JsonElement m : e.getValue().getAsJsonArray()) {
                    messagesOf(e.getKey()).add(m.getAsJsonObject());
                }
            }
        }
    }

    public synchronized String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + PATH;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** What the app posted to a storing function, oldest first. */
    public synchronized List<JsonObject> stored(String function) {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject o : stored.getOrDefault(function, Collections.<JsonObject>emptyList())) {
            copy.add(o.deepCopy());
        }
        return copy;
    }

    /** Replaces the catalogue file's content; null goes back to reading the file. */
    public synchronized void setCatalogue(String json) {
        catalogueOverride = json;
    }

    /** While on, the storing functions store nothing and answer {"result": false}. */
    public synchronized void setRefusing(boolean refusing) {
        this.refusing = refusing;
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(new File(args.length > 0 ? args[0] : "stubs/data"));
        stub.verbose = true;
        System.out.println(stub.start(args.length > 1 ? Integer.parseInt(args[1]) : 0));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String rest = ex.getRequestURI().getPath().substring(PATH.length());
            log(ex.getRequestMethod() + " " + ex.getRequestURI());
            if ("POST".equals(ex.getRequestMethod()) && rest.isEmpty()) {
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                String answer = call(body);
                log("  -> " + answer);
                reply(ex, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(ex.getRequestMethod()) && rest.equals("download")) {
                download(ex);
            } else if ("GET".equals(ex.getRequestMethod()) && rest.indexOf('/') > 0) {
                image(ex, rest.substring(0, rest.indexOf('/')), rest.substring(rest.indexOf('/') + 1));
            } else {
                reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private String call(String body) {
        int j = body.indexOf("&json=");
        int t = body.lastIndexOf("&token=");
        if (!body.startsWith("function=") || j < 0 || t < j) {
            return GSON.toJson(error(4, "expected function=…&json=…&token=…"));
        }
        String function = decode(body.substring("function=".length(), j));
        if (!validToken(function, decode(body.substring(t + "&token=".length())))) {
            return GSON.toJson(error(1, "invalid token for " + function));
        }
        JsonElement in = parseStrict(decode(body.substring(j + "&json=".length(), t)));
        if (in == null) {
            return GSON.toJson(error(4, "malformed json"));
        }
        try {
            synchronized (this) {
                return GSON.toJson(dispatch(function, in));
            }
        } catch (RuntimeException e) { // a field of the wrong type, a broken catalogue
            return GSON.toJson(error(4, "cannot serve " + function + ": " + e));
        }
    }

    private JsonElement dispatch(String function, JsonElement in) {
        JsonObject req = in.isJsonObject() ? in.getAsJsonObject() : new JsonObject();
        switch (function) {
        case "java/getApks":
            return apks(req);
        case "php/get_self_update":
            return version("hu.pj.updater", req);
        case "php/get_installer_version":
            return version("hu.pj.installer", req);
        case "php/get_message_count":
            return new JsonPrimitive(messagesOf(appId(req)).size());
        case "php/get_messages":
            return page(req);
        case "php/test_notification":
            int total = 0;
            for (List<JsonObject> list : messages.values()) {
                total += list.size();
            }
            JsonObject count = new JsonObject();
            count.addProperty("count", total - counted);
            counted = total;
            return count;
        case "php/save_feedback":
            String text = str(req, "user_msg");
            if (!refusing && text.trim().isEmpty()) {
                return result(false, "empty message");
            }
            if (!refusing) {
                JsonObject m = new JsonObject();
                m.addProperty("message", text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>"));
                m.addProperty("email", str(req, "email"));
                m.addProperty("time", System.currentTimeMillis());
                messagesOf(appId(req)).add(m);
            }
            return store(function, in);
        case "php/save_stat":
        case "php/save_error":
        case "php/save_anr":
        case "java/send_mail":
            return store(function, in);
        default:
            return error(2, "unknown function " + function);
        }
    }

    private JsonElement apks(JsonObject req) {
        JsonObject catalogue = catalogue();
        int api = req.has("device_api") ? req.get("device_api").getAsInt() : Integer.MAX_VALUE;
        JsonArray out = new JsonArray();
        for (JsonElement e : catalogue.getAsJsonArray("apps")) {
            JsonObject app = e.getAsJsonObject();
            String version = versionFor(catalogue, app, str(req, "dev_stage"));
            if ((app.has("listed") && !app.get("listed").getAsBoolean())
                || (app.has("min_api") && api < app.get("min_api").getAsInt()) || version == null) {
                continue;
            }
            JsonObject info = new JsonObject();
            info.addProperty("id", str(app, "id"));
            info.addProperty("name", text(app.get("name"), str(req, "lang")));
            info.addProperty("desc", text(app.get("desc"), str(req, "lang")));
            info.addProperty("version", version);
            info.addProperty("icon", app.has("icon") && app.get("icon").getAsBoolean());
            if (app.has("images")) {
                info.add("images", app.get("images").deepCopy());
            }
            out.add(info);
        }
        return out;
    }

    private JsonElement version(String id, JsonObject req) {
        JsonObject catalogue = catalogue();
        JsonObject app = app(catalogue, id);
        String version = app == null ? null : versionFor(catalogue, app, str(req, "dev_stage"));
        return version == null ? error(5, "no version of " + id) : new JsonPrimitive(version);
    }

    /** The version of the highest stage at or below the asked one that the app has, or null. */
    private static String versionFor(JsonObject catalogue, JsonObject app, String stage) {
        List<String> stages = new ArrayList<>();
        for (JsonElement s : catalogue.getAsJsonArray("stages")) {
            stages.add(s.getAsString());
        }
        JsonObject versions = app.has("versions") ? app.getAsJsonObject("versions") : new JsonObject();
        for (int i = Math.max(0, stages.indexOf(stage.toLowerCase())); i >= 0; i--) {
            if (versions.has(stages.get(i))) {
                return versions.get(stages.get(i)).getAsString();
            }
        }
        return null;
    }

    private static String text(JsonElement texts, String lang) {
        if (texts == null || texts.isJsonNull()) {
            return "";
        }
        if (!texts.isJsonObject()) {
            return texts.getAsString();
        }
        JsonObject byLang = texts.getAsJsonObject();
        String shortLang = lang.split("[-_]")[0];
        for (String key : new String[] {lang, shortLang, "en"}) {
            if (byLang.has(key)) {
                return byLang.get(key).getAsString();
            }
        }
        return byLang.entrySet().isEmpty() ? "" : byLang.entrySet().iterator().next().getValue().getAsString();
    }

    private JsonElement page(JsonObject req) {
        List<JsonObject> all = new ArrayList<>(messagesOf(appId(req)));
        Collections.reverse(all); // newest stored first among equal times
        all.sort((a, b) -> Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong()));
        int offset = Math.max(0, req.has("offset") ? req.get("offset").getAsInt() : 0);
        int count = Math.max(0, req.has("count") ? req.get("count").getAsInt() : 50);
        JsonArray out = new JsonArray();
        for (int i = offset; i < all.size() && i < (long) offset + count; i++) {
            JsonObject m = all.get(i).deepCopy();
            m.addProperty("time", String.format(Locale.ROOT, "%tF %<tR", Instant.ofEpochMilli(
                    m.get("time").getAsLong()).atOffset(ZoneOffset.UTC)));
            out.add(m);
        }
        return out;
    }

    private JsonElement store(String function, JsonElement in) {
        if (refusing) {
            return result(false, "refused");
        }
        JsonObject copy;
        if (in.isJsonObject()) {
            copy = in.getAsJsonObject().deepCopy();
        } else {
            copy = new JsonObject();
            copy.add("json", in.deepCopy());
        }
        stored.computeIfAbsent(function, k -> new ArrayList<>()).add(copy);
        return result(true, "stored");
    }

    private void download(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        String pkg = query.get("package");
        String file = query.containsKey("file") ? query.get("file") : "self.apk";
        if (pkg == null || !validToken(pkg, query.get("token"))) {
            reply(ex, 403, "text/plain", "bad token".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File apk = new File(new File(new File(dataDir, "apps"), pkg), file);
        if (app(catalogue(), pkg) == null || file.contains("/") || file.contains("\\") || file.startsWith(".") || !apk.isFile()) {
            reply(ex, 404, "text/plain", "no such package or file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
    }

    private void image(HttpExchange ex, String pkg, String name) throws IOException {
        String key = name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
        JsonObject app = app(catalogue(), pkg);
        boolean listed = false;
        if (app != null && key.equals("icon")) {
            listed = app.has("icon") && app.get("icon").getAsBoolean();
        } else if (app != null && app.has("images")) {
            for (JsonElement image : app.getAsJsonArray("images")) {
                String s = image.getAsString();
                listed |= key.equals(s.endsWith(".png") ? s.substring(0, s.length() - 4) : s);
            }
        }
        File png = new File(new File(new File(dataDir, "apps"), pkg), key + ".png");
        if (!listed || !png.isFile()) {
            reply(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(ex, 200, "image/png", Files.readAllBytes(png.toPath()));
    }

    private synchronized JsonObject catalogue() {
        String json = catalogueOverride != null ? catalogueOverride : read(new File(dataDir, "catalogue.json"));
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private static JsonObject app(JsonObject catalogue, String id) {
        for (JsonElement e : catalogue.getAsJsonArray("apps")) {
            if (id.equals(str(e.getAsJsonObject(), "id"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private List<JsonObject> messagesOf(String appId) {
        return messages.computeIfAbsent(appId, k -> new ArrayList<>());
    }

    private static String appId(JsonObject req) {
        String id = str(req, "app_id");
        return id.isEmpty() ? "hu.pj.updater" : id;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static JsonObject result(boolean ok, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", ok);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject error(int id, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("id", id);
        e.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return o;
    }

    /** Strict JSON of the whole text ("" counts as null), or null when it is not JSON. */
    private static JsonElement parseStrict(String text) {
        if (text.trim().isEmpty()) {
            return JsonNull.INSTANCE;
        }
        try {
            JsonReader reader = new JsonReader(new StringReader(text));
            JsonElement e = GSON.getAdapter(JsonElement.class).read(reader);
            return reader.peek() == JsonToken.END_DOCUMENT ? e : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The token the app's clients send: the 10-minute slot hash, current or previous slot. */
    private static boolean validToken(String name, String token) {
        long slot = System.currentTimeMillis() / (1000L * 60 * 10);
        return token != null && (token.equals(sign(name, slot)) || token.equals(sign(name, slot - 1)));
    }

    private static String sign(String name, long slot) {
        byte[] d;
        try {
            d = MessageDigest.getInstance("SHA-256")
                             .digest((Long.toOctalString(slot) + "::" + name).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        long sum = 0;
        for (int offset = 0; offset < d.length; offset += 4) {
            int word = 0;
            for (int i = offset; i < Math.min(offset + 4, d.length); i++) {
                word |= (d[i] & 0xff) << (8 * (i - offset));
            }
            sum += word;
        }
        return Long.toString(Math.abs(sum), 32);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void log(String line) {
        if (verbose) {
            System.out.println(line);
        }
    }
}
