/*
 * Stand-in for the five online music servers ("second" to "sixth") of the musicdownloader app.
 * ONE program serves all five on 127.0.0.1, JDK only (com.sun.net.httpserver), no libraries.
 *
 * BASE = the base URL given to the program (default http://127.0.0.1:8089, the build setting
 * servers.url compiled into native-lib as SERVERS_URL). Every link in an answer starts with BASE.
 * Start/stop:
 *   program:     java -cp target/classes servers.MusicServers [PORT | BASE]   (default 8089)
 *   in-process:  MusicServers s = MusicServers.start(8089);  ...  s.stop();   (or start("http://..."),
 *                start(0) = free port; s.baseUrl() / s.port() tell which). s is AutoCloseable.
 *
 * Common rules for every .../search route:
 *   - the query (parameter named below) matches songs whose title or artist contains it,
 *     case-insensitively, after trimming; an absent or blank query matches nothing (empty list).
 *   - page: 1-based, absent = 1, 10 songs a page; a page past the end is an empty list;
 *     a page that is not an integer >= 1 gives 400.
 *   - JSON is UTF-8 (application/json; charset=utf-8); unknown paths give 404.
 * Errors for tests: MusicServers.setFailing("fourth", true) makes every route of that server answer
 *   500 (clearFailing() resets all); and, also when run as a program, a query equal to "error"
 *   (case-insensitive) makes that search answer 500.
 * Audio: BASE/<server>/audio/<key>.mp3 is a real MP3 (silent MPEG-1 Layer III, 128 kbps, 44.1 kHz,
 *   joint stereo, 417-byte frames, no ID3 tag) whose duration is the song's length (3..8 s);
 *   Content-Type audio/mpeg, Content-Length set, single "Range: bytes=a-b" answered with 206,
 *   HEAD supported. "?download=1" adds Content-Disposition: attachment. Unknown key: 404.
 * Covers: BASE/<server>/cover/<key>.png is a 96x96 PNG (image/png). Unknown key: 404.
 *
 * SECOND  GET BASE/second/search?keyword=<q>&page=<n>
 *   Header Referer must be BASE/second/ (its path must be "/second/"), else 403.
 *   Answer {"data":[{"song_id":2001,"song_name":"..","album_logo":"BASE/second/cover/2001.png",
 *                    "artist_name":"..","listen_file":"BASE/second/audio/2001.mp3"}, ...]}
 *   (SecondSong; no duration field is sent.) 12 songs.
 * THIRD   GET BASE/third/search?w=<q>&p=<n>
 *   Header Referer must be BASE/third/ (path "/third/"), else 403.
 *   Answer {"data":[{"songid":3001,"songmid":"003kTs00003001","title":"..","artist":"..",
 *                    "albummid":"002kTa00000301","interval":5}, ...]}   interval = seconds.
 *   Cover of a ThirdSong = getThirdServerImageUrl() + albummid + ".png"  (BASE/third/cover/<albummid>.png).
 *   POST BASE/third/songinfo   body = Gson JSON of model TestData (any songmid; no Referer needed;
 *   other methods 405, a body without "songmid":["..."] 400). Answer (model Status):
 *     {"code":0,"req":{"code":0,"data":{"sip":["BASE/third/audio/"],"thirdip":["BASE/third/audio/"],
 *      "testfilewifi":"<songmid[0]>.mp3","testfile2g":"<songmid[0]>.mp3","expiration":80400}}}
 *   Playable/downloadable link of a ThirdSong:  link = sip[0] + songmid + ".mp3"
 *     (so sip[0] + testfilewifi is the link of the song whose mid was sent; the mid the app sends
 *      does not matter, one songinfo call gives sip[0] for all songs). 8 songs on 4 albums.
 * FOURTH  GET BASE/fourth/search?namesearch=<q>&page=<n>
 *   Answer a plain JSON array (FourthSong): [{"id":4001,"name":"..","image":"BASE/fourth/cover/4001.png",
 *     "artist_name":"..","audio":"BASE/fourth/audio/4001.mp3",
 *     "audiodownload":"BASE/fourth/audio/4001.mp3?download=1"}, ...]
 *   25 songs: "summer" matches 22 (pages 1,2 = 10, page 3 = 2, page 4 = []), "lone pine" 3.
 * FIFTH   GET BASE/fifth/search?q=<q>&page=<n>
 *   Header X-Api-Key: musicdownloader-fifth (getFifthServerHeader()) required, else 403.
 *   Answer {"results":[{"id":5001,"title":"Artist - Title","high_quality_url":"BASE/fifth/audio/5001.mp3",
 *     "length":5}, ...]}   length = seconds. Titles carry the artist ("Nova Lane - Crystal Bay"). 6 songs.
 * SIXTH   GET BASE/sixth/search?s=<q>&page=<n>   Answer an HTML page (text/html; charset=utf-8).
 *   The song elements are  li.item_song  (jsoup: doc.select("li.item_song")); the page has other
 *   <li>s (menu) that are not songs. Each song element is exactly:
 *     <li class="item_song"><a href="BASE/sixth/audio/6001.mp3"><img data-src="BASE/sixth/cover/6001.png"
 *       alt=""></a><h3 class="title_song">Title</h3><p class="singer_song">Artist</p></li>
 *   (first <a> = stream/download URL; its <img data-src> = cover). Song 6004 has no cover: its
 *   data-src is BASE/sixth/cover/song/None (404), which SixthSong turns into "". Text is
 *   HTML-escaped UTF-8 (Vietnamese titles). No matches / past the end: no li.item_song. 10 songs.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class MusicServers implements AutoCloseable {
    public static final int DEFAULT_PORT = 8089, PAGE_SIZE = 10;
    public static final String FIFTH_HEADER = "X-Api-Key", FIFTH_KEY = "musicdownloader-fifth";
    private static final Set<String> FAILING = ConcurrentHashMap.newKeySet();
    private static final Map<String, byte[]> CACHE = new ConcurrentHashMap<>();

    /** One song of a catalogue; key is what its audio URL uses, coverKey what its cover URL uses. */
    record Track(int id, String title, String artist, int seconds, String key, String coverKey) {}

    static final Map<String, List<Track>> CATALOGUES = new LinkedHashMap<>();
    static {
        System.setProperty("java.awt.headless", "true");
        CATALOGUES.put("second", catalogue(2001, "Paper Boats|Lin Yuer", "Neon Rain|Lin Yuer",
                "Harbor Lights|Kai Moreno", "Slow Orbit|Kai Moreno", "Glass Garden|The Velvet Foxes",
                "Copper Sky|The Velvet Foxes", "Midnight Tram|Ava Quill", "Salt and Honey|Ava Quill",
                "Lantern Festival|Lin Yuer", "Falling Upward|Dario Sol", "Static Hearts|Dario Sol",
                "River of Names|Kai Moreno"));
        CATALOGUES.put("third", catalogue(3001, "Jade Staircase|Zhou Lan", "Ink and Water|Zhou Lan",
                "Northern Wind|Mei Tang", "Tea House Waltz|Mei Tang", "Silver Kite|Han Bo",
                "Distant Bells|Han Bo", "Rooftop Stars|Zhou Lan", "Plum Blossom Road|Mei Tang"));
        String[] fourth = {"Open Highway", "Cloud Road", "Sunburnt Letters", "Tidal Heart", "Golden Hour",
                "Lemonade Skies", "Dust and Diesel", "Paper Planes", "Morning Static", "Wild Orchard",
                "Blue Coast", "Last Ferry", "Radio Sunset", "Satellite Love", "Pool Party Ghosts", "Late Bloom",
                "Cassette Tapes", "Firefly Lane", "Heatwave", "Postcards", "Sprinkler Dance", "Ice Cream Van",
                "Cabin Smoke", "Pine Needles", "Frozen Creek"};
        for (int i = 0; i < fourth.length; i++)
            fourth[i] += "|" + (i < 12 ? "Summer Kites" : i < 22 ? "Summertime Radio" : "Lone Pine");
        CATALOGUES.put("fourth", catalogue(4001, fourth));
        CATALOGUES.put("fifth", catalogue(5001, "Nova Lane - Crystal Bay|", "Nova Lane - Afterglow|",
                "Iron Meadow - Rust Belt Lullaby|", "Iron Meadow - Steel Rain|", "Pale Arcade - Coin Slot|",
                "Pale Arcade - High Score Heart|"));
        CATALOGUES.put("sixth", catalogue(6001, "Mưa Hồng|Lê Minh Anh", "Đêm Trăng Sáng|Lê Minh Anh",
                "Phố Cũ|Trần Bảo", "Gió Mùa Thu|Trần Bảo", "Ánh Đèn Xa|Ngọc Hà", "Biển Nhớ|Ngọc Hà",
                "Sông Quê|Phạm Duy Khánh", "Con Đường Xưa|Phạm Duy Khánh", "Hoa Sữa|Lê Minh Anh",
                "Chiều Hà Nội|Ngọc Hà"));
    }

    static List<Track> catalogue(int firstId, String... titleArtist) {
        List<Track> list = new ArrayList<>();
        for (int i = 0; i < titleArtist.length; i++) {
            String[] ta = titleArtist[i].split("\\|", -1);
            int id = firstId + i;
            String key = String.valueOf(id), cover = key;
            if (firstId == 3001) { // third: 14-char mids, two songs per album
                key = String.format("003kTs%08d", id);
                cover = String.format("002kTa%08d", 301 + i / 2);
            }
            list.add(new Track(id, ta[0], ta[1], 3 + i % 6, key, cover));
        }
        return List.copyOf(list);
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String base;

    /** Serves on 127.0.0.1 at the port of base (port 0: a free port; baseUrl() then has the real one). */
    public MusicServers(String base) throws IOException {
        URI uri = URI.create(base);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort() < 0 ? 80 : uri.getPort()), 50);
        int port = server.getAddress().getPort();
        this.base = uri.getScheme() + "://" + uri.getHost() + ":" + port;
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static MusicServers start(int port) throws IOException { return start("http://127.0.0.1:" + port); }

    public static MusicServers start(String base) throws IOException {
        MusicServers s = new MusicServers(base);
        s.server.start();
        return s;
    }

    public String baseUrl() { return base; }
    public int port() { return server.getAddress().getPort(); }
    public void stop() { server.stop(0); executor.shutdownNow(); }
    @Override public void close() { stop(); }

    /** Makes every route of server ("second".."sixth") answer 500 while failing is true. */
    public static void setFailing(String server, boolean failing) {
        if (failing) FAILING.add(server); else FAILING.remove(server);
    }
    public static void clearFailing() { FAILING.clear(); }

    public static void main(String[] args) throws IOException {
        String a = args.length > 0 ? args[0] : String.valueOf(DEFAULT_PORT);
        MusicServers s = start(a.matches("\\d+") ? "http://127.0.0.1:" + a : a);
        System.out.println("Music servers (second..sixth) at " + s.baseUrl() + " - Ctrl-C to stop");
    }

    // ---------------------------------------------------------------------------------- routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] p = ex.getRequestURI().getPath().split("/", 4); // "", server, action, rest
            List<Track> cat = p.length > 2 ? CATALOGUES.get(p[1]) : null;
            if (cat == null) { text(ex, 404, "not found"); return; }
            String srv = p[1], action = p[2], rest = p.length > 3 ? p[3] : "";
            if (FAILING.contains(srv)) { text(ex, 500, srv + " server failure"); return; }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            switch (action) {
                case "search" -> search(ex, srv, cat, q);
                case "songinfo" -> { if (srv.equals("third")) songInfo(ex); else text(ex, 404, "not found"); }
                case "audio" -> {
                    Track t = find(cat, rest, ".mp3", false);
                    if (t == null) { text(ex, 404, "no such song"); return; }
                    if ("1".equals(q.get("download")))
                        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + t.key() + ".mp3\"");
                    sendRanged(ex, CACHE.computeIfAbsent("mp3:" + t.seconds(), k -> mp3(t.seconds())), "audio/mpeg");
                }
                case "cover" -> {
                    Track t = find(cat, rest, ".png", true);
                    if (t == null) { text(ex, 404, "no such cover"); return; }
                    sendRanged(ex, CACHE.computeIfAbsent("png:" + srv + t.coverKey(), k -> png(k.hashCode())), "image/png");
                }
                default -> text(ex, 404, "not found");
            }
        } catch (IllegalArgumentException e) {
            text(ex, 400, "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            text(ex, 500, "stub error: " + e);
        }
    }

    private static Track find(List<Track> cat, String file, String ext, boolean cover) {
        for (Track t : cat) if (file.equals((cover ? t.coverKey() : t.key()) + ext)) {
            if (cover && t.id() == 6004) return null; // the sixth song without a cover
            return t;
        }
        return null;
    }

    private void search(HttpExchange ex, String srv, List<Track> cat, Map<String, String> q) throws IOException {
        String qName = Map.of("second", "keyword", "third", "w", "fourth", "namesearch", "fifth", "q", "sixth", "s").get(srv);
        String pageText = q.get(srv.equals("third") ? "p" : "page"), term = q.getOrDefault(qName, "").trim();
        if (srv.equals("second") || srv.equals("third")) {
            String ref = ex.getRequestHeaders().getFirst("Referer");
            String path = null;
            try { path = ref == null ? null : URI.create(ref).getPath(); } catch (IllegalArgumentException ignored) { }
            if (!("/" + srv + "/").equals(path)) { text(ex, 403, "Referer " + base + "/" + srv + "/ required"); return; }
        }
        if (srv.equals("fifth") && !FIFTH_KEY.equals(ex.getRequestHeaders().getFirst(FIFTH_HEADER))) {
            text(ex, 403, FIFTH_HEADER + " header required"); return;
        }
        if (term.equalsIgnoreCase("error")) { text(ex, 500, srv + " server failure (query \"error\")"); return; }
        int page = pageText == null || pageText.isBlank() ? 1 : Integer.parseInt(pageText.trim());
        if (page < 1) throw new IllegalArgumentException("page must be >= 1");
        List<Track> hits = new ArrayList<>();
        String t = term.toLowerCase(Locale.ROOT);
        if (!t.isEmpty()) for (Track s : cat)
            if (s.title().toLowerCase(Locale.ROOT).contains(t) || s.artist().toLowerCase(Locale.ROOT).contains(t)) hits.add(s);
        long from = (long) (page - 1) * PAGE_SIZE;
        List<Track> pageHits = from >= hits.size() ? List.of() : hits.subList((int) from, (int) Math.min(hits.size(), from + PAGE_SIZE));

        String audio = base + "/" + srv + "/audio/", cover = base + "/" + srv + "/cover/";
        List<Object> items = new ArrayList<>();
        StringBuilder html = new StringBuilder();
        for (Track s : pageHits) {
            Map<String, Object> m = new LinkedHashMap<>();
            switch (srv) {
                case "second" -> { m.put("song_id", s.id()); m.put("song_name", s.title()); m.put("album_logo", cover + s.coverKey() + ".png");
                    m.put("artist_name", s.artist()); m.put("listen_file", audio + s.key() + ".mp3"); }
                case "third" -> { m.put("songid", s.id()); m.put("songmid", s.key()); m.put("title", s.title());
                    m.put("artist", s.artist()); m.put("albummid", s.coverKey()); m.put("interval", s.seconds()); }
                case "fourth" -> { m.put("id", s.id()); m.put("name", s.title()); m.put("image", cover + s.coverKey() + ".png");
                    m.put("artist_name", s.artist()); m.put("audio", audio + s.key() + ".mp3");
                    m.put("audiodownload", audio + s.key() + ".mp3?download=1"); }
                case "fifth" -> { m.put("id", s.id()); m.put("title", s.title());
                    m.put("high_quality_url", audio + s.key() + ".mp3"); m.put("length", s.seconds()); }
                default -> html.append("<li class=\"item_song\"><a href=\"").append(audio).append(s.key()).append(".mp3\"><img data-src=\"")
                        .append(cover).append(s.id() == 6004 ? "song/None" : s.coverKey() + ".png").append("\" alt=\"\"></a><h3 class=\"title_song\">")
                        .append(esc(s.title())).append("</h3><p class=\"singer_song\">").append(esc(s.artist())).append("</p></li>\n");
            }
            items.add(m);
        }
        switch (srv) {
            case "fourth" -> json(ex, items);
            case "fifth" -> json(ex, Map.of("results", items));
            case "sixth" -> send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>"
                    + esc(term) + "</title></head><body>\n<ul class=\"menu\"><li><a href=\"/\">Trang chủ</a></li><li><a href=\"/bxh\">BXH</a></li></ul>\n"
                    + "<ul class=\"list_song\">\n" + html + "</ul>\n<div class=\"paging\">page " + page + "</div></body></html>\n").getBytes(StandardCharsets.UTF_8));
            default -> json(ex, Map.of("data", items));
        }
    }

    private static final Pattern SONGMID = Pattern.compile("\"songmid\"\\s*:\\s*\\[\\s*\"([^\"\\\\]*)\"");

    private void songInfo(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) { text(ex, 405, "POST required"); return; }
        Matcher m = SONGMID.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!m.find()) throw new IllegalArgumentException("body must be TestData JSON with \"songmid\":[\"..\"]");
        String sip = base + "/third/audio/", file = m.group(1) + ".mp3";
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("sip", List.of(sip)); data.put("thirdip", List.of(sip));
        data.put("testfilewifi", file); data.put("testfile2g", file); data.put("expiration", 80400);
        json(ex, Map.of("code", 0, "req", Map.of("code", 0, "data", data)));
    }

    // ---------------------------------------------------------------------------------- output

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static String toJson(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        if (o instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, v) -> j.add(toJson(k.toString()) + ":" + toJson(v)));
            return j.toString();
        }
        if (o instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            c.forEach(v -> j.add(toJson(v)));
            return j.toString();
        }
        StringBuilder b = new StringBuilder("\"");
        for (char ch : o.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void json(HttpExchange ex, Object o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void text(HttpExchange ex, int code, String msg) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", (msg + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { if (!head) out.write(body); }
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /** Sends data, honouring a single "Range: bytes=a-b" / "a-" / "-n" with 206 (416 when unsatisfiable). */
    private static void sendRanged(HttpExchange ex, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String r = ex.getRequestHeaders().getFirst("Range");
        Matcher m = r == null ? null : RANGE.matcher(r.trim());
        if (m == null || !m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) { send(ex, 200, type, data); return; }
        long len = data.length, start, end = len - 1;
        if (m.group(1).isEmpty()) start = Math.max(0, len - Long.parseLong(m.group(2)));
        else {
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
        }
        if (start > end) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
        send(ex, 206, type, Arrays.copyOfRange(data, (int) start, (int) end + 1));
    }

    // ---------------------------------------------------------------------------------- media

    /** Silent MPEG-1 Layer III: 128 kbps, 44.1 kHz, joint stereo; 1152 samples per 417-byte frame. */
    static byte[] mp3(int seconds) {
        int frames = (int) Math.round(seconds * 44100.0 / 1152), size = 144 * 128000 / 44100; // 417
        byte[] out = new byte[frames * size];
        for (int f = 0; f < frames; f++) { // header FF FB 90 64; side info and main data all zero = silence
            out[f * size] = (byte) 0xFF; out[f * size + 1] = (byte) 0xFB;
            out[f * size + 2] = (byte) 0x90; out[f * size + 3] = (byte) 0x64;
        }
        return out;
    }

    /** A 96x96 "record sleeve" PNG whose colours depend on seed. */
    static byte[] png(int seed) {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Random rnd = new Random(seed);
        int bg = rnd.nextInt(0xFFFFFF), fg = rnd.nextInt(0xFFFFFF);
        for (int y = 0; y < 96; y++) for (int x = 0; x < 96; x++) {
            double d = Math.hypot(x - 47.5, y - 47.5);
            img.setRGB(x, y, d < 6 ? 0xFFFFFF : d < 16 ? fg : d < 40 ? (((int) d) % 3 == 0 ? 0x303030 : 0x111111) : bg);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
