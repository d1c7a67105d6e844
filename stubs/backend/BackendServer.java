/*
 * Stand-in for the app's backend, NOT the real server (which is not available). It answers the
 * URLs of com.calvevo.coin.common.ApiConfig on 127.0.0.1 with the JSON fields the app's callers
 * read, keeping users, points, missions, coupons and histories in memory while it runs. Settings,
 * news and the coupon catalogue come from the class-path resource /backend/data.properties.
 * Plain JDK only (com.sun.net.httpserver); JSON is written by hand.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import javax.imageio.ImageIO;

/**
 * Every request goes through handle: a true server.maintenance setting answers 503, and /api/
 * paths have their query string and form body merged into one field map, which answer sends to an
 * endpoint chosen by name. answer and the test accessors are synchronized on this object, so the
 * user and coupon lists change one request at a time even though the executor runs handlers on
 * several threads. Most endpoints find their user through auth, by userNo and token, and reply
 * with a responseCode, where 0000 means success. Settings are read from the properties on each
 * call, so setData affects the next request, but coupons are built once in the constructor. start
 * must be called to get a listening server, and stop ends the listener and its threads.
 */
public class BackendServer {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    // ---- in-memory state ----

    static class User {
        int userId;
        String userNo, userToken, username, email, password, referNo;
        String registeredWith = "";   // referral code typed at registration
        User referrer;                // owner of that code, null if none
        String unid = "";
        String receiver = "", receiverAddr = "", tel = "";
        int totalPoints, usedPoints;
        Set<String> signs = new HashSet<String>();          // "yyyy-MM-dd|taskId"
        Set<String> weeklyClaims = new HashSet<String>();   // "monday yyyy-MM-dd|missionNo"
        List<Object[]> pointsHis = new ArrayList<Object[]>(); // {String msg, Integer points, LocalDateTime}
        Map<String, Integer> redeemed = new LinkedHashMap<String, Integer>(); // couponId -> pieces
    }

    static class Coupon {
        String id, msg, deptNo, imgUrl;
        int needPoints, promPoints, qty, buyBack;
        Color color;
        byte[] png;
    }

    private final Properties data;
    private final List<User> users = new ArrayList<User>();
    private final List<Coupon> coupons = new ArrayList<Coupon>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private ExecutorService executor;

    private BackendServer(Properties data) {
        this.data = data;
        for (int i = 1; data.getProperty("coupon." + i + ".id") != null; i++) {
            Coupon c = new Coupon();
            String p = "coupon." + i + ".";
            c.id = data.getProperty(p + "id").trim();
            c.msg = data.getProperty(p + "msg", c.id);
            c.needPoints = intProp(p + "needPoints", 0);
            c.promPoints = intProp(p + "promPoints", c.needPoints);
            c.qty = intProp(p + "qty", 0);
            c.buyBack = intProp(p + "buyBack", 0);
            c.deptNo = data.getProperty(p + "deptNo", "prom").trim();
            c.imgUrl = "/img/" + c.id + ".png";
            coupons.add(c);
        }
        // one distinct hue per coupon
        for (int i = 0; i < coupons.size(); i++) {
            coupons.get(i).color = new Color(Color.HSBtoRGB(i / (float) coupons.size(), 0.6f, 0.9f));
        }
    }

    // ---- start / stop ----

