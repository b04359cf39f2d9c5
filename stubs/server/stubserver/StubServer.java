/*
 * A stand-in for the app's server, which can't be had. It serves the JSON API under /api/ and plain
 * web pages under /web/ from the seed file stubs/server/seed.json, keeping all state in memory.
 */
package stubserver;

import com.norrozo.yuantai.net.UrlUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local HTTP server the app talks to in tests, holding in memory an address tree (city, community,
 * building, unit, house), accounts, notices, posts and pictures, all loaded from seed.json by
 * start(). Each request waits 30 ms and is then handled under the class lock. /api/ actions are
 * dispatched by UrlUtil's ACTION constants, with parameters taken from the query plus a form or
 * multipart body. /web/ serves a small HTML page for each ACTION_ITEM page name. stop() drops the
 * socket so tests can make calls fail, and textedCode() exposes the verification code that would
 * have been texted.
 */
public final class StubServer {
    private static final Path SEED = Paths.get("stubs", "server", "seed.json");
    private static final String[] LEVELS = {"cities", "communities", "buildings", "units", "houses"};
    private static final int CITY = 0, COMMUNITY = 1, BUILDING = 2, UNIT = 3, HOUSE = 4;
    private static final int PAGE_SIZE = 10;
    private static final long LATENCY_MS = 30;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("(?im)^content-disposition:.*?\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?im)^content-disposition:.*?\\bfilename=\"([^\"]*)\"");
    private static final byte[] BLANK_LINE = {'\r', '\n', '\r', '\n'};
    private static final Set<String> PAGES = pages();
    private static final Random RANDOM = new Random();

    private static HttpServer server;
    private static final List<Map<String, Place>> places = new ArrayList<>();
    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, JSONArray> notices = new HashMap<>();
    private static final Map<String, NavigableMap<Integer, JSONObject>> posts = new HashMap<>();
    private static final Map<String, byte[]> pictures = new HashMap<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static int nextPostId;

    /** Binds the server once (quietly leaving it to another instance holding the port) and resets its state to the seed. */
    public static synchronized void start() {
        try {
            if (server == null) {
                URI host = URI.create(UrlUtil.HOST);
                HttpServer created = HttpServer.create(new InetSocketAddress("127.0.0.1", host.getPort() < 0 ? 80 : host.getPort()), 0);
                created.createContext("/", StubServer::handle);
                created.setExecutor(Executors.newFixedThreadPool(4, task -> {
                    Thread thread = new Thread(task, "stub-server");
                    thread.setDaemon(true);
                    return thread;
                }));
                created.start();
                server = created;
            }
            load();
        } catch (BindException e) {
            // another instance (e.g. from a second class loader) serves the port and keeps its own state
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("bad seed file " + SEED, e);
        }
    }

