// Stand-in (not the real service): our own small replacement for the microblog API and the app's own server.
package com.obdavio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the two servers the app talks to, which cannot be had here:
 * <ul>
 * <li>the microblog API (OAuth 1.0 signed calls to the host named in service/microblog/*Api: timelines, statuses,
 * comments, reposts, favourites, private messages, friendships, users, lists, trends), and</li>
 * <li>the app's own server (ObdavioService, host under corp-site.example: sign-in, anonymous account, version check
 * and upgrade file, like / dislike, recommendations, keyword subscriptions and shield keywords, 晨报 channels,
 * statistics policy and upload),</li>
 * </ul>
 * plus the pictures and avatars its data names, drawn on request (PNG, and GIF for ".gif" names).
 * One in-memory store does the real work: what a request changes shows in the next replies. Its starting data is
 * stubs/standin-data.txt. The app reaches it only through the JVM proxy settings (http.proxyHost / http.proxyPort);
 * the server tells the hosts apart by the request's Host.
 * Run on its own: {@code StandInServer [port]} (prints the proxy settings to give the app).
 */
public final class StandInServer implements HttpHandler {
    private static final String APP_DOMAIN = "corp-site.example";
    /**
     * Every signature is checked with this one consumer secret, whatever oauth_consumer_key the
     * request sends; an OAuth 1.0 server picks the consumer secret by the consumer key.
     */
    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    private static final int PAGE = 20;

    static final class User {
        long id;
        String name, gender, location, description, password, token, secret;
        long created;
        boolean anonymous;
        final Set<Long> friends = new LinkedHashSet<>();
        final Map<String, List<Long>> lists = new LinkedHashMap<>();
        final List<Post> favorites = new ArrayList<>();
        final Map<String, List<String>> keywords = new HashMap<>();
        /** Ids up to which comments, mentions, messages and followers count as read (statuses/unread). */
        long readComments, readMentions, readMessages;
        int newFollowers;
    }

    static final class Post {
        long id, created;
        User user;
        String text, source = "<a href=\"http://" + APP_DOMAIN + "\">Obdavio</a>", channel;
        String pic;          // picture type ("png", "gif", "jpg") or null
        byte[] upload;       // uploaded picture bytes, for statuses/upload
        Post retweeted;
        int baseLikes, baseDislikes;
        final Set<Long> likers = new LinkedHashSet<>(), dislikers = new LinkedHashSet<>();
    }

    static final class Comment {
        long id, created;
        Post status;
        User user;
        String text;
        Comment reply;
    }

    static final class Message {
        long id, created;
        User sender, recipient;
        String text;
    }

    static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, User> byName = new HashMap<>();
    private final Map<String, User> byToken = new HashMap<>();
    private final List<Post> posts = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long nextUserId = 1001, nextId = 3400000001L;
    /** Newest app version offered by the version check, and the oldest one still allowed. */
    public String latestVersion = "1.0", minimumVersion = "0";
    /** Statistics report policy handed to the app (1 upload now, 2 keep on the device, 3 upload the log file). */
    public int reportPolicy = 1;
    /** Statistics logs the app has uploaded, one entry per upload. */
    public final List<String> uploadedLogs = new ArrayList<>();
    /** Prints one line per request. */
    boolean verbose;
    /** Host of the request being answered: the pictures and avatars its replies name are served there. */
    private String host;
    private HttpServer http;
    private ExecutorService pool;

    /** Loads the starting data file and serves on the loopback port given (0 = any free port). */
    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer();
        server.load(dataFile());
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/", server);
        server.pool = Executors.newCachedThreadPool();
        server.http.setExecutor(server.pool);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Points this JVM's HTTP proxy at the server, so every http:// request of the app reaches it. */
    public StandInServer useAsProxy() {
        System.setProperty("http.proxyHost", http.getAddress().getAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(port()));
        return this;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.verbose = true;
        System.out.println("stand-in servers listening; run the app with -Dhttp.proxyHost="
                + server.http.getAddress().getAddress().getHostAddress() + " -Dhttp.proxyPort=" + server.port());
    }

    /** stubs/standin-data.txt of the project folder (the working directory of Maven's runs), or -Dstandin.data. */
    private static Path dataFile() {
        return Paths.get(System.getProperty("standin.data", "stubs/standin-data.txt"));
    }

    // ------------------------------------------------------------------------------------------ starting data

    private void load(Path file) throws IOException {
        long now = System.currentTimeMillis();
        Map<String, User> userKeys = new HashMap<>();
        Map<String, Post> postKeys = new HashMap<>();
        Map<User, String> follows = new LinkedHashMap<>();
        Map<Post, String> retweets = new HashMap<>();
        List<Object> dated = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].trim();
            }
            switch (f[0]) {
                case "user": {
                    User u = newUser(f[2], f[6]);
                    u.gender = f[3];
                    u.location = f[4];
                    u.description = f[5];
                    u.created = now - 400L * 86400000L;
                    userKeys.put(f[1], u);
                    follows.put(u, f[7]);
                    break;
                }
                case "status":
                case "chenbao": {
                    boolean chenbao = f[0].equals("chenbao");
                    Post p = new Post();
                    p.user = userKeys.get(f[chenbao ? 3 : 2]);
                    p.created = now - Long.parseLong(f[chenbao ? 4 : 3]) * 60000L;
                    p.text = f[chenbao ? 5 : 4];
                    p.pic = f[chenbao ? 6 : 5].equals("-") ? null : f[chenbao ? 6 : 5];
                    p.channel = chenbao ? f[2] : null;
                    if (!chenbao && !f[6].equals("-")) {
                        retweets.put(p, f[6]);
                    }
                    postKeys.put(f[1], p);
                    dated.add(p);
                    break;
                }
                case "comment": {
                    Comment c = new Comment();
                    c.status = postKeys.get(f[1]);
                    c.user = userKeys.get(f[2]);
                    c.created = now - Long.parseLong(f[3]) * 60000L;
                    c.text = f[4];
                    dated.add(c);
                    break;
                }
                case "dm": {
                    Message m = new Message();
                    m.sender = userKeys.get(f[1]);
                    m.recipient = userKeys.get(f[2]);
                    m.created = now - Long.parseLong(f[3]) * 60000L;
                    m.text = f[4];
                    dated.add(m);
                    break;
                }
                case "fav":
                    userKeys.get(f[1]).favorites.add(0, postKeys.get(f[2]));
                    break;
                case "like":
                    postKeys.get(f[1]).baseLikes = Integer.parseInt(f[2]);
                    postKeys.get(f[1]).baseDislikes = Integer.parseInt(f[3]);
                    break;
                case "keyword":
                    keywords(userKeys.get(f[1]), f[2]).add(f[3]);
                    break;
                case "list": {
                    List<Long> members = new ArrayList<>();
                    for (String key : f[3].split(",")) {
                        members.add(userKeys.get(key).id);
                    }
                    userKeys.get(f[1]).lists.put(f[2], members);
                    break;
                }
                case "version":
                    latestVersion = f[1];
                    minimumVersion = f[2];
                    break;
                case "policy":
                    reportPolicy = Integer.parseInt(f[1]);
                    break;
                default:
                    throw new IOException("unknown record in " + file + ": " + line);
            }
        }
        for (Map.Entry<User, String> e : follows.entrySet()) {
            for (String key : e.getValue().split(",")) {
                if (!key.isEmpty()) {
                    e.getKey().friends.add(userKeys.get(key).id);
                }
            }
        }
        for (Map.Entry<Post, String> e : retweets.entrySet()) {
            e.getKey().retweeted = postKeys.get(e.getValue());
        }
        // Ids grow with time, as the API's do, so since_id / max_id paging follows the timeline.
        dated.sort((a, b) -> Long.compare(created(a), created(b)));
        for (Object o : dated) {
            if (o instanceof Post) {
                ((Post) o).id = nextId++;
                posts.add((Post) o);
            } else if (o instanceof Comment) {
                ((Comment) o).id = nextId++;
                comments.add((Comment) o);
            } else {
                ((Message) o).id = nextId++;
                messages.add((Message) o);
            }
        }
    }

    private static long created(Object o) {
        return o instanceof Post ? ((Post) o).created : o instanceof Comment ? ((Comment) o).created
                : ((Message) o).created;
    }

    private User newUser(String name, String password) {
        User u = new User();
        u.id = nextUserId++;
        u.name = name;
        u.password = password;
        u.token = hex(16);
        u.secret = hex(16);
        u.gender = "n";
        u.location = "";
        u.description = "";
        u.created = System.currentTimeMillis();
        users.put(u.id, u);
        byName.put(name, u);
        byToken.put(u.token, u);
        return u;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static List<String> keywords(User u, String type) {
        return u.keywords.computeIfAbsent(type, t -> new ArrayList<>());
    }

    // ------------------------------------------------------------------------------------------ HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = uri.getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(uri.getRawQuery(), params);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) {
                byte[] file = parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params);
                params.put("\0file", file == null ? null : new String(file, StandardCharsets.ISO_8859_1));
            } else if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.ISO_8859_1), params);
            }
            synchronized (this) {
                this.host = host;
                if (path.startsWith("/avatar/") || path.startsWith("/pic/")) {
                    reply = image(path);
                } else if (path.startsWith("/download/")) {
                    reply = upgradeFile(path);
                } else if (host.endsWith(APP_DOMAIN)) {
                    reply = appServer(ex.getRequestMethod(), path, params, body);
                } else {
                    reply = microblog(ex.getRequestMethod(), host, path, params);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = json(500, map("error", String.valueOf(e), "error_code", 500));
        }
        if (verbose) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.code);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Puts the text parts into params and returns the bytes of the file part, if any. */
    private static byte[] parseMultipart(byte[] body, String boundary, Map<String, String> params) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        byte[] file = null;
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, headEnd));
            if (!name.find()) {
                continue;
            }
            String content = part.substring(headEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, headEnd).contains("filename=")) {
                file = bytes;
            } else {
                params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    // ------------------------------------------------------------------------------------------ microblog API

    private Reply microblog(String method, String host, String path, Map<String, String> p) {
        User me = byToken.get(p.get("oauth_token"));
        if (me == null) {
            return apiError(401, 21301, "auth failed: unknown oauth_token", path);
        }
        if (!signatureValid(method, "http://" + host.toLowerCase(Locale.ROOT) + path, p, me.secret)) {
            return apiError(401, 40107, "signature does not match", path);
        }
        boolean post = method.equals("POST");
        Matcher m;
        switch (path) {
            case "/statuses/friends_timeline.json":
                return statusArray(me, page(filter(p2 -> p2.user == me || me.friends.contains(p2.user.id)), p));
            case "/statuses/user_timeline.json": {
                User u = p.containsKey("user_id") ? users.get(parseId(p.get("user_id"))) : me;
                return u == null ? apiError(400, 20003, "user does not exist", path)
                        : statusArray(me, page(filter(p2 -> p2.user == u), p));
            }
            case "/statuses/mentions.json":
                return statusArray(me, page(filter(p2 -> p2.text.contains("@" + me.name)), p));
            case "/statuses/repost_timeline.json": {
                long id = parseId(p.get("id"));
                return statusArray(me, page(filter(p2 -> p2.retweeted != null && p2.retweeted.id == id), p));
            }
            case "/statuses/comments.json": {
                long id = parseId(p.get("id"));
                return commentArray(me, page(filterComments(c -> c.status.id == id), p));
            }
            case "/statuses/comments_to_me.json":
                return commentArray(me, page(filterComments(c -> toMe(c, me)), p));
            case "/statuses/counts.json": {
                List<Object> out = new ArrayList<>();
                for (String id : String.valueOf(p.get("ids")).split(",")) {
                    Post s = findPost(parseId(id));
                    if (s != null) {
                        out.add(map("id", s.id, "comments", commentCount(s), "rt", repostCount(s)));
                    }
                }
                return json(200, out);
            }
            case "/statuses/unread.json":
                return json(200, unread(me, p));
            case "/statuses/reset_count.json":
                return post ? resetCount(me, p.get("type")) : notAllowed(path);
            case "/statuses/update.json":
            case "/statuses/upload.json":
                return post ? update(me, p, path) : notAllowed(path);
            case "/statuses/repost.json":
                return post ? repost(me, p, path) : notAllowed(path);
            case "/statuses/comment.json":
                return post ? comment(me, p, path) : notAllowed(path);
            case "/favorites.json":
                return statusArray(me, pageByNumber(me.favorites, p));
            case "/favorites/create.json": {
                Post s = findPost(parseId(p.get("id")));
                if (!post || s == null) {
                    return post ? apiError(400, 20101, "target weibo does not exist", path) : notAllowed(path);
                }
                if (me.favorites.contains(s)) {
                    return apiError(400, 20704, "this weibo is already in your favorites", path);
                }
                me.favorites.add(0, s);
                return json(200, status(s, me, true));
            }
            case "/direct_messages.json":
                return messageArray(pageByNumber(filterMessages(msg -> msg.recipient == me), p));
            case "/direct_messages/sent.json":
                return messageArray(pageByNumber(filterMessages(msg -> msg.sender == me), p));
            case "/friendships/show.json": {
                User source = p.containsKey("source_id") ? users.get(parseId(p.get("source_id"))) : me;
                User target = users.get(parseId(p.get("target_id")));
                if (source == null || target == null) {
                    return apiError(400, 20003, "user does not exist", path);
                }
                return json(200, map("source", relation(source, target), "target", relation(target, source)));
            }
            case "/friendships/create.json":
            case "/friendships/destroy.json": {
                User target = users.get(parseId(p.get("user_id")));
                if (!post || target == null || target == me) {
                    return post ? apiError(400, 20003, "user does not exist or is yourself", path) : notAllowed(path);
                }
                if (path.contains("create")) {
                    if (me.friends.add(target.id)) {
                        target.newFollowers++;
                    }
                } else {
                    me.friends.remove(target.id);
                }
                return json(200, user(target, me));
            }
            case "/users/show.json": {
                User u = p.containsKey("user_id") ? users.get(parseId(p.get("user_id"))) : byName.get(p.get("screen_name"));
                if (u == null) {
                    return apiError(400, 20003, "user does not exist", path);
                }
                Map<String, Object> out = user(u, me);
                List<Post> latest = filter(p2 -> p2.user == u);
                if (!latest.isEmpty()) {
                    out.put("tweet", status(latest.get(0), me, true));
                }
                return json(200, out);
            }
            case "/users/search.json": {
                String q = String.valueOf(p.get("q")).toLowerCase(Locale.ROOT);
                List<User> found = new ArrayList<>();
                for (User u : users.values()) {
                    if (!u.anonymous && u.name.toLowerCase(Locale.ROOT).contains(q)) {
                        found.add(u);
                    }
                }
                List<Object> out = new ArrayList<>();
                // the client counts search pages from 0
                for (User u : slice(found, (int) Math.max(0, parseId(p.get("page"))) + 1, count(p))) {
                    out.add(user(u, me));
                }
                return json(200, out);
            }
            case "/statuses/friends.json":
            case "/statuses/followers.json": {
                User u = p.containsKey("user_id") ? users.get(parseId(p.get("user_id"))) : me;
                if (u == null) {
                    return apiError(400, 20003, "user does not exist", path);
                }
                List<User> list = path.contains("friends") ? friendsOf(u) : followersOf(u);
                return json(200, cursorPage(list, p, me));
            }
            case "/trends/hourly.json":
                return json(200, trends());
            case "/trends/statuses.json": {
                String tag = "#" + p.get("trend_name") + "#";
                return statusArray(me, page(filter(p2 -> p2.text.contains(tag)), p));
            }
            default:
                break;
        }
        if ((m = Pattern.compile("/statuses/destroy/(\\d+)\\.json").matcher(path)).matches()) {
            Post s = findPost(Long.parseLong(m.group(1)));
            if (!post || s == null || s.user != me) {
                return post ? apiError(403, 20102, "not your own weibo or no such weibo", path) : notAllowed(path);
            }
            posts.remove(s);
            for (User u : users.values()) {
                u.favorites.remove(s);
            }
            return json(200, status(s, me, true));
        }
        if ((m = Pattern.compile("/favorites/destroy/(\\d+)\\.json").matcher(path)).matches()) {
            Post s = findPost(Long.parseLong(m.group(1)));
            if (!post || s == null || !me.favorites.remove(s)) {
                return post ? apiError(400, 20705, "this weibo is not in your favorites", path) : notAllowed(path);
            }
            return json(200, status(s, me, true));
        }
        if ((m = Pattern.compile("/(\\d+)/lists/([^/]+)/statuses\\.json").matcher(path)).matches()) {
            User owner = users.get(Long.parseLong(m.group(1)));
            List<Long> members = owner == null ? null : owner.lists.get(m.group(2));
            if (members == null) {
                return apiError(400, 20601, "list does not exist", path);
            }
            return statusArray(me, page(filter(p2 -> members.contains(p2.user.id)), p));
        }
        if ((m = Pattern.compile("/(\\d+)/([^/]+)/members\\.json").matcher(path)).matches()) {
            return listMembers(me, post, Long.parseLong(m.group(1)), m.group(2), p, path);
        }
        return apiError(404, 10014, "no such api", path);
    }

    /** Checks oauth_signature as OAuthSigner makes it (HMAC-SHA1 over the URL, host lower-cased and path as is, and sorted parameters). */
    private static boolean signatureValid(String method, String url, Map<String, String> p, String tokenSecret) {
        // oauth_signature_method is never read and HMAC-SHA1 is always used, whereas OAuth 1.0
        // signs with whichever method that parameter names.
        String given = p.get("oauth_signature");
        if (given == null) {
            return false;
        }
        List<String[]> list = new ArrayList<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().equals("oauth_signature") && !e.getKey().startsWith("\0")) {
                // Only the values are percent-encoded here; OAuth 1.0 encodes the parameter names
                // as well before sorting, which matters only for names with characters outside its
                // unreserved set.
                list.add(new String[] {e.getKey(), percentEncode(e.getValue())});
            }
        }
        list.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
        StringBuilder joined = new StringBuilder();
        for (String[] pair : list) {
            joined.append(joined.length() == 0 ? "" : "&").append(pair[0]).append('=').append(pair[1]);
        }
        String base = method.toUpperCase(Locale.ROOT) + "&" + percentEncode(url) + "&"
                + percentEncode(joined.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            String key = percentEncode(CONSUMER_SECRET) + "&" + percentEncode(tokenSecret);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "HmacSHA1"));
            byte[] digest = mac.doFinal(base.getBytes(StandardCharsets.US_ASCII));
            return Base64.getEncoder().encodeToString(digest).equals(given);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String percentEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A")
                .replace("%7E", "~");
    }

    private static long parseId(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private Post findPost(long id) {
        for (Post s : posts) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    /** Statuses passing the test, newest first. */
    private List<Post> filter(Predicate<Post> test) {
        List<Post> out = new ArrayList<>();
        for (int i = posts.size() - 1; i >= 0; i--) {
            if (test.test(posts.get(i))) {
                out.add(posts.get(i));
            }
        }
        return out;
    }

    private List<Comment> filterComments(Predicate<Comment> test) {
        List<Comment> out = new ArrayList<>();
        for (int i = comments.size() - 1; i >= 0; i--) {
            if (posts.contains(comments.get(i).status) && test.test(comments.get(i))) {
                out.add(comments.get(i));
            }
        }
        return out;
    }

    private List<Message> filterMessages(Predicate<Message> test) {
        List<Message> out = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (test.test(messages.get(i))) {
                out.add(messages.get(i));
            }
        }
        return out;
    }

    private static boolean toMe(Comment c, User me) {
        return c.user != me && (c.status.user == me || (c.reply != null && c.reply.user == me));
    }

    private static long idOf(Object o) {
        return o instanceof Post ? ((Post) o).id : o instanceof Comment ? ((Comment) o).id : ((Message) o).id;
    }

    /**
     * The API's paging over a newest-first list: since_id keeps newer items, max_id older ones (exclusive);
     * with either of them page is ignored, otherwise page (values below 1 count as 1) and count pick the slice.
     */
    private static <T> List<T> page(List<T> items, Map<String, String> p) {
        long since = Math.max(0, parseId(p.get("since_id")));
        long max = Math.max(0, parseId(p.get("max_id")));
        int count = count(p);
        List<T> out = new ArrayList<>();
        for (T item : items) {
            long id = idOf(item);
            if ((since == 0 || id > since) && (max == 0 || id < max)) {
                out.add(item);
            }
        }
        if (since > 0 || max > 0) {
            return new ArrayList<>(out.subList(0, Math.min(count, out.size())));
        }
        return slice(out, (int) Math.max(1, parseId(p.get("page"))), count);
    }

    private static <T> List<T> pageByNumber(List<T> items, Map<String, String> p) {
        return slice(items, (int) Math.max(1, parseId(p.get("page"))), count(p));
    }

    private static int count(Map<String, String> p) {
        long count = parseId(p.get("count"));
        return count > 0 ? (int) Math.min(count, 200) : PAGE;
    }

    private static <T> List<T> slice(List<T> items, int page, int count) {
        int from = Math.min(items.size(), (page - 1) * count);
        return new ArrayList<>(items.subList(from, Math.min(items.size(), from + count)));
    }

    private List<User> friendsOf(User u) {
        List<User> out = new ArrayList<>();
        for (Long id : u.friends) {
            out.add(users.get(id));
        }
        Collections.reverse(out);
        return out;
    }

    private List<User> followersOf(User u) {
        List<User> out = new ArrayList<>();
        for (User other : users.values()) {
            if (other.friends.contains(u.id)) {
                out.add(other);
            }
        }
        return out;
    }

    /** {"users":[...],"next_cursor":n,"previous_cursor":n}; cursor -1 (or none) is the start, next_cursor 0 the end. */
    private Map<String, Object> cursorPage(List<User> list, Map<String, String> p, User viewer) {
        int from = (int) Math.max(0, Math.min(list.size(), parseId(p.get("cursor"))));
        int to = Math.min(list.size(), from + count(p));
        List<Object> out = new ArrayList<>();
        for (User u : list.subList(from, to)) {
            out.add(user(u, viewer));
        }
        return map("users", out, "next_cursor", to < list.size() ? to : 0, "previous_cursor", from);
    }

    private Reply listMembers(User me, boolean post, long ownerId, String listId, Map<String, String> p, String path) {
        User owner = users.get(ownerId);
        if (owner == null) {
            return apiError(400, 20003, "user does not exist", path);
        }
        if (!post) {
            List<User> members = new ArrayList<>();
            for (Long id : owner.lists.getOrDefault(listId, Collections.emptyList())) {
                members.add(users.get(id));
            }
            return json(200, cursorPage(members, p, me));
        }
        if (owner != me) {
            return apiError(403, 20602, "not your own list", path);
        }
        User member = users.get(parseId(p.get("id")));
        if (member == null) {
            return apiError(400, 20003, "user does not exist", path);
        }
        List<Long> members = me.lists.computeIfAbsent(listId, k -> new ArrayList<>());
        if ("DELETE".equalsIgnoreCase(p.get("_method"))) {
            members.remove(member.id);
        } else if (!members.contains(member.id)) {
            members.add(member.id);
        }
        return json(200, map("id", listId, "name", listId, "member_count", members.size(), "user", user(me, me)));
    }

    private Reply update(User me, Map<String, String> p, String path) {
        String text = p.get("status");
        if (text == null || text.trim().isEmpty()) {
            return apiError(400, 20008, "content is null", path);
        }
        if (length(text) > 140) {
            return apiError(400, 20012, "text too long, please input text less than 140 characters", path);
        }
        Post s = newPost(me, text);
        String file = p.get("\0file");
        if (path.endsWith("upload.json")) {
            if (file == null || file.isEmpty()) {
                posts.remove(s);
                return apiError(400, 20006, "image is null", path);
            }
            s.upload = file.getBytes(StandardCharsets.ISO_8859_1);
            s.pic = file.startsWith("GIF8") ? "gif" : file.startsWith("\u0089PNG") ? "png" : "jpg";
        }
        return json(200, status(s, me, true));
    }

    /** A text's length as the client counts it: CJK and full-width characters 1, two others 1, a half rounded up. */
    private static int length(String text) {
        int full = 0;
        for (char ch : text.toCharArray()) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
            if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                    || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    || block == Character.UnicodeBlock.GENERAL_PUNCTUATION
                    || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                    || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
                full++;
            }
        }
        return full + (text.length() - full + 1) / 2;
    }

    private Post newPost(User me, String text) {
        Post s = new Post();
        s.id = nextId++;
        s.created = System.currentTimeMillis();
        s.user = me;
        s.text = text;
        posts.add(s);
        return s;
    }

    private Reply repost(User me, Map<String, String> p, String path) {
        Post target = findPost(parseId(p.get("id")));
        if (target == null) {
            return apiError(400, 20101, "target weibo does not exist", path);
        }
        String text = p.get("status");
        Post s = newPost(me, text == null || text.isEmpty() ? "转发微博" : text);
        s.retweeted = target.retweeted != null ? target.retweeted : target;
        if (target.retweeted != null && (text == null || text.isEmpty())) {
            s.text = "//@" + target.user.name + ":" + target.text;
        }
        int isComment = (int) Math.max(0, parseId(p.get("is_comment")));
        if ((isComment & 1) != 0) {
            addComment(me, target, s.text, null);
        }
        if ((isComment & 2) != 0 && target.retweeted != null) {
            addComment(me, target.retweeted, s.text, null);
        }
        return json(200, status(s, me, true));
    }

    private Reply comment(User me, Map<String, String> p, String path) {
        Post target = findPost(parseId(p.get("id")));
        String text = p.get("comment");
        if (target == null) {
            return apiError(400, 20101, "target weibo does not exist", path);
        }
        if (text == null || text.trim().isEmpty()) {
            return apiError(400, 20008, "content is null", path);
        }
        if (length(text) > 140) {
            return apiError(400, 20012, "text too long, please input text less than 140 characters", path);
        }
        Comment reply = null;
        for (Comment c : comments) {
            if (c.id == parseId(p.get("cid"))) {
                reply = c;
            }
        }
        Comment c = addComment(me, target, text, reply);
        if ("1".equals(p.get("comment_ori")) && target.retweeted != null) {
            addComment(me, target.retweeted, text, null);
        }
        return json(200, comment(c, me));
    }

    private Comment addComment(User me, Post target, String text, Comment reply) {
        Comment c = new Comment();
        c.id = nextId++;
        c.created = System.currentTimeMillis();
        c.user = me;
        c.status = target;
        c.text = text;
        c.reply = reply;
        comments.add(c);
        return c;
    }

    private Map<String, Object> unread(User me, Map<String, String> p) {
        int newStatus = 0;
        long since = parseId(p.get("since_id"));
        if ("1".equals(p.get("with_new_status")) && since > 0) {
            newStatus = filter(s -> s.id > since && (s.user == me || me.friends.contains(s.user.id))).isEmpty() ? 0 : 1;
        }
        int mentions = filter(s -> s.id > me.readMentions && s.user != me && s.text.contains("@" + me.name)).size();
        int toMe = filterComments(c -> c.id > me.readComments && toMe(c, me)).size();
        int dm = filterMessages(m -> m.id > me.readMessages && m.recipient == me).size();
        return map("comments", toMe, "mentions", mentions, "dm", dm, "followers", me.newFollowers,
                "new_status", newStatus);
    }

    /** type 1 comments, 2 mentions, 3 private messages, 4 new followers are marked read. */
    private Reply resetCount(User me, String type) {
        long last = nextId - 1;
        switch (String.valueOf(type)) {
            case "1":
                me.readComments = last;
                break;
            case "2":
                me.readMentions = last;
                break;
            case "3":
                me.readMessages = last;
                break;
            case "4":
                me.newFollowers = 0;
                break;
            default:
                return apiError(400, 10008, "type must be 1, 2, 3 or 4", "/statuses/reset_count.json");
        }
        return json(200, map("result", true));
    }

    /** Hourly trends: the #topics# of the last day's statuses, most used first. */
    private Map<String, Object> trends() {
        long since = System.currentTimeMillis() - 86400000L;
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Post s : filter(s -> s.created >= since)) {
            Matcher m = Pattern.compile("#([^#]+)#").matcher(s.text);
            while (m.find()) {
                counts.merge(m.group(1), 1, Integer::sum);
            }
        }
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
        sorted.sort((a, b) -> b.getValue() - a.getValue());
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Integer> e : sorted.subList(0, Math.min(10, sorted.size()))) {
            list.add(map("name", e.getKey(), "query", e.getKey(), "amount", e.getValue()));
        }
        String hour = new SimpleDateFormat("yyyy-MM-dd HH:00", Locale.US).format(new Date());
        return map("trends", map(hour, list), "as_of", System.currentTimeMillis() / 1000);
    }

    // ------------------------------------------------------------------------------------------ the app's server

    private Reply appServer(String method, String path, Map<String, String> p, byte[] body) {
        boolean post = method.equals("POST");
        // Changes need the account's token; reads also take the account named by user_id or user_name.
        User signedIn = byToken.get(p.get("token"));
        User me = signedIn != null ? signedIn : p.containsKey("user_id") ? users.get(parseId(p.get("user_id")))
                : byName.get(String.valueOf(p.get("user_name")));
        switch (path) {
            case "/account/login.json": {
                String name = p.get("username");
                String password = p.get("password");
                if (!post || name == null || name.trim().isEmpty() || password == null || password.isEmpty()) {
                    return post ? appError(400, "用户名和密码不能为空") : notAllowed(path);
                }
                User u = byName.get(name);
                if (u == null) {
                    u = newUser(name, password);
                } else if (u.anonymous || !password.equals(u.password)) {
                    return appError(401, "用户名或密码错误");
                }
                return json(200, map("status", 200, "result", credentials(u)));
            }
            case "/account/system.json": {
                if (!post) {
                    return notAllowed(path);
                }
                User u = newUser("游客" + nextUserId, null);
                u.anonymous = true;
                return json(200, map("status", 200, "result", credentials(u)));
            }
            case "/version/check.json": {
                String version = p.get("version");
                if (version == null) {
                    return appError(400, "缺少版本号");
                }
                int upgrade = compareVersions(version, minimumVersion) < 0 ? 1
                        : compareVersions(version, latestVersion) < 0 ? 2 : 0;
                return json(200, map("status", 200, "result", map("upgrade", upgrade, "version", latestVersion,
                        "url", "http://download." + APP_DOMAIN + "/download/obdavio-" + latestVersion + ".apk")));
            }
            case "/action/counts.json": {
                Map<String, Object> result = new LinkedHashMap<>();
                Matcher m = Pattern.compile("\\d+").matcher(String.valueOf(p.get("data")));
                while (m.find()) {
                    Post s = findPost(Long.parseLong(m.group()));
                    if (s != null) {
                        result.put(m.group(), List.of(s.baseLikes + s.likers.size(), s.baseDislikes + s.dislikers.size()));
                    }
                }
                return json(200, map("status", 200, "result", result));
            }
            case "/action/do.json": {
                Post s = findPost(parseId(p.get("id")));
                if (!post || signedIn == null || s == null) {
                    return post ? appError(signedIn == null ? 401 : 404, signedIn == null ? "请先登录" : "微博不存在")
                            : notAllowed(path);
                }
                Set<Long> voters = "1".equals(p.get("type")) ? s.likers : "2".equals(p.get("type")) ? s.dislikers : null;
                if (voters == null) {
                    return appError(400, "未知的操作类型");
                }
                if (!voters.add(signedIn.id)) {
                    return appError(409, "已经操作过了");
                }
                return json(200, map("status", 200));
            }
            case "/recommend/list.json": {
                User v = me;
                boolean follow = "follow".equals(p.get("type"));
                return timeline(p, v, s -> s.user != v && (s.baseLikes + s.likers.size() > 0
                        || commentCount(s) + repostCount(s) > 0) && (v == null || !s.dislikers.contains(v.id))
                        && (!follow || (v != null && v.friends.contains(s.user.id))));
            }
            case "/subscribe/timeline.json": {
                String keyword = p.get("keyword");
                if (keyword == null || keyword.isEmpty()) {
                    return appError(400, "缺少关键字");
                }
                return timeline(p, me, s -> s.text.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT)));
            }
            case "/chenbao/list.json":
                return chenbao(p, me);
            case "/keyword/list.json":
            case "/keyword/add.json":
            case "/keyword/delete.json": {
                String type = p.get("type");
                if (me == null || type == null || type.isEmpty()) {
                    return appError(me == null ? 401 : 400, me == null ? "请先登录" : "缺少关键字类型");
                }
                List<String> list = keywords(me, type);
                String keyword = p.get("keyword") == null ? "" : p.get("keyword").trim();
                if (path.equals("/keyword/list.json")) {
                    return json(200, map("status", 200, "result", list));
                }
                if (!post || signedIn == null || keyword.isEmpty()) {
                    return post ? appError(signedIn == null ? 401 : 400, signedIn == null ? "请先登录" : "关键字不能为空")
                            : notAllowed(path);
                }
                if (path.equals("/keyword/add.json") ? list.contains(keyword) : !list.contains(keyword)) {
                    return appError(409, path.equals("/keyword/add.json") ? "关键字已存在" : "关键字不存在");
                }
                if (path.equals("/keyword/add.json")) {
                    list.add(keyword);
                } else {
                    list.remove(keyword);
                }
                return json(200, map("status", 200, "result", list));
            }
            case "/stat/policy":
                return json(200, map("status", 200, "result", map("policy", reportPolicy)));
            case "/stat/upload": {
                if (!post) {
                    return notAllowed(path);
                }
                String log = p.containsKey("log") ? p.get("log") : new String(body, StandardCharsets.UTF_8);
                uploadedLogs.add(log);
                return json(200, map("status", 200, "result", map("received", log.length())));
            }
            default:
                return appError(404, "no such service: " + path);
        }
    }

    /** vip_group_id: the user's VIP list (特别关注) on the microblog side, its first list, made when it has none. */
    private static Map<String, Object> credentials(User u) {
        u.lists.computeIfAbsent(u.lists.isEmpty() ? "vip" : u.lists.keySet().iterator().next(), k -> new ArrayList<>());
        return map("uid", String.valueOf(u.id), "token", u.token, "secret", u.secret, "name", u.name,
                "vip_group_id", u.lists.keySet().iterator().next());
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? (int) Math.max(0, parseId(x[i])) : 0,
                    i < y.length ? (int) Math.max(0, parseId(y[i])) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /**
     * A snapshot timeline of the app server (recommendations, keyword subscriptions): ts is the time of the newest
     * status in a snapshot. "new" gives the statuses newer than ts (all, from page 1, when ts is absent) and the ts
     * of now; "old" gives page `page` of the snapshot at ts and the same ts. The viewer's shield keywords apply.
     */
    private Reply timeline(Map<String, String> p, User viewer, Predicate<Post> test) {
        if (!"json".equals(p.getOrDefault("format", "json"))) {
            return appError(400, "只支持json格式");
        }
        List<String> shield = viewer == null ? Collections.emptyList() : keywords(viewer, "shield");
        List<Post> all = filter(s -> test.test(s) && shield.stream().noneMatch(s.text::contains));
        long ts = parseId(p.get("ts"));
        long newest = all.isEmpty() ? Math.max(ts, 0) : all.get(0).created;
        List<Post> chosen;
        if ("old".equals(p.get("direction")) && ts > 0) {
            chosen = slice(filterList(all, s -> s.created <= ts), (int) Math.max(1, parseId(p.get("page"))), count(p));
            newest = ts;
        } else {
            chosen = slice(ts > 0 ? filterList(all, s -> s.created > ts) : all, 1, count(p));
        }
        return groups(p, viewer, chosen, map("status", 200, "ts", String.valueOf(newest)));
    }

    private static List<Post> filterList(List<Post> list, Predicate<Post> test) {
        List<Post> out = new ArrayList<>();
        for (Post s : list) {
            if (test.test(s)) {
                out.add(s);
            }
        }
        return out;
    }

    /** A 晨报 channel: its own items and every status naming the channel; since_id newer (it wins), max_id older. */
    private Reply chenbao(Map<String, String> p, User viewer) {
        String catalog = p.get("catalog");
        if (catalog == null || catalog.isEmpty()) {
            return appError(400, "缺少频道");
        }
        if (!"json".equals(p.getOrDefault("format", "json"))) {
            return appError(400, "只支持json格式");
        }
        List<Post> items = filter(s -> catalog.equals(s.channel) || s.text.contains(catalog));
        Map<String, String> paging = new HashMap<>(p);
        paging.remove("page");
        if (parseId(p.get("since_id")) > 0) {
            paging.remove("max_id");
        }
        return groups(p, viewer, page(items, paging), map("status", 200));
    }

    private Reply groups(Map<String, String> p, User viewer, List<Post> chosen, Map<String, Object> reply) {
        List<Object> result = new ArrayList<>();
        for (Post s : chosen) {
            List<Object> relate = new ArrayList<>();
            if ("1".equals(p.get("relate"))) {
                for (Post r : filter(r -> r.retweeted == s)) {
                    relate.add(status(r, viewer, true));
                }
            }
            result.add(map("main", status(s, viewer, true), "relate", relate));
        }
        reply.put("count", result.size());
        reply.put("result", result);
        String callback = p.get("callback");
        String body = toJson(reply);
        return new Reply(200, "application/json; charset=utf-8", (callback == null || callback.isEmpty() ? body
                : callback + "(" + body + ")").getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------------------------------ JSON objects

    private int commentCount(Post s) {
        return filterComments(c -> c.status == s).size();
    }

    private int repostCount(Post s) {
        return filter(r -> r.retweeted == s).size();
    }

    private static String date(long time) {
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date(time));
    }

    private String avatar(User u, int size) {
        return "http://" + host + "/avatar/" + u.id + "/" + size + "/a" + u.id + ".png";
    }

    private Map<String, Object> status(Post s, User viewer, boolean withRetweet) {
        Map<String, Object> o = map("created_at", date(s.created), "id", s.id, "text", s.text, "source", s.source,
                "favorited", viewer != null && viewer.favorites.contains(s), "truncated", false,
                "in_reply_to_status_id", "", "in_reply_to_user_id", "", "in_reply_to_screen_name", "");
        if (s.pic != null) {
            String base = "http://" + host + "/pic/";
            o.put("thumbnail_pic", base + "thumbnail/" + s.id + "t." + s.pic);
            o.put("bmiddle_pic", base + "bmiddle/" + s.id + "m." + s.pic);
            o.put("original_pic", base + "large/" + s.id + "l." + s.pic);
        }
        o.put("user", user(s.user, viewer));
        if (withRetweet && s.retweeted != null) {
            o.put("retweeted_status", status(s.retweeted, viewer, false));
        }
        return o;
    }

    private Map<String, Object> user(User u, User viewer) {
        int statuses = filter(s -> s.user == u).size();
        return map("id", u.id, "screen_name", u.name, "name", u.name, "province", "11", "city", "1",
                "location", u.location, "description", u.description, "url", "", "profile_image_url", avatar(u, 50),
                "domain", "", "gender", u.gender, "followers_count", followersOf(u).size(),
                "friends_count", u.friends.size(), "statuses_count", statuses, "favourites_count", u.favorites.size(),
                "created_at", date(u.created), "following", viewer != null && viewer.friends.contains(u.id),
                "verified", false, "allow_all_act_msg", false, "geo_enabled", false);
    }

    private Map<String, Object> relation(User a, User b) {
        return map("id", a.id, "screen_name", a.name, "following", a.friends.contains(b.id),
                "followed_by", b.friends.contains(a.id), "notifications_enabled", false);
    }

    private Map<String, Object> comment(Comment c, User viewer) {
        Map<String, Object> o = map("id", c.id, "created_at", date(c.created), "text", c.text,
                "source", c.status.source, "favorited", false, "truncated", false, "in_reply_to_status_id", "",
                "in_reply_to_user_id", "", "in_reply_to_screen_name", "", "user", user(c.user, viewer),
                "status", status(c.status, viewer, true));
        if (c.reply != null) {
            o.put("reply_comment", map("id", c.reply.id, "created_at", date(c.reply.created), "text", c.reply.text,
                    "user", user(c.reply.user, viewer)));
        }
        return o;
    }

    private Reply statusArray(User viewer, List<Post> list) {
        List<Object> out = new ArrayList<>();
        for (Post s : list) {
            out.add(status(s, viewer, true));
        }
        return json(200, out);
    }

    private Reply commentArray(User viewer, List<Comment> list) {
        List<Object> out = new ArrayList<>();
        for (Comment c : list) {
            out.add(comment(c, viewer));
        }
        return json(200, out);
    }

    private Reply messageArray(List<Message> list) {
        List<Object> out = new ArrayList<>();
        for (Message m : list) {
            out.add(map("id", m.id, "text", m.text, "sender_id", m.sender.id, "recipient_id", m.recipient.id,
                    "sender_screen_name", m.sender.name, "recipient_screen_name", m.recipient.name,
                    "created_at", date(m.created), "sender", user(m.sender, m.recipient),
                    "recipient", user(m.recipient, m.sender)));
        }
        return json(200, out);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Reply json(int code, Object value) {
        return new Reply(code, "application/json; charset=utf-8", toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply apiError(int code, int errorCode, String error, String request) {
        return json(code, map("request", request, "error_code", errorCode, "error", errorCode + ":" + error));
    }

    private static Reply appError(int status, String error) {
        return json(status, map("status", status, "error", error));
    }

    private static Reply notAllowed(String path) {
        return apiError(405, 10021, "HTTP method is not supported for this request", path);
    }

    /** Writes JSON; characters outside ASCII are written as \\u escapes, so any reader charset reads them right. */
    static String toJson(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map) {
            sb.append('{');
            Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) v).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<?, ?> e = it.next();
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sb.append(it.hasNext() ? "," : "");
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            for (int i = 0; i < ((List<?>) v).size(); i++) {
                sb.append(i > 0 ? "," : "");
                write(sb, ((List<?>) v).get(i));
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            sb.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20 || c > 0x7e) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }

    // ------------------------------------------------------------------------------------------ pictures, upgrade

    /**
     * /avatar/{uid}/{50|180}/a{uid}.png and /pic/{thumbnail|bmiddle|large}/{id}{t|m|l}.{png|gif|jpg}: uploaded
     * pictures come back as sent; the others are drawn, one colour per user or status.
     */
    private Reply image(String path) {
        String[] parts = path.split("/");
        String name = parts[parts.length - 1];
        boolean gif = name.endsWith(".gif");
        int w, h;
        long seed;
        if (parts[1].equals("avatar") && parts.length == 5 && users.containsKey(parseId(parts[2]))) {
            w = h = parts[3].equals("180") ? 180 : 50;
            seed = parseId(parts[2]);
        } else if (parts[1].equals("pic") && parts.length == 4) {
            Post s = findPost(parseId(name.replaceAll("\\D.*$", "")));
            if (s == null || s.pic == null) {
                return apiError(404, 20101, "no such picture", path);
            }
            if (s.upload != null) {
                return new Reply(200, "image/" + (s.pic.equals("jpg") ? "jpeg" : s.pic), s.upload);
            }
            w = parts[2].equals("thumbnail") ? 120 : parts[2].equals("bmiddle") ? 440 : 800;
            h = w * 3 / 4;
            seed = s.id;
        } else {
            return apiError(404, 20101, "no such picture", path);
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((seed * 37 % 360) / 360f, 0.45f, 0.9f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillOval(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, gif ? "gif" : "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, gif ? "image/gif" : "image/png", out.toByteArray());
    }

    /** The package the version check points at: a zip (as an .apk is) holding the version it offers. */
    private Reply upgradeFile(String path) {
        if (!path.equals("/download/obdavio-" + latestVersion + ".apk")) {
            return appError(404, "no such file");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write(("Manifest-Version: 1.0\nVersion: " + latestVersion + "\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("assets/padding.bin"));
            byte[] padding = new byte[64 * 1024];
            random.nextBytes(padding);
            zip.write(padding);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, "application/vnd.android.package-archive", bytes.toByteArray());
    }
}