    /** Starts the stand-in on 127.0.0.1:port (0 = any free port) with daemon threads. */
    public static BackendServer start(int port) {
        final BackendServer server = new BackendServer(loadData());
        try {
            server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
        server.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        server.http.setExecutor(server.executor);
        server.http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                server.handle(exchange);
            }
        });
        // The dispatcher thread inherits the daemon flag of the thread calling start().
        Thread starter = new Thread(new Runnable() {
            public void run() {
                server.http.start();
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer server = start(port);
        System.out.println("Backend stand-in listening on " + server.url());
        new CountDownLatch(1).await();
    }

    // ---- accessors for tests ----

    /** Changes one setting of the data file while the stand-in runs. */
    public synchronized void setData(String key, String value) {
        data.setProperty(key, value);
    }

    public synchronized boolean hasUser(String email) {
        return byEmail(email) != null;
    }

    /** Points of the user with this email, -1 when there is no such user. */
    public synchronized int pointsOf(String email) {
        User u = byEmail(email);
        return u == null ? -1 : u.totalPoints;
    }

    /** The user's own referral code (referNoPre + 4-digit userId), null when unknown. */
    public synchronized String referNoOf(String email) {
        User u = byEmail(email);
        return u == null ? null : u.referNo;
    }

    /** Pieces left of a coupon, -1 when there is no such coupon. */
    public synchronized int couponQty(String couponId) {
        Coupon c = coupon(couponId);
        return c == null ? -1 : c.qty;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/rre/")) {
                servePng(ex, path.substring(4));
                return;
            }
            if (Boolean.parseBoolean(data.getProperty("server.maintenance", "false"))) {
                send(ex, 503, "text/plain; charset=UTF-8", "maintenance".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!path.startsWith("/api/")) {
                send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> f = new HashMap<String, String>();
            parseForm(ex.getRequestURI().getRawQuery(), f);
            parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), f);
            String answer = answer(path.substring(5), f);
            if (answer == null) {
                send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private synchronized String answer(String name, Map<String, String> f) {
        if (name.equals("register")) return register(f);
        if (name.equals("login")) return login(f);
        if (name.equals("forgetPwd")) return forgetPwd(f);
        if (name.equals("updatePwd")) return updatePwd(f);
        if (name.equals("getUser")) return getUser(f);
        if (name.equals("checkVersion")) return checkVersion();
        if (name.equals("checkMission")) return checkMission(f);
        if (name.equals("checkAds")) return checkAds(f);
        if (name.equals("saveMission")) return saveMission(f);
        if (name.equals("checkWeeklyMission")) return checkWeeklyMission(f);
        if (name.equals("saveWeeklyMission")) return saveWeeklyMission(f);
        if (name.equals("getCoupon")) return getCoupon(f);
        if (name.equals("redeemCoupon")) return redeemCoupon(f);
        if (name.equals("redeemHis")) return redeemHis(f);
        if (name.equals("pointsHis")) return pointsHis(f);
        if (name.equals("invitation")) return invitation(f);
        if (name.equals("myFriends")) return myFriends(f);
        return null;
    }

    // ---- endpoints ----

    private String register(Map<String, String> f) {
        String username = get(f, "username").trim();
        String email = get(f, "email").trim();
        String password = get(f, "password");
        if (username.isEmpty() || email.isEmpty() || password.isEmpty()) return code("1002");
        for (User u : users) {
            if (u.username.equalsIgnoreCase(username) || u.email.equalsIgnoreCase(email)) return code("1001");
        }
        User u = new User();
        u.userId = users.size() + 1;
        u.userNo = "U" + String.format("%06d", u.userId);
        u.userToken = newToken();
        u.username = username;
        u.email = email;
        u.password = password;
        u.unid = get(f, "unid");
        u.referNo = data.getProperty("user.referNoPre", "") + String.format("%04d", u.userId);
        u.registeredWith = get(f, "referno").trim();
        if (!u.registeredWith.isEmpty()) {
            for (User other : users) {
                if (other.referNo.equalsIgnoreCase(u.registeredWith)) u.referrer = other;
            }
        }
        int start = intProp("user.startPoints", 0);
        if (start > 0) addPoints(u, data.getProperty("user.startPointsMsg", "register"), start);
        users.add(u);
        Map<String, Object> m = userAnswer(u);
        m.put("referNo", u.referNo);
        return json(m);
    }

    /** The stand-in's clock: the machine's, moved by clock.shiftDays days (to try day changes). */
    private LocalDateTime now() {
        return LocalDateTime.now().plusDays(intProp("clock.shiftDays", 0));
    }

    private LocalDate today() {
        return now().toLocalDate();
    }

    /** A 0000 answer carrying one list. */
    private String listAnswer(String key, List<Object> items) {
        Map<String, Object> m = ok();
        m.put(key, items);
        return json(m);
    }

    /** The account fields that register, login and getUser all answer. */
    private Map<String, Object> userAnswer(User u) {
        Map<String, Object> m = ok();
        m.put("username", u.username);
        m.put("userId", u.userId);
        m.put("userNo", u.userNo);
        m.put("userToken", u.userToken);
        m.put("userLevel", data.getProperty("user.level", ""));
        m.put("status", data.getProperty("user.status", ""));
        m.put("totalPoints", u.totalPoints);
        m.put("receiver", u.receiver);
        m.put("receiverAddr", u.receiverAddr);
        return m;
    }

    private String login(Map<String, String> f) {
        User u = byEmail(get(f, "email"));
        if (u == null) return code("1010");
        if (!u.password.equals(get(f, "password"))) return code("1011");
        u.unid = get(f, "unid");
        return json(userAnswer(u));
    }

    private String forgetPwd(Map<String, String> f) {
        return code(byEmail(get(f, "email")) == null ? "1010" : "0000");
    }

    private String updatePwd(Map<String, String> f) {
        User u = auth(f);
        if (u == null) return code("1010");
        if (!u.password.equals(get(f, "oldpwd"))) return code("1011");
        if (get(f, "newpwd").isEmpty()) return code("1012");
        u.password = get(f, "newpwd");
        return code("0000");
    }

    private String getUser(Map<String, String> f) {
        User u = auth(f);
        if (u == null) return code("1010");
        Map<String, Object> m = userAnswer(u);
        m.put("totalSteps", totalSteps(u));
        m.put("usedPoints", u.usedPoints);
        m.put("tel", u.tel);
        m.put("referNo", u.referNo);
        m.put("referNoPre", data.getProperty("user.referNoPre", ""));
        List<Object> news = new ArrayList<Object>();
        for (int i = 1; data.getProperty("news." + i + ".title") != null; i++) {
            Map<String, Object> n = new LinkedHashMap<String, Object>();
            n.put("newsTitle", data.getProperty("news." + i + ".title"));
            n.put("newsDesc", data.getProperty("news." + i + ".desc", ""));
            n.put("newsDate", data.getProperty("news." + i + ".date", ""));
            news.add(n);
        }
        m.put("itemList", news);
        return json(m);
    }

    private String checkVersion() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("responseCode", data.getProperty("version.responseCode", "0000").trim());
        m.put("updatedLink", data.getProperty("version.updatedLink", ""));
        m.put("responseMsg", data.getProperty("version.responseMsg", ""));
        m.put("androidVersion", Double.valueOf(data.getProperty("version.androidVersion", "0").trim()));
        return json(m);
    }

    private String checkMission(Map<String, String> f) {
        User u = auth(f);
        if (u == null) return code("1010");
        String today = today().format(DATE);
        List<Object> items = new ArrayList<Object>();
        for (String task : list("mission.tasks")) {
            if (u.signs.contains(today + "|" + task)) {
                Map<String, Object> t = new LinkedHashMap<String, Object>();
                t.put("taskId", task);
                items.add(t);
            }
        }
        return listAnswer("missionItemList", items);
    }

    private String checkAds(Map<String, String> f) {
        User u = auth(f);
        if (u == null) return code("1010");
        // The app sends no taskId here: the day's first signs (mission.freeSignsPerDay) may be
        // submitted at once, later ones only after an ad.
        String today = today().format(DATE);
        int signedToday = 0;
        for (String task : list("mission.tasks")) {
            if (u.signs.contains(today + "|" + task)) signedToday++;
        }
        boolean needAd = signedToday >= intProp("mission.freeSignsPerDay", 1);
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("responseCode", needAd ? "1001" : "0000");
        m.put("signCode", String.valueOf(100000 + random.nextInt(900000)));
        return json(m);
    }

    private String saveMission(Map<String, String> f) {
        User u = auth(f);
        if (u == null) return code("1010");
        String taskId = get(f, "taskId").trim();
        if (!list("mission.tasks").contains(taskId)) return code("1013");
        String key = today().format(DATE) + "|" + taskId;
        if (u.signs.contains(key)) return code("1010");
        u.signs.add(key);
        addPoints(u, data.getProperty("mission.pointsMsg", "mission") + " " + taskId, intProp("mission.points", 10));
        return code("0000");
    }

    private String checkWeeklyMission(Map<String, String> f) {
        User u = auth(f);
        if (u == null) return code("1010");
        LocalDate monday = today().with(DayOfWeek.MONDAY);
        int signs = signsInWeek(u, monday);
        List<String> required = list("weekly.required");
        List<Object> items = new ArrayList<Object>();
        for (int n = 0; n < 4; n++) {
            int need = Integer.parseInt(required.get(n));
            Map<String, Object> t = new LinkedHashMap<String, Object>();
            t.put("missionNo", n);
            if (u.weeklyClaims.contains(monday.format(DATE) + "|" + n)) {
                t.put("status", "DONE");
            } else if (signs >= need) {
                t.put("status", "OPEN");
            } else {
                t.put("status", "PENDING");
            }
            t.put("progressStr", Math.min(signs, need) + "/" + need);
            items.add(t);
        }
        // The week runs from Monday 00:00:00 to Sunday 23:59:59.
        Map<String, Object> m = ok();
        m.put("startTime", monday.atStartOfDay().format(DATE_TIME));
        m.put("endTime", monday.plusDays(6).atTime(23, 59, 59).format(DATE_TIME));
        m.put("missionItemList", items);
        return json(m);
    }

    private String saveWeeklyMission(Map<String, String> f) {
        User u = auth(f);
        if (u == null) return code("1010");
        int n = parseInt(get(f, "weeklyMissionNo"), -1);
        if (n < 0 || n > 3) return code("1013");
        LocalDate monday = today().with(DayOfWeek.MONDAY);
        String key = monday.format(DATE) + "|" + n;
        int need = Integer.parseInt(list("weekly.required").get(n));
        if (u.weeklyClaims.contains(key) || signsInWeek(u, monday) < need) return code("1010");
        u.weeklyClaims.add(key);
        addPoints(u, data.getProperty("weekly.pointsMsg", "weekly") + " " + (n + 1), intProp("weekly.points", 30));
        return code("0000");
    }

    private String getCoupon(Map<String, String> f) {
        User u = auth(f);
        if (u == null) return code("1010");
        List<Object> items = new ArrayList<Object>();
        for (Coupon c : coupons) {
            Map<String, Object> t = new LinkedHashMap<String, Object>();
            t.put("couponMsg", c.msg);
            t.put("needPoints", c.needPoints);
            t.put("promPoints", c.promPoints);
            t.put("imgUrl", c.imgUrl);
            t.put("qty", c.qty);
            t.put("couponId", c.id);
            t.put("buyBack", c.buyBack);
            t.put("deptNo", c.deptNo);
            items.add(t);
        }
        return listAnswer("itemList", items);
    }

    private String redeemCoupon(Map<String, String> f) {
        User u = auth(f);
        if (u == null) return code("1010");
        Coupon c = coupon(get(f, "couponId").trim());
        int pick = parseInt(get(f, "pickQty"), 0);
        if (c == null || c.qty < pick) return code("1011");
        if (pick < 1) return code("1013");
        // The order screen prices by needPoints; the promotion shows only in the list.
        int unit = c.needPoints;
        boolean mail = "1".equals(get(f, "mailMethod").trim());
        int fee = mail ? intProp("redeem.mailFee", 500) : 0;
        int cost = unit * pick + fee;
        if (u.totalPoints < cost) return code("1012");
        c.qty -= pick;
        addPoints(u, data.getProperty("redeem.pointsMsg", "redeem") + " " + c.msg + " x" + pick, -unit * pick);
        if (fee > 0) addPoints(u, data.getProperty("redeem.mailFeeMsg", "mail fee"), -fee);
        u.usedPoints += cost;
        u.receiver = get(f, "receiverName");
        u.tel = get(f, "receiverTel");
        u.receiverAddr = get(f, "reciverAddr");
        Integer before = u.redeemed.get(c.id);
        u.redeemed.put(c.id, (before == null ? 0 : before) + pick);
        return code("0000");
    }

    private String redeemHis(Map<String, String> f) {
        User u = auth(f);
        if (u == null) return code("1010");
        List<Map.Entry<String, Integer>> rows = new ArrayList<Map.Entry<String, Integer>>(u.redeemed.entrySet());
        // stable sort: most pieces first, ties in order of first redemption
        rows.sort(new java.util.Comparator<Map.Entry<String, Integer>>() {
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                return b.getValue() - a.getValue();
            }
        });
        List<Object> items = new ArrayList<Object>();
        for (Map.Entry<String, Integer> row : rows) {
            Map<String, Object> t = new LinkedHashMap<String, Object>();
            t.put("couponMsg", coupon(row.getKey()).msg);
            t.put("msgCount", row.getValue());
            items.add(t);
        }
        return listAnswer("itemList", items);
    }

    private String pointsHis(Map<String, String> f) {
        User u = auth(f);
        if (u == null) return code("1010");
        List<Object> items = new ArrayList<Object>();
        // records are kept in time order, so newest first is the reverse
        for (int i = u.pointsHis.size() - 1; i >= 0; i--) {
            Object[] r = u.pointsHis.get(i);
            Map<String, Object> t = new LinkedHashMap<String, Object>();
            t.put("pointsMsg", r[0]);
            t.put("points", r[1]);
            t.put("createTime", ((LocalDateTime) r[2]).format(DATE));
            items.add(t);
        }
        return listAnswer("itemList", items);
    }

    /**
     * FriendsFragment sends its stored referNo, which getUser filled with the user's OWN code, and
     * no userNo. The user is found by token; referNo must be empty, the user's own code or the
     * code the user registered with. The answer is the referrer the user registered with.
     */
    private String invitation(Map<String, String> f) {
        User u = null;
        String token = get(f, "userToken");
        for (User x : users) {
            if (!token.isEmpty() && x.userToken.equals(token)) u = x;
        }
        String referNo = get(f, "referNo").trim();
        if (u == null || !(referNo.isEmpty() || referNo.equalsIgnoreCase(u.referNo)
                || referNo.equalsIgnoreCase(u.registeredWith))) {
            return code("1010");
        }
        List<Object> items = new ArrayList<Object>();
        if (u.referrer != null) {
            Map<String, Object> t = new LinkedHashMap<String, Object>();
            t.put("userName", u.referrer.username);
            items.add(t);
        }
        return listAnswer("itemList", items);
    }

    private String myFriends(Map<String, String> f) {
        User u = auth(f);
        if (u == null) return code("1010");
        List<Object> items = new ArrayList<Object>();
        for (User x : users) {
            if (x.referrer == u) {
                Map<String, Object> t = new LinkedHashMap<String, Object>();
                t.put("userName", x.username);
                items.add(t);
            }
        }
        return listAnswer("itemList", items);
    }

    // ---- helpers: state ----

    /** The user named by userNo whose token matches (and email, when one is sent); else null. */
    private User auth(Map<String, String> f) {
        String userNo = get(f, "userNo");
        String token = get(f, "userToken");
        String email = get(f, "email").trim();
        for (User u : users) {
            if (u.userNo.equals(userNo)) {
                if (token.isEmpty() || !u.userToken.equals(token)) return null;
                if (!email.isEmpty() && !u.email.equalsIgnoreCase(email)) return null;
                return u;
            }
        }
        return null;
    }

    private User byEmail(String email) {
        if (email == null) return null;
        for (User u : users) {
            if (u.email.equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    private Coupon coupon(String id) {
        for (Coupon c : coupons) {
            if (c.id.equals(id)) return c;
        }
        return null;
    }

    private void addPoints(User u, String msg, int points) {
        u.totalPoints += points;
        u.pointsHis.add(new Object[]{msg, Integer.valueOf(points), now()});
    }

    private int signsInWeek(User u, LocalDate monday) {
        int count = 0;
        for (String s : u.signs) {
            LocalDate d = LocalDate.parse(s.substring(0, 10), DATE);
            if (!d.isBefore(monday) && d.isBefore(monday.plusDays(7))) count++;
        }
        return count;
    }

    /** Per day, the highest step value among the tasks signed that day, summed over all days. */
    private int totalSteps(User u) {
        List<String> tasks = list("mission.tasks");
        List<String> steps = list("mission.steps");
        Map<String, Integer> perDay = new HashMap<String, Integer>();
        for (String s : u.signs) {
            int i = tasks.indexOf(s.substring(11));
            int value = i >= 0 && i < steps.size() ? Integer.parseInt(steps.get(i)) : 0;
            Integer old = perDay.get(s.substring(0, 10));
            if (old == null || old < value) perDay.put(s.substring(0, 10), value);
        }
        int total = 0;
        for (Integer v : perDay.values()) total += v;
        return total;
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---- helpers: data file ----

    private static Properties loadData() {
        Properties p = new Properties();
        InputStream in = BackendServer.class.getResourceAsStream("/backend/data.properties");
        if (in == null) throw new IllegalStateException("missing class-path resource /backend/data.properties");
        try {
            Reader r = new InputStreamReader(in, StandardCharsets.UTF_8);
            p.load(r);
            r.close();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read /backend/data.properties", e);
        }
        return p;
    }

    private int intProp(String key, int def) {
        return parseInt(data.getProperty(key), def);
    }

    private List<String> list(String key) {
        List<String> out = new ArrayList<String>();
        for (String s : Arrays.asList(data.getProperty(key, "").split(","))) {
            if (!s.trim().isEmpty()) out.add(s.trim());
        }
        return out;
    }

    private static int parseInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // ---- helpers: HTTP, form, JSON, PNG ----

    private static void parseForm(String text, Map<String, String> out) {
        if (text == null) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;   // Volley ends the body with "&"
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String get(Map<String, String> f, String key) {
        String v = f.get(key);
        return v == null ? "" : v;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    private void servePng(HttpExchange ex, String imgUrl) throws IOException {
        byte[] png = null;
        synchronized (this) {
            for (Coupon c : coupons) {
                if (c.imgUrl.equals(imgUrl)) {
                    if (c.png == null) c.png = solidPng(c.color);
                    png = c.png;
                }
            }
        }
        if (png == null) {
            send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "image/png", png);
        }
    }

    private static byte[] solidPng(Color color) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 160, 100);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("responseCode", "0000");
        return m;
    }

    private static String code(String responseCode) {
        return "{\"responseCode\":\"" + responseCode + "\"}";
    }

    private static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Object e : ((Map<?, ?>) v).entrySet()) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
                if (!first) sb.append(',');
                first = false;
                write(sb, String.valueOf(entry.getKey()));
                sb.append(':');
                write(sb, entry.getValue());
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object item : (List<?>) v) {
                if (!first) sb.append(',');
                first = false;
                write(sb, item);
            }
            sb.append(']');
        } else {
            String s = v.toString();
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    case '\b': sb.append("\\b"); break;
                    case '\f': sb.append("\\f"); break;
                    default:
                        if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                }
            }
            sb.append('"');
        }
    }
}