    /** Stops serving, as when the server can't be reached; start() serves again. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void load() throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(SEED), StandardCharsets.UTF_8));
        places.clear();
        for (int level = 0; level < LEVELS.length; level++) {
            places.add(new LinkedHashMap<String, Place>());
        }
        accounts.clear();
        notices.clear();
        posts.clear();
        pictures.clear();
        codes.clear();
        nextPostId = 1;
        addPlaces(seed, CITY, new String[0]);
        JSONArray list = seed.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject account = list.getJSONObject(i);
            accounts.put(account.getString("USER_ID"), new Account(account.getString("PWD"), account.getString("HOUSE")));
        }
    }

    private static void addPlaces(JSONObject parent, int level, String[] parentPath) throws JSONException {
        JSONArray list = parent.getJSONArray(LEVELS[level]);
        for (int i = 0; i < list.length(); i++) {
            JSONObject node = list.getJSONObject(i);
            String[] path = Arrays.copyOf(parentPath, level + 1);
            path[level] = node.getString("KEY");
            places.get(level).put(path[level], new Place(node, path));
            if (level == COMMUNITY) {
                List<JSONObject> sorted = objects(node.getJSONArray("notices"));
                Collections.sort(sorted, (a, b) -> b.optString("PublishDateString").compareTo(a.optString("PublishDateString")));
                notices.put(path[level], new JSONArray(sorted));
                NavigableMap<Integer, JSONObject> byId = new TreeMap<>(Collections.reverseOrder());
                for (JSONObject post : objects(node.getJSONArray("posts"))) {
                    int id = Integer.parseInt(post.getString("BLOG_ID"));
                    byId.put(id, post);
                    nextPostId = Math.max(nextPostId, id + 1);
                }
                posts.put(path[level], byId);
            }
            if (level < HOUSE) {
                addPlaces(node, level + 1, path);
            }
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            // A reply takes a moment, as across a network: a screen that asks and then clears its
            // fields (IdentityFragment) relies on the clearing coming first.
            Thread.sleep(LATENCY_MS);
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            synchronized (StubServer.class) {
                if (path.startsWith("/api/")) {
                    reply = api(path.substring(5), params, body, exchange.getRequestHeaders().getFirst("Content-Type"));
                } else if (path.startsWith("/web/")) {
                    reply = web(path.substring(5), params);
                } else {
                    reply = Reply.NOT_FOUND;
                }
            }
        } catch (Exception e) {
            reply = refuse(400, "请求有误");
        }
        if (reply.type != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
        }
        exchange.sendResponseHeaders(reply.status, reply.body == null ? -1 : reply.body.length);
        if (reply.body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private static Reply api(String action, Map<String, String> p, byte[] body, String type) throws IOException, JSONException {
        Map<String, byte[]> files = new HashMap<>();
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            multipart(body, type, p, files);
        } else {
            p.putAll(form(new String(body, StandardCharsets.UTF_8)));
        }
        switch (action) {
            case UrlUtil.ACTION_LOGIN: return login(p);
            case UrlUtil.ACTION_ACCOUNT_VARCODE: return varCode(p);
            case UrlUtil.ACTION_ACCOUNT_CHANGEPWD: return changePwd(p);
            case UrlUtil.ACTION_REGISTER: return register(p);
            case UrlUtil.ACTION_GET_CITY: return places(CITY, p);
            case UrlUtil.ACTION_GET_COMMUNITY: return places(COMMUNITY, p, "CITY");
            case UrlUtil.ACTION_GET_BUILDING: return places(BUILDING, p, "UID");
            case UrlUtil.ACTION_GET_UNIT: return places(UNIT, p, "UID", "BUILDINGID");
            case UrlUtil.ACTION_GET_HOUSES: return places(HOUSE, p, "UID", "BUILDINGID", "UNIT");
            case UrlUtil.ACTION_GET_HOUSE_PHONE: return housePhone(p);
            case UrlUtil.ACTION_GET_NOTICE: return Reply.json(200, notices.getOrDefault(arg(p, "UID"), new JSONArray()));
            case UrlUtil.ACTION_TAKE_TOPTENBLOG: return posts(p, true);
            case UrlUtil.ACTION_TAKE_BOTTOMTENBLOG: return posts(p, false);
            case UrlUtil.ACTION_SEND_TAKEPHOTO: return sendPost(p, files);
            case UrlUtil.ACTION_BLOG_IMG: return Reply.image(pictures.get(arg(p, "id")));
            case UrlUtil.ACTION_BLOG_GET_USER_IMG: return Reply.image(accounts.containsKey(arg(p, "uid")) ? accounts.get(arg(p, "uid")).photo : null);
            case UrlUtil.ACTION_BLOG_USER_IMG: return uploadHead(p, files);
            default: return Reply.NOT_FOUND;
        }
    }

    private static Reply login(Map<String, String> p) {
        Account account = accounts.get(arg(p, "UserID"));
        if (account == null || !account.pwd.equals(arg(p, "Pwd"))) {
            return refuse(200, "账号或密码错误");
        }
        Place community = places.get(COMMUNITY).get(places.get(HOUSE).get(account.house).path[COMMUNITY]);
        return ok("HOUSEID", account.house, "COMMUNITYID", community.key(), "COMMUNITYName", community.node.optString("TXT"));
    }

    private static Reply varCode(Map<String, String> p) {
        String user = arg(p, "UserID");
        if (!user.matches("\\d{11}")) {
            return refuse(200, "手机号码格式不正确");
        }
        codes.put(user, String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000)));
        return ok();
    }

    /** The last code texted to the number: no SMS is sent, so its inbox is read here. */
    public static synchronized String textedCode(String phone) {
        return codes.get(phone);
    }

