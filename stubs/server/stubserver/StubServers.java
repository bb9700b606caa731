/*
 * Stand-in servers (the real ones cannot be had here), started once per JVM on 127.0.0.1:80 and
 * :443 and reached through the hosts file and trust store that the test JVM is given:
 * - apps.example: the app server over HTTPS (POST, body in the nganjuk encoding), every action the
 *   app sends;
 * - api.4shared.com: the ping over HTTP, and over HTTPS the file-hosting API and its download link;
 * - dl.4shared.com: downloads (honouring Range), previews, thumbnails, avatars and QR images;
 * - www.googleapis.com: the web-search API.
 * Every answer is computed from StubData. The property "stubs.fail" (a comma list of app-server
 * actions, or "ping") makes those answer 500, and with "thumbnail" in it the HD thumbnail and
 * avatar links answer 404 with no body, and "stubs.versionCode" is the version the update
 * check offers (1 when unset, the app's own). With "stubs.plainDownloads" set, downloads ignore
 * Range and come whole with no length, as some servers send them.
 */
package stubserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves HTTP and HTTPS requests from a few static tables. start() binds both ports only on its
 * first call in the JVM, holding the system-properties lock and checking a marker property. It
 * builds its TLS context from the trust-store file with a fixed password, and creates one engine
 * while any Conscrypt provider is briefly removed, then puts that provider back at its old
 * position. handle() routes by Host, without the port, and by path, answers a thrown exception
 * with 500 and its text, and closes the exchange in every case. App-server actions other than the
 * open ones need a token that getToken has put into TOKENS. The API checks that same set against
 * the Authorization header, except for download redirects and the /v1_2/files listing. TOKENS and
 * RECENT only grow for the life of the JVM.
 */