    /** Whether the request carries the code last texted to its UserID; a right code is used up. */
    private static boolean codeMatches(Map<String, String> p) {
        return codes.remove(arg(p, "UserID"), arg(p, "VarCode"));
    }

    private static Reply changePwd(Map<String, String> p) {
        Account account = accounts.get(arg(p, "UserID"));
        if (account == null) {
            return refuse(200, "账号不存在");
        }
        if (!codeMatches(p)) {
            return refuse(200, "验证码错误");
        }
        account.pwd = arg(p, "Pwd");
        return ok();
    }

    private static Reply register(Map<String, String> p) {
        String user = arg(p, "UserID");
        if (accounts.containsKey(user)) {
            return refuse(200, "该账号已注册");
        }
        Place house = places.get(HOUSE).get(arg(p, "HouseID"));
        if (house == null || !house.path[COMMUNITY].equals(arg(p, "ComID"))) {
            return refuse(200, "房屋不存在");
        }
        if (!codeMatches(p)) {
            return refuse(200, "验证码错误");
        }
        accounts.put(user, new Account(arg(p, "Pwd"), house.key()));
        return ok();
    }

    /** The places of one level whose ancestors (the levels right above it) match the parent ids sent. */
    private static Reply places(int level, Map<String, String> p, String... parents) {
        JSONArray out = new JSONArray();
        for (Place place : places.get(level).values()) {
            boolean match = true;
            for (int i = 0; i < parents.length; i++) {
                match &= place.path[level - parents.length + i].equals(arg(p, parents[i]));
            }
            if (match) {
                out.put(json("KEY", place.key(), "TXT", place.node.optString("TXT"), "NAME", place.node.optString("NAME")));
            }
        }
        return Reply.json(200, out);
    }

    private static Reply housePhone(Map<String, String> p) {
        Place house = places.get(HOUSE).get(arg(p, "HOUSEID"));
        if (house == null || !house.path[COMMUNITY].equals(arg(p, "UID"))) {
            return refuse(200, "房屋不存在");
        }
        return ok("CONTACT_INFO", house.node.optString("PHONE"));
    }

    /** Newest first: the newest page, or the page just newer (top) or older (bottom) than the post id sent. */
    private static Reply posts(Map<String, String> p, boolean newer) {
        NavigableMap<Integer, JSONObject> list = posts.get(arg(p, "COMMUNITYID"));
        String from = arg(p, "USER_ID");
        if (list == null) {
            list = Collections.emptyNavigableMap();
        } else if (!from.isEmpty()) {
            int id = Integer.parseInt(from.trim());
            list = newer ? list.headMap(id, false) : list.tailMap(id, false);
        }
        JSONArray out = new JSONArray();
        for (JSONObject post : list.values()) {
            if (out.length() == PAGE_SIZE) {
                break;
            }
            out.put(post);
        }
        return Reply.json(200, out);
    }

    private static Reply sendPost(Map<String, String> p, Map<String, byte[]> files) {
        String user = arg(p, "_uid");
        String content = arg(p, "content");
        byte[] picture = files.get("img");
        NavigableMap<Integer, JSONObject> list = posts.get(arg(p, "_cid"));
        String problem = !accounts.containsKey(user) ? "账号不存在" : list == null ? "社区不存在"
                : content.trim().isEmpty() ? "内容不能为空" : picture == null || picture.length == 0 ? "请选择图片" : null;
        if (problem != null) {
            return refuse(200, problem);
        }
        String pictureId = String.valueOf(pictures.size() + 1);
        pictures.put(pictureId, picture);
        int id = nextPostId++;
        list.put(id, json("BLOG_ID", String.valueOf(id), "USER_ID", user, "GOOD", "0", "Bad", "0", "CONTENT", content,
                "M_BLOG_COMMENTS_COUNT", "0", "M_BLOG_IMGs", pictureId, "DisplayDate", LocalDateTime.now().format(DATE)));
        return ok();
    }

    private static Reply uploadHead(Map<String, String> p, Map<String, byte[]> files) {
        Account account = accounts.get(arg(p, "_uid"));
        byte[] photo = files.get("userPhoto");
        String problem = account == null ? "账号不存在" : photo == null || photo.length == 0 ? "请选择图片" : null;
        if (problem != null) {
            return refuse(400, problem);
        }
        account.photo = photo;
        return ok();
    }

    private static Reply web(String page, Map<String, String> q) {
        if (!PAGES.contains(page)) {
            return Reply.NOT_FOUND;
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(escape(page)).append("</title></head><body>\n<h1>").append(escape(page)).append("</h1>\n");
        line(html, "账号", arg(q, "account"));
        line(html, "社区", label(COMMUNITY, arg(q, "communityID")));
        line(html, "房屋", label(HOUSE, arg(q, "houseID")));
        if (q.containsKey("id")) {
            line(html, "编号", arg(q, "id"));
        }
        html.append("</body></html>\n");
        return new Reply(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String label(int level, String key) {
        Place place = places.get(level).get(key);
        return place == null ? key : place.node.optString("NAME") + " (" + key + ")";
    }

    private static void line(StringBuilder html, String name, String value) {
        html.append("<p>").append(name).append("：").append(escape(value)).append("</p>\n");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** Fills params with the text parts and files with the raw bytes of every part, by part name. */
    private static void multipart(byte[] body, String type, Map<String, String> params, Map<String, byte[]> files) {
        Matcher boundary = BOUNDARY.matcher(type);
        if (!boundary.find()) {
            return;
        }
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int after = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        after = after < 0 ? -1 : after + delimiter.length - 2;
        while (after >= 0 && after + 1 < body.length && !(body[after] == '-' && body[after + 1] == '-')) {
            int blank = indexOf(body, BLANK_LINE, after);
            int end = blank < 0 ? -1 : indexOf(body, delimiter, blank + BLANK_LINE.length);
            if (end < 0) {
                return;
            }
            String headers = new String(body, after, blank - after, StandardCharsets.UTF_8);
            Matcher name = NAME.matcher(headers);
            if (name.find()) {
                byte[] data = Arrays.copyOfRange(body, blank + BLANK_LINE.length, end);
                files.put(name.group(1), data);
                if (!FILENAME.matcher(headers).find()) {
                    params.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            after = end + delimiter.length;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> form(String raw) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String arg(Map<String, String> params, String name) {
        String value = params.get(name);
        return value == null ? "" : value;
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static JSONObject json(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new JSONObject(map);
    }

    private static Reply ok(Object... keysAndValues) {
        Object[] all = new Object[keysAndValues.length + 2];
        all[0] = "Result";
        all[1] = true;
        System.arraycopy(keysAndValues, 0, all, 2, keysAndValues.length);
        return Reply.json(200, json(all));
    }

    private static Reply refuse(int status, String message) {
        return Reply.json(status, json("Result", false, "ReturnMsg", message));
    }

    /** The web page file names of UrlUtil's ACTION_ITEM_* constants, without their query. */
    private static Set<String> pages() {
        Set<String> pages = new HashSet<>();
        for (Field field : UrlUtil.class.getFields()) {
            if (field.getName().startsWith("ACTION_ITEM_")) {
                try {
                    pages.add(String.valueOf(field.get(null)).split("\\?")[0]);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return pages;
    }

    /** A node of the address tree; path holds its own key and those of the places above it, city first. */
    private static final class Place {
        final JSONObject node;
        final String[] path;

        Place(JSONObject node, String[] path) {
            this.node = node;
            this.path = path;
        }

        String key() {
            return path[path.length - 1];
        }
    }

    private static final class Account {
        String pwd;
        final String house;
        byte[] photo;

        Account(String pwd, String house) {
            this.pwd = pwd;
            this.house = house;
        }
    }

    private static final class Reply {
        static final Reply NOT_FOUND = new Reply(404, null, null);

        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply image(byte[] bytes) {
            return bytes == null ? NOT_FOUND : new Reply(200, "image/jpeg", bytes);
        }
    }
}