public final class StubServers {
    private static final String KEY = "nganjuk-brinotra";
    private static final String API = "https://api.4shared.com/v1_2";
    private static final String DL = "https://dl.4shared.com";
    private static final Set<String> TOKENS = Collections.synchronizedSet(new LinkedHashSet<String>());
    private static final List<JSONObject> RECENT = new CopyOnWriteArrayList<>();

    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty("stubs.servers.started") != null) return;
            try {
                char[] pass = "changeit".toCharArray();
                KeyStore ks = KeyStore.getInstance("JKS");
                try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                    ks.load(in, pass);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                kmf.init(ks, pass);
                SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
                ctx.init(kmf.getKeyManagers(), null, null);
                Provider[] ps = Security.getProviders();
                Provider conscrypt = null;
                int at = 0;
                for (int i = 0; i < ps.length; i++) {
                    if ("Conscrypt".equals(ps[i].getName())) { conscrypt = ps[i]; at = i + 1; }
                }
                if (conscrypt != null) Security.removeProvider("Conscrypt");
                try { ctx.createSSLEngine(); } finally { if (conscrypt != null) Security.insertProviderAt(conscrypt, at); }

                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(ctx));
                http.createContext("/", StubServers::handle);
                https.createContext("/", StubServers::handle);
                http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-http"); t.setDaemon(true); return t; }));
                https.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-https"); t.setDaemon(true); return t; }));
                http.start();
                https.start();
                Runtime.getRuntime().addShutdownHook(new Thread(() -> { http.stop(0); https.stop(0); }));
                System.setProperty("stubs.servers.started", "yes");
            } catch (Exception e) {
                throw new IllegalStateException("stand-in servers did not start", e);
            }
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (host.equals("apps.example") && ex instanceof HttpsExchange) {
                appServer(ex);
            } else if (host.equals("api.4shared.com") && path.equals("/dev/ping.jsp")) {
                if (failing("ping")) send(ex, 503, "text/plain", "maintenance".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "text/plain", "PONG".getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("api.4shared.com")) {
                api(ex, path, q);
            } else if (host.equals("dl.4shared.com")) {
                dl(ex, path);
            } else if (host.equals("www.googleapis.com") && path.equals("/customsearch/v1element")) {
                json(ex, 200, webSearch(q));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static boolean failing(String what) {
        return Arrays.asList(System.getProperty("stubs.fail", "").split(",")).contains(what);
    }

    // ---- app server ----

    private static void appServer(HttpExchange ex) throws Exception {
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        JSONObject req = new JSONObject(decode(body));
        String action = req.getString("action");
        if (failing(action)) {
            send(ex, 500, "text/html", "server error".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject out = new JSONObject();
        switch (action) {
            case "getToken": {
                String token = "tok" + (TOKENS.size() + 1) + Long.toHexString(System.nanoTime());
                TOKENS.add(token);
                out.put("error", false).put("oauth_token", token).put("oauth_token_secret", "sec-" + token);
                break;
            }
            case "checkUpdate": {
                int code = Integer.parseInt(System.getProperty("stubs.versionCode", "1"));
                out.put("versionCode", code).put("versionName", "4.2." + code).put("info", "What is new in " + code)
                        .put("forceupdate", Boolean.parseBoolean(System.getProperty("stubs.forceUpdate", "false")));
                break;
            }
            case "sendRecent": {
                JSONObject row = new JSONObject();
                row.put("fileid", req.getString("id")).put("name", req.getString("name")).put("thumb", req.optString("thumb"))
                        .put("info", req.optString("info")).put("icon", req.optString("icon"));
                RECENT.add(0, row);
                out.put("error", false);
                break;
            }
            case "recentlist":
                out.put("data", new JSONArray(RECENT));
                break;
            case "addicon":
            case "reportLimit":
                out.put("error", false);
                break;
            default:
                if (!TOKENS.contains(req.optString("oauth_token"))) {
                    out.put("error", true).put("msg", "invalid token");
                } else {
                    tokenAction(action, req, out);
                }
        }
        send(ex, 200, "text/plain", (encode(out.toString()) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void tokenAction(String action, JSONObject req, JSONObject out) throws JSONException {
        String oauth = "oauth_consumer_key=\"forshared\", oauth_token=\"" + req.getString("oauth_token") + "\"";
        out.put("error", false).put("xclient", "forshared-stub");
        switch (action) {
            case "searchFiles":
                out.put("apiurl", API + "/files/search?query=" + enc(req.getString("query")) + "&category=" + req.getInt("category")
                        + "&offset=" + req.getInt("offset") + "&limit=" + req.getInt("limit")).put("oauth", oauth);
                break;
            case "viewFiles": {
                String id = req.getString("fileid");
                if (!StubData.FILES.containsKey(id)) {
                    out.put("error", true).put("msg", "file " + id + " not found");
                    break;
                }
                out.put("url", API + "/files/" + id).put("oauth", oauth).put("url_thumb", API + "/files/" + id + "/thumbnail")
                        .put("oauth_thumb", oauth).put("url_qrcode", DL + "/qr/" + id + ".png");
                break;
            }
            case "getFolder": {
                String id = req.getString("parentId");
                out.put("urlfolder", API + "/folders/" + id).put("oauthfolder", oauth).put("urlchildren", API + "/folders/" + id + "/children")
                        .put("oauthchildren", oauth).put("urlfiles", API + "/folders/" + id + "/files?offset=0&limit=10").put("oauthfiles", oauth);
                break;
            }
            case "getFileInFolder":
                out.put("apiurl", API + "/folders/" + req.getString("parentId") + "/files?offset=" + req.getInt("offset") + "&limit=10").put("oauth", oauth);
                break;
            case "viewUsers": {
                String id = req.getString("ownerId");
                out.put("urlprofile", API + "/users/" + id).put("oauthprofile", oauth).put("urlavatar", API + "/users/" + id + "/avatar").put("oauthavatar", oauth);
                break;
            }
            default:
                out.put("error", true).put("msg", "unknown action " + action);
        }
    }

    /** The nganjuk encoding: each UTF-8 byte XORed with the repeating key, as lower-case hex. */
    static String encode(String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) sb.append(String.format("%02x", (b[i] ^ KEY.charAt(i % KEY.length())) & 0xff));
        return sb.toString();
    }

    static String decode(String hex) {
        hex = hex.replaceAll("[^0-9a-fA-F]", "");
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) ^ KEY.charAt(i % KEY.length()));
        return new String(b, StandardCharsets.UTF_8);
    }

    // ---- file-hosting API ----

    private static void api(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        String[] p = path.split("/");
        if (p.length == 3 && p[1].equals("download") && StubData.FILES.containsKey(p[2])) {
            redirect(ex, DL + "/file/" + p[2]);
            return;
        }
        if (path.equals("/v1_2/files")) {
            json(ex, 200, new JSONObject().put("files", listing(q)));
            return;
        }
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String token = auth.replaceAll(".*oauth_token=\"([^\"]*)\".*", "$1");
        if (!TOKENS.contains(token)) {
            json(ex, 401, new JSONObject().put("code", 401).put("message", "unauthorized"));
            return;
        }
        if (path.equals("/v1_2/files/search")) {
            int category = Integer.parseInt(q.get("category"));
            List<StubData.File> found = new ArrayList<>();
            for (StubData.File f : StubData.FILES.values()) {
                if (StubData.inCategory(f, category) && matches(f.name, q.get("query"))) found.add(f);
            }
            json(ex, 200, new JSONObject().put("files", page(found, q)));
        } else if (p.length == 4 && p[2].equals("files")) {
            StubData.File f = StubData.FILES.get(p[3]);
            if (f == null) json(ex, 404, new JSONObject().put("code", 404).put("message", "file not found"));
            else json(ex, 200, fileJson(f, true));
        } else if (p.length == 5 && (p[2].equals("files") || p[2].equals("users")) && failing("thumbnail")) {
            send(ex, 404, "application/json", new byte[0]);
        } else if (p.length == 5 && p[2].equals("files") && p[4].equals("thumbnail")) {
            redirect(ex, DL + "/thumb/" + p[3] + ".png?size=hd");
        } else if (p.length >= 4 && p[2].equals("folders")) {
            folderApi(ex, p, q);
        } else if (p.length == 4 && p[2].equals("users")) {
            StubData.User u = StubData.USERS.get(p[3]);
            if (u == null) {
                json(ex, 404, new JSONObject().put("code", 404).put("message", "user " + p[3] + " not found"));
                return;
            }
            long used = StubData.usedSpace(u.id);
            JSONObject o = new JSONObject().put("id", u.id).put("firstName", u.firstName).put("lastName", u.lastName)
                    .put("description", u.firstName + " shares files here").put("email", u.email == null ? JSONObject.NULL : u.email)
                    .put("plan", u.plan).put("rootFolderId", u.rootFolderId).put("profileImage", DL + "/avatar/" + u.id + ".png")
                    .put("status", "active").put("freeSpace", u.totalSpace - used).put("totalSpace", u.totalSpace)
                    .put("created", u.created).put("lastLogin", u.lastLogin);
            json(ex, 200, o);
        } else if (p.length == 5 && p[2].equals("users") && p[4].equals("avatar")) {
            redirect(ex, DL + "/avatar/" + p[3] + ".png?size=hd");
        } else {
            json(ex, 404, new JSONObject().put("code", 404).put("message", "no such resource"));
        }
    }

    private static void folderApi(HttpExchange ex, String[] p, Map<String, String> q) throws Exception {
        StubData.Folder folder = StubData.FOLDERS.get(p[3]);
        if (folder == null) {
            json(ex, 404, new JSONObject().put("code", 404).put("message", "folder not found"));
        } else if (!folder.isPublic) {
            json(ex, 200, new JSONObject().put("id", folder.id).put("access", "private"));
        } else if (p.length == 4) {
            JSONObject o = new JSONObject().put("id", folder.id).put("access", "public").put("name", folder.name)
                    .put("ownerId", folder.ownerId).put("parentId", folder.parentId == null ? "null" : folder.parentId)
                    .put("description", folder.description).put("numChildren", StubData.childrenOf(folder.id).size())
                    .put("numFiles", StubData.filesIn(folder.id).size()).put("modified", folder.modified)
                    .put("folderLink", "https://www.4shared.com/folder/" + folder.id + "/" + folder.name.replace(' ', '_') + ".html");
            json(ex, 200, o);
        } else if (p[4].equals("children")) {
            JSONArray arr = new JSONArray();
            for (StubData.Folder c : StubData.childrenOf(folder.id)) {
                arr.put(new JSONObject().put("id", c.id).put("name", c.name).put("access", c.isPublic ? "public" : "private")
                        .put("numChildren", String.valueOf(StubData.childrenOf(c.id).size())).put("numFiles", String.valueOf(StubData.filesIn(c.id).size()))
                        .put("description", c.description).put("modified", c.modified));
            }
            json(ex, 200, new JSONObject().put("folders", arr));
        } else {
            json(ex, 200, new JSONObject().put("files", page(StubData.filesIn(folder.id), q)));
        }
    }

    /** The public listing by category or file type in a sort order, for the file lists. */
    private static JSONArray listing(Map<String, String> q) throws JSONException {
        List<StubData.File> found = new ArrayList<>();
        for (StubData.File f : StubData.FILES.values()) {
            if (q.containsKey("category") ? StubData.inCategory(f, Integer.parseInt(q.get("category"))) : StubData.ofFileType(f, String.valueOf(q.get("filetype")))) {
                found.add(f);
            }
        }
        String sort = String.valueOf(q.get("sort"));
        Comparator<StubData.File> order = sort.startsWith("downloads_monthly") ? Comparator.comparingInt(f -> f.monthlyDownloads)
                : sort.startsWith("downloads") ? Comparator.comparingInt(f -> f.downloads) : Comparator.comparing(f -> f.modified);
        found.sort(order.reversed());
        return page(found, q);
    }

    private static JSONArray page(List<StubData.File> files, Map<String, String> q) throws JSONException {
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(q.getOrDefault("limit", "20"));
        JSONArray arr = new JSONArray();
        for (int i = offset; i < Math.min(files.size(), offset + limit); i++) arr.put(fileJson(files.get(i), false));
        return arr;
    }

    private static JSONObject fileJson(StubData.File f, boolean details) throws JSONException {
        JSONObject o = new JSONObject().put("id", f.id).put("name", f.name).put("size", details ? (Object) (long) f.bytes.length : String.valueOf(f.bytes.length))
                .put("modified", f.modified).put("downloads", details ? (Object) f.downloads : String.valueOf(f.downloads)).put("mimeType", f.mimeType)
                .put("md5", f.md5).put("thumbnailUrl", f.isType("text/") ? JSONObject.NULL : DL + "/thumb/" + f.id + ".png")
                .put("previewUrl", f.isType("audio/") || f.isType("video/") ? DL + "/preview/" + f.id : JSONObject.NULL);
        if (details) {
            o.put("description", f.description).put("ownerId", f.ownerId).put("parentId", f.folderId).put("downloadUrl", "https://api.4shared.com/download/" + f.id);
            if (f.isType("image/")) o.put("exif", new JSONObject().put("Make", "StubCam").put("Model", "One").put("Flash", "false"));
            if (f.isType("audio/")) o.put("id3", new JSONObject().put("title", f.name).put("bitrate", "128").put("year", "2017").put("samplerate", "44100").put("length", String.valueOf(f.bytes.length / 1000)));
        }
        return o;
    }

    // ---- download and image host ----

    private static void dl(HttpExchange ex, String path) throws Exception {
        String[] p = path.split("/");
        String id = p.length == 3 ? p[2].replace(".png", "") : "";
        if (p.length == 3 && (p[1].equals("file") || p[1].equals("preview")) && StubData.FILES.containsKey(id)) {
            StubData.File f = StubData.FILES.get(id);
            byte[] b = f.bytes;
            String range = ex.getRequestHeaders().getFirst("Range");
            if (Boolean.getBoolean("stubs.plainDownloads")) {
                ex.getResponseHeaders().set("Content-Type", f.mimeType);
                ex.sendResponseHeaders(200, 0);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(b);
                }
            } else if (range != null && range.startsWith("bytes=")) {
                String[] r = range.substring(6).split("-", -1);
                int start = Integer.parseInt(r[0]);
                int end = r[1].isEmpty() ? b.length - 1 : Math.min(Integer.parseInt(r[1]), b.length - 1);
                if (start >= b.length) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
                    send(ex, 416, "text/plain", new byte[0]);
                    return;
                }
                ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + b.length);
                send(ex, 206, f.mimeType, Arrays.copyOfRange(b, start, end + 1));
            } else {
                send(ex, 200, f.mimeType, b);
            }
        } else if (p.length == 3 && p[1].equals("thumb") && StubData.FILES.containsKey(id)) {
            send(ex, 200, "image/png", png(new Color(id.hashCode() | 0xff000000), null));
        } else if (p.length == 3 && p[1].equals("avatar") && StubData.USERS.containsKey(id)) {
            send(ex, 200, "image/png", png(new Color(0x5c6bc0), null));
        } else if (p.length == 3 && p[1].equals("qr") && StubData.FILES.containsKey(id)) {
            BitMatrix m = new QRCodeWriter().encode("https://www.4shared.com/file/" + id + "/file.html", BarcodeFormat.QR_CODE, 160, 160);
            send(ex, 200, "image/png", png(Color.WHITE, m));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] png(Color color, BitMatrix matrix) throws IOException {
        int size = matrix == null ? 64 : matrix.getWidth();
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, size, size);
        g.dispose();
        if (matrix != null) {
            for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) if (matrix.get(x, y)) img.setRGB(x, y, 0);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- web search ----

    private static JSONObject webSearch(Map<String, String> q) throws JSONException {
        String query = q.getOrDefault("q", "");
        List<StubData.File> found = new ArrayList<>();
        for (StubData.File f : StubData.FILES.values()) if (matches(f.name, query)) found.add(f);
        if ("date".equals(q.get("sort"))) found.sort(Comparator.comparing((StubData.File f) -> f.modified).reversed());
        int start = Integer.parseInt(q.getOrDefault("start", "0"));
        JSONArray results = new JSONArray();
        for (int i = start; i < Math.min(found.size(), start + 20); i++) {
            StubData.File f = found.get(i);
            JSONObject r = new JSONObject().put("titleNoFormatting", f.name.replace(' ', '_'))
                    .put("unescapedUrl", "https://www.4shared.com/" + webType(f) + "/" + f.id + "/" + f.name.replace(' ', '_') + ".html");
            if (!f.isType("text/")) r.put("richSnippet", new JSONObject().put("cseImage", new JSONObject().put("src", DL + "/thumb/" + f.id + ".png")));
            results.put(r);
        }
        JSONObject out = new JSONObject().put("results", results);
        if (found.isEmpty()) {
            String corrected = correct(query);
            if (corrected != null) out.put("spelling", new JSONObject().put("type", "SPELL_CORRECTED_RESULTS").put("correctedQuery", corrected));
        }
        return out;
    }

    private static String webType(StubData.File f) {
        return f.isType("audio/") ? "mp3" : f.isType("video/") ? "video" : f.isType("image/") ? "photo" : "file";
    }

    /** Every word of the query is a word of the name, ignoring case. */
    private static boolean matches(String name, String query) {
        List<String> words = Arrays.asList(name.toLowerCase().split("[^a-z0-9]+"));
        for (String w : query.toLowerCase().trim().split("\\s+")) if (!w.isEmpty() && !words.contains(w)) return false;
        return !query.trim().isEmpty();
    }

    /** The query with each word one edit away from a known word replaced, or null. */
    private static String correct(String query) {
        Set<String> known = new LinkedHashSet<>();
        for (StubData.File f : StubData.FILES.values()) known.addAll(Arrays.asList(f.name.toLowerCase().split("[^a-z0-9]+")));
        StringBuilder out = new StringBuilder();
        boolean changed = false;
        for (String w : query.toLowerCase().trim().split("\\s+")) {
            String pick = w;
            if (!known.contains(w)) for (String k : known) if (distance(w, k) == 1) { pick = k; changed = true; break; }
            out.append(out.length() > 0 ? " " : "").append(pick);
        }
        return changed ? out.toString() : null;
    }

    private static int distance(String a, String b) {
        int[][] d = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++) d[i][0] = i;
        for (int j = 0; j <= b.length(); j++) d[0][j] = j;
        for (int i = 1; i <= a.length(); i++)
            for (int j = 1; j <= b.length(); j++)
                d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
        return d[a.length()][b.length()];
    }

    // ---- plumbing ----

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static String enc(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/plain", new byte[0]);
    }

    private static void json(HttpExchange ex, int code, JSONObject o) throws IOException {
        send(ex, code, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private StubServers() {}
}
