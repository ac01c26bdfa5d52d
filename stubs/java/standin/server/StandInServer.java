/*
 * Stand-in for the maker's servers, which can't be had here: the order and payment backend behind
 * PYManager (under /index.php), the app API behind ReqManager, UserIDManager and MyApplication
 * (under /idphoto), the segmentation service (/face), the COS storage (/cos/files/v2/...) with its
 * image host (/img/...), the remote config (/idphoto/id_config.json), the privacy and agreement
 * pages (/pages/...), the remote clothes (/clothes/...) and the pay page (/pay).
 * One JDK HTTP server on 127.0.0.1; every answer is computed from the request and what it keeps.
 * Orders stay unpaid until a test calls markPaid; the "getApp" mode is 3 until a test calls setGetApp.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class StandInServer {

    // Settings (system properties or these fields, read when a request needs them)
    public static String sSignSecret = System.getProperty("standin.secret", "YOUR_SIGN_ID");
    public static String sAssetsDir = System.getProperty("standin.assets", "src/main/assets");
    public static String sGoodsPath = System.getProperty("standin.goods", sAssetsDir + "/goods.json");
    public static String sClothesDir = System.getProperty("standin.clothes", "stubs/data/clothes");
    public static String sBucket = System.getProperty("standin.bucket", "idphoto");

    private static final Gson GSON = new Gson();
    private static final String EMAIL = "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$";

    private static class Order {
        // payTime: epoch seconds (the order list sorts and shows it so); status 1 waits for payment
        String orderID, uid, kind, channel, money, productInfo, data, payTime = now();
        int status = 1;
    }

    private final HttpServer mServer;
    private volatile int mGetApp = 3;
    private final AtomicLong mSeq = new AtomicLong(System.currentTimeMillis() % 100000000L * 100);
    private final Map<String, Order> mOrders = new LinkedHashMap<>();
    private final Map<String, List<Map<String, String>>> mAddresses = new HashMap<>();
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    private final byte[] mStorageKey = new byte[20];

    private StandInServer(int port) throws IOException {
        new SecureRandom().nextBytes(mStorageKey);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        }));
        mServer.createContext("/", ex -> {
            try {
                route(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        mServer.start();
    }

    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        mServer.stop(0);
    }

    // Test hook: marks an order paid (status 2); false when there is no such order.
    public synchronized boolean markPaid(String orderID) {
        Order order = mOrders.get(orderID);
        if (order == null) {
            return false;
        }
        order.status = 2;
        order.payTime = now();
        return true;
    }

    // Test hook: the save mode that /idphoto/getApp answers.
    public void setGetApp(int mode) {
        mGetApp = mode;
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- routing

    private void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/index.php/")) {
            Map<String, String> f = form(ex);
            String name = path.substring("/index.php".length());
            sendJson(ex, 200, pyAnswer(name, f));
        } else if (path.equals("/idphoto/getApp")) {
            sendJson(ex, 200, answer(true, String.valueOf(mGetApp)));
        } else if (path.equals("/idphoto/emailUserID")) {
            String email = form(ex).getOrDefault("email", "").trim();
            boolean ok = email.matches(EMAIL);
            sendJson(ex, ok ? 200 : 400, answer(ok, ok ? "e" + md5(email.toLowerCase()).substring(0, 16) : "invalid email"));
        } else if (path.equals("/idphoto/uploadSign")) {
            String imgPath = form(ex).getOrDefault("path", "");
            sendJson(ex, imgPath.isEmpty() ? 400 : 200, answer(!imgPath.isEmpty(), imgPath.isEmpty() ? "no path" : uploadSign()));
        } else if (path.equals("/idphoto/id_config.json")) {
            sendJson(ex, 200, remoteConfig());
        } else if (path.equals("/face")) {
            face(ex, form(ex));
        } else if (path.startsWith("/cos/files/v2/") && ex.getRequestMethod().equals("POST")) {
            cosUpload(ex, path.substring("/cos/files/v2/".length()));
        } else if (path.startsWith("/cos/files/v2/") || path.startsWith("/img/")) {
            String key = path.startsWith("/img/") ? path.substring(5)
                    : path.substring("/cos/files/v2/".length()).replaceFirst("^[^/]*/[^/]*/", "");
            byte[] bytes = mFiles.get(key.replaceFirst("^/+", ""));
            send(ex, bytes == null ? 404 : 200, contentType(key), bytes == null ? new byte[0] : bytes);
        } else if (path.startsWith("/pages/")) {
            page(ex, path.substring("/pages/".length()));
        } else if (path.startsWith("/clothes/")) {
            File dir = new File(sClothesDir).getCanonicalFile();
            File file = new File(dir, path.substring("/clothes/".length())).getCanonicalFile();
            boolean ok = file.isFile() && file.getPath().startsWith(dir.getPath() + File.separator);
            send(ex, ok ? 200 : 404, contentType(file.getName()), ok ? Files.readAllBytes(file.toPath()) : new byte[0]);
        } else if (path.equals("/pay")) {
            payPage(ex, query(ex));
        } else {
            send(ex, 404, "text/plain", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- order and payment backend

    private synchronized JsonObject pyAnswer(String name, Map<String, String> f) throws Exception {
        String uid = f.getOrDefault("uid", "");
        switch (name) {
            case "/product/query_ext": {
                if (!signOK(f, "uid", "appid", "version", "reqTimeStamp")) return fail("sign error");
                // Text fields stay Base64 as in the goods data; ppd is Base64 of its text XOR val.
                String val = md5(f.get("reqTimeStamp") + sSignSecret).substring(0, 8);
                JsonArray data = new JsonArray();
                for (JsonElement e : goods()) {
                    JsonObject item = e.getAsJsonObject().deepCopy();
                    byte[] ppd = Base64.getDecoder().decode(item.get("ppd").getAsString());
                    item.addProperty("ppd", Base64.getEncoder().encodeToString(xor(ppd, val)));
                    data.add(item);
                }
                JsonObject ret = ok();
                ret.addProperty("abc", "1");
                ret.addProperty("val", val);
                ret.add("data", data);
                return ret;
            }
            case "/cbuy/Cbuy":
                if (!signOK(f, "uid", "appid", "product_id", "channel", "reqTimeStamp")) return fail("sign error");
                return placeOrder(f, "cbuy");
            case "/buy/Mbuy": {
                if (!signOK(f, "uid", "appid", "product_id", "channel", "isexpress", "addressid", "reqTimeStamp")) return fail("sign error");
                String addressID = f.getOrDefault("addressid", "0");
                if (f.getOrDefault("isexpress", "0").equals("1") && findAddress(uid, addressID) == null) return fail("no such address");
                return placeOrder(f, "buy");
            }
            case "/cbuy/queryOrder":
            case "/buy/queryOrder": {
                if (!signOK(f, "uid", "appid", "order_id", "needdata", "reqTimeStamp")) return fail("sign error");
                Order order = userOrder(uid, f.get("order_id"), name.startsWith("/cbuy") ? "cbuy" : "buy");
                if (order == null) return fail("no such order");
                JsonObject ret = ok();
                ret.addProperty("orderID", order.orderID);
                ret.addProperty("status", order.status);
                ret.addProperty("money", order.money);
                ret.addProperty("productInfo", order.productInfo);
                ret.addProperty("payTime", order.payTime);
                if ("1".equals(f.get("needdata"))) ret.addProperty("data", order.data);
                return ret;
            }
            case "/buy/Mbuysec": {
                if (!signOK(f, "uid", "appid", "order_id", "channel", "reqTimeStamp")) return fail("sign error");
                Order order = userOrder(uid, f.get("order_id"), "buy");
                if (order == null) return fail("no such order");
                if (order.status == 2) {
                    JsonObject ret = ok();
                    ret.addProperty("orderID", order.orderID);
                    ret.addProperty("status", order.status);
                    ret.addProperty("encrypt", "0");
                    return ret;
                }
                // An unpaid order is paid again under a new order id.
                mOrders.remove(order.orderID);
                order.orderID = newID();
                order.channel = f.get("channel");
                mOrders.put(order.orderID, order);
                return orderAnswer(order);
            }
            case "/buy/Mbuyfree": {
                // info = Base64(XOR(md5(secret), "uid;appid;productID;time"))
                String info = new String(xor(Base64.getDecoder().decode(f.getOrDefault("info", "")), md5(sSignSecret)), StandardCharsets.UTF_8);
                String[] parts = info.split(";", -1);
                if (parts.length != 4 || !parts[3].matches("\\d+")) return fail("sign error");
                Map<String, String> of = new HashMap<>();
                of.put("uid", parts[0]);
                of.put("appid", parts[1]);
                of.put("product_id", parts[2]);
                of.put("data", f.get("data"));
                JsonObject ret = placeOrder(of, "buy");
                if (!ret.get("success").getAsBoolean()) return ret;
                Order order = mOrders.get(ret.get("orderID").getAsString());
                if (Double.parseDouble(order.money) > 0) {
                    mOrders.remove(order.orderID);
                    return fail("goods are not free");
                }
                order.status = 2;
                order.payTime = now();
                JsonObject free = ok();
                free.addProperty("orderID", order.orderID);
                free.addProperty("status", order.status);
                return free;
            }
            case "/buy/queryOrderList": {
                if (!signOK(f, "uid", "appid", "status", "needdata", "pageIndex", "pageSize", "showall", "reqTimeStamp")) return fail("sign error");
                List<Order> list = new ArrayList<>();
                for (Order o : mOrders.values()) {
                    if (o.uid.equals(uid) && o.kind.equals("buy")
                            && ("1".equals(f.get("showall")) || String.valueOf(o.status).equals(f.get("status")))) {
                        list.add(0, o);
                    }
                }
                int size = Integer.parseInt(f.getOrDefault("pageSize", "20"));
                int from = Math.min(list.size(), Integer.parseInt(f.getOrDefault("pageIndex", "0")) * size);
                JsonArray data = new JsonArray();
                for (Order o : list.subList(from, Math.min(list.size(), from + size))) {
                    JsonObject item = new JsonObject();
                    item.addProperty("orderID", o.orderID);
                    item.addProperty("payTime", o.payTime);
                    item.addProperty("status", String.valueOf(o.status));
                    item.addProperty("moneyType", "¥");
                    item.addProperty("money", String.valueOf(Math.round(Double.parseDouble(o.money) * 100))); // in cents
                    item.addProperty("productInfo", o.productInfo);
                    item.addProperty("expressCompany", "");
                    item.addProperty("expressNum", "");
                    item.addProperty("remark", "");
                    item.addProperty("data", "1".equals(f.get("needdata")) && o.data != null ? o.data : "");
                    data.add(item);
                }
                JsonObject ret = ok();
                ret.addProperty("total", list.size());
                ret.add("data", data);
                return ret;
            }
            case "/user/saveAddress": {
                if (!signOK(f, "uid", "appid", "addressid", "name", "area", "address", "code", "phone", "reqTimeStamp")) return fail("sign error");
                // Text fields are Base64; phone is Base64 of its text XOR md5(secret); area is "province,city,district".
                String[] area = (unb64(f.get("area")) + ",,").split(",", -1);
                String phone = new String(xor(Base64.getDecoder().decode(f.getOrDefault("phone", "")), md5(sSignSecret)), StandardCharsets.UTF_8);
                String userName = unb64(f.get("name"));
                if (userName.isEmpty() || phone.isEmpty()) return fail("name and phone are needed");
                List<Map<String, String>> list = mAddresses.computeIfAbsent(uid, k -> new ArrayList<>());
                Map<String, String> address = findAddress(uid, f.get("addressid"));
                if (address == null) {
                    if (!"0".equals(f.get("addressid"))) return fail("no such address");
                    address = new HashMap<>();
                    address.put("addressID", newID());
                }
                list.remove(address);
                list.add(0, address);
                address.put("userName", userName);
                address.put("province", area[0]);
                address.put("city", area[1]);
                address.put("district", area[2]);
                address.put("address", unb64(f.get("address")));
                address.put("code", unb64(f.get("code")));
                address.put("phone", phone);
                JsonObject ret = ok();
                ret.addProperty("addressID", address.get("addressID"));
                return ret;
            }
            case "/user/queryAddressList": {
                if (!signOK(f, "uid", "appid", "reqTimeStamp")) return fail("sign error");
                JsonArray data = new JsonArray();
                for (Map<String, String> a : mAddresses.getOrDefault(uid, new ArrayList<>())) {
                    JsonObject item = new JsonObject();
                    item.addProperty("addressID", a.get("addressID"));
                    for (String k : Arrays.asList("userName", "province", "city", "district", "address", "code")) {
                        item.addProperty(k, Base64.getEncoder().encodeToString(a.get(k).getBytes(StandardCharsets.UTF_8)));
                    }
                    item.addProperty("phone", Base64.getEncoder().encodeToString(xor(a.get("phone").getBytes(StandardCharsets.UTF_8), md5(sSignSecret))));
                    data.add(item);
                }
                JsonObject ret = ok();
                ret.add("data", data);
                return ret;
            }
            default:
                return fail("no such api: " + name);
        }
    }

    // product_id is "goodsID" or "goodsID:count,goodsID:count,..."; the price is the goods' ppd times the count.
    private JsonObject placeOrder(Map<String, String> f, String kind) throws IOException {
        Map<String, JsonObject> goodsMap = new HashMap<>();
        for (JsonElement e : goods()) {
            goodsMap.put(e.getAsJsonObject().get("goodsID").getAsString(), e.getAsJsonObject());
        }
        double money = 0;
        StringBuilder info = new StringBuilder();
        for (String part : f.getOrDefault("product_id", "").split(",")) {
            String[] idCount = part.split(":");
            JsonObject item = goodsMap.get(idCount[0]);
            int count = idCount.length > 1 && idCount[1].matches("\\d+") ? Integer.parseInt(idCount[1]) : -1;
            if (item == null || (idCount.length > 1 && count < 0)) return fail("no such goods: " + part);
            count = Math.max(count, 1);
            money += Double.parseDouble(unb64(item.get("ppd").getAsString())) * count;
            info.append(info.length() > 0 ? "," : "").append(unb64(item.get("name_cn").getAsString())).append(" x").append(count);
        }
        Order order = new Order();
        order.orderID = newID();
        order.uid = f.getOrDefault("uid", "");
        order.kind = kind;
        order.channel = f.get("channel");
        order.money = String.format("%.2f", money);
        order.productInfo = info.toString();
        order.data = f.get("data");
        mOrders.put(order.orderID, order);
        return orderAnswer(order);
    }

    // The pay page address goes out as Base64(url XOR abc), the way PYManager decodes jumpurl.
    private JsonObject orderAnswer(Order order) {
        String abc = md5(order.orderID + sSignSecret).substring(0, 12);
        String url = baseUrl() + "/pay?order_id=" + order.orderID + "&channel=" + order.channel;
        JsonObject ret = ok();
        ret.addProperty("orderID", order.orderID);
        ret.addProperty("status", order.status);
        ret.addProperty("money", order.money);
        ret.addProperty("encrypt", "1");
        ret.addProperty("abc", abc);
        ret.addProperty("jumpurl", Base64.getEncoder().encodeToString(xor(url.getBytes(StandardCharsets.UTF_8), abc)));
        return ret;
    }

    private Order userOrder(String uid, String orderID, String kind) {
        Order order = mOrders.get(orderID);
        return order != null && order.uid.equals(uid) && order.kind.equals(kind) ? order : null;
    }

    private Map<String, String> findAddress(String uid, String addressID) {
        for (Map<String, String> a : mAddresses.getOrDefault(uid, new ArrayList<>())) {
            if (a.get("addressID").equals(addressID)) return a;
        }
        return null;
    }

    private void payPage(HttpExchange ex, Map<String, String> q) throws IOException {
        Order order;
        synchronized (this) {
            order = mOrders.get(q.getOrDefault("order_id", ""));
        }
        if (order == null) {
            send(ex, 404, "text/html; charset=utf-8", "<html><body>no such order</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The pay page hands over to the pay app by its scheme, which PYManager's WebView catches.
        String appUrl = ("1001".equals(order.channel) ? "weixin://wap/pay?" : "alipays://platformapi/startApp?") + "order_id=" + order.orderID;
        String html = "<html><head><meta charset=\"utf-8\"><title>Pay</title></head><body>"
                + "<p>Order " + order.orderID + "</p><p>" + order.productInfo + "</p><p>Amount: " + order.money + "</p>"
                + "<p>Status: " + (order.status == 2 ? "paid" : "unpaid") + "</p>"
                + (order.status == 2 ? "" : "<p><a id=\"pay\" href=\"" + appUrl + "\">Pay</a></p><script>location.href=\"" + appUrl + "\";</script>")
                + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- segmentation

    private void face(HttpExchange ex, Map<String, String> f) throws IOException {
        String requestID = System.currentTimeMillis() + "," + UUID.randomUUID();
        if (!keyPairOK(f.get("api_key"), f.get("api_secret"))) {
            sendJson(ex, 401, error(requestID, "AUTHENTICATION_ERROR"));
            return;
        }
        byte[] bytes;
        BufferedImage img;
        try {
            bytes = Base64.getMimeDecoder().decode(f.getOrDefault("image_base64", ""));
            img = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IllegalArgumentException | IOException e) {
            img = null;
            bytes = null;
        }
        if (img == null) {
            sendJson(ex, 400, error(requestID, "IMAGE_ERROR_UNSUPPORTED_FORMAT"));
            return;
        }
        boolean[] fg = foreground(img);
        int w = img.getWidth(), h = img.getHeight();
        BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        BufferedImage body = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean on = fg[y * w + x];
                mask.setRGB(x, y, on ? 0xFFFFFFFF : 0xFF000000);
                body.setRGB(x, y, on ? img.getRGB(x, y) | 0xFF000000 : 0);
            }
        }
        JsonObject ret = new JsonObject();
        ret.addProperty("image_id", md5Bytes(bytes));
        ret.addProperty("request_id", requestID);
        ret.addProperty("result", png(mask));
        ret.addProperty("body_image", png(body));
        sendJson(ex, 200, ret);
    }

    // Background: pixels near the mean border colour that connect to the border; all else is the person.
    private static boolean[] foreground(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        int band = Math.max(1, Math.min(w, h) / 40);
        double r = 0, g = 0, b = 0;
        int n = 0;
        int[] rgb = img.getRGB(0, 0, w, h, null, 0, w);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (x < band || y < band || x >= w - band || y >= h - band) {
                    int c = rgb[y * w + x];
                    r += (c >> 16) & 255;
                    g += (c >> 8) & 255;
                    b += c & 255;
                    n++;
                }
            }
        }
        r /= n;
        g /= n;
        b /= n;
        double spread = 0;
        double[] dist = new double[w * h];
        for (int i = 0; i < w * h; i++) {
            int c = rgb[i];
            double dr = ((c >> 16) & 255) - r, dg = ((c >> 8) & 255) - g, db = (c & 255) - b;
            dist[i] = Math.sqrt(dr * dr + dg * dg + db * db);
            int x = i % w, y = i / w;
            if (x < band || y < band || x >= w - band || y >= h - band) spread += dist[i];
        }
        double threshold = Math.max(40, 2.5 * spread / n);
        boolean[] fg = new boolean[w * h];
        Arrays.fill(fg, true);
        int[] queue = new int[w * h];
        int head = 0, tail = 0;
        for (int i = 0; i < w * h; i++) {
            int x = i % w, y = i / w;
            if ((x == 0 || y == 0 || x == w - 1 || y == h - 1) && dist[i] <= threshold) {
                fg[i] = false;
                queue[tail++] = i;
            }
        }
        while (head < tail) {
            int i = queue[head++], x = i % w, y = i / w;
            int[] next = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
            for (int j : next) {
                if (j >= 0 && fg[j] && dist[j] <= threshold) {
                    fg[j] = false;
                    queue[tail++] = j;
                }
            }
        }
        return fg;
    }

    private boolean keyPairOK(String key, String secret) throws IOException {
        File file = new File(sAssetsDir, "id_config.json");
        if (key == null || secret == null || !file.isFile()) return false;
        JsonObject config = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement pair : config.getAsJsonArray("idFaceArr")) {
            JsonArray p = pair.getAsJsonArray();
            if (p.size() >= 2 && p.get(0).getAsString().equals(key) && p.get(1).getAsString().equals(secret)) return true;
        }
        return false;
    }

    private static JsonObject error(String requestID, String message) {
        JsonObject ret = new JsonObject();
        ret.addProperty("request_id", requestID);
        ret.addProperty("error_message", message);
        return ret;
    }

    // ---------------------------------------------------------------- COS storage

    // sign = Base64(HMAC-SHA1(key, text) + text), text = "b=<bucket>&e=<expiry s>&t=<now s>&r=<random>"; good for any path in the bucket.
    private String uploadSign() throws Exception {
        // The signed text carries only b, e, t and r, unlike a COS v4 multi-use signature, whose
        // text also holds a, k and f (appid, SecretId and file id). It is signed with the 20-byte
        // key drawn at random when this server starts, not with a SecretKey, so a sign made by any
        // other signer fails the check in cosUpload.
        long t = System.currentTimeMillis() / 1000;
        String text = "b=" + sBucket + "&e=" + (t + 600) + "&t=" + t + "&r=" + new SecureRandom().nextInt(1000000000);
        byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] mac = hmac(textBytes);
        byte[] all = Arrays.copyOf(mac, mac.length + textBytes.length);
        System.arraycopy(textBytes, 0, all, mac.length, textBytes.length);
        return Base64.getEncoder().encodeToString(all);
    }

    // POST /cos/files/v2/<appid>/<bucket>/<path> with the file as the body and the sign as Authorization.
    private void cosUpload(HttpExchange ex, String rest) throws Exception {
        // The whole request body is kept as the file, byte for byte. A COS v4 upload is a
        // multipart/form-data POST with op=upload and the file in a filecontent part; here no form
        // field is parsed and op is never read.
        String[] parts = rest.split("/", 3);
        byte[] body = readAll(ex);
        Map<String, String> sign = null;
        try {
            byte[] all = Base64.getDecoder().decode(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
            byte[] text = Arrays.copyOfRange(all, 20, all.length);
            if (all.length > 20 && MessageDigest.isEqual(Arrays.copyOf(all, 20), hmac(text))) {
                sign = parse(new String(text, StandardCharsets.UTF_8), false);
            }
        } catch (IllegalArgumentException ignored) {
        }
        JsonObject ret = new JsonObject();
        if (parts.length < 3 || parts[2].replaceFirst("^/+", "").isEmpty()) {
            ret.addProperty("code", -1);
            ret.addProperty("message", "no path");
        } else if (sign == null || !parts[1].equals(sign.get("b")) || Long.parseLong(sign.get("e")) < System.currentTimeMillis() / 1000) {
            ret.addProperty("code", -96);
            ret.addProperty("message", "sign check failed");
        } else {
            String key = parts[2].replaceFirst("^/+", "");
            mFiles.put(key, body);
            String base = baseUrl();
            JsonObject data = new JsonObject();
            data.addProperty("access_url", base + "/img/" + key);
            data.addProperty("source_url", base + "/img/" + key);
            data.addProperty("resource_path", "/" + parts[0] + "/" + parts[1] + "/" + key);
            data.addProperty("url", base + "/cos/files/v2/" + parts[0] + "/" + parts[1] + "/" + key);
            ret.addProperty("code", 0);
            ret.addProperty("message", "SUCCESS");
            ret.add("data", data);
        }
        sendJson(ex, ret.get("code").getAsInt() == 0 ? 200 : 400, ret);
    }

    private byte[] hmac(byte[] text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(mStorageKey, "HmacSHA1"));
        return mac.doFinal(text);
    }

    // ---------------------------------------------------------------- config and pages

    // The bundled config with every http(s) address moved onto this server (the path kept).
    private JsonObject remoteConfig() throws IOException {
        String text = new String(Files.readAllBytes(new File(sAssetsDir, "id_config.json").toPath()), StandardCharsets.UTF_8);
        JsonObject config = JsonParser.parseString(text).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : config.entrySet()) {
            if (e.getValue().isJsonPrimitive() && e.getValue().getAsString().matches("https?://.*")) {
                e.setValue(new JsonPrimitive(e.getValue().getAsString().replaceFirst("^https?://[^/]*", baseUrl())));
            }
        }
        return config;
    }

    private void page(HttpExchange ex, String name) throws IOException {
        File file = new File(sAssetsDir, name);
        if (name.matches("[A-Za-z0-9_.-]+\\.html") && file.isFile()) {
            send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(file.toPath()));
        } else {
            send(ex, 404, "text/html; charset=utf-8", ("<html><body>no page " + name + "</body></html>").getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- helpers

    private JsonArray goods() throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(sGoodsPath).toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
    }

    private static boolean signOK(Map<String, String> f, String... names) {
        StringBuilder text = new StringBuilder();
        for (String name : names) {
            text.append(f.getOrDefault(name, ""));
        }
        return md5(text.append(sSignSecret).toString()).equals(f.get("sign"));
    }

    private static JsonObject ok() {
        JsonObject ret = new JsonObject();
        ret.addProperty("success", true);
        return ret;
    }

    private static JsonObject fail(String msg) {
        JsonObject ret = new JsonObject();
        ret.addProperty("success", false);
        ret.addProperty("msg", msg);
        return ret;
    }

    private static JsonObject answer(boolean success, String data) {
        JsonObject ret = new JsonObject();
        ret.addProperty("success", success);
        ret.addProperty("data", data);
        return ret;
    }

    private String newID() {
        return String.valueOf(mSeq.incrementAndGet());
    }

    private static String now() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    private static byte[] xor(byte[] content, String key) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        byte[] ret = new byte[content.length];
        for (int i = 0; i < content.length; i++) {
            ret[i] = (byte) (content[i] ^ k[i % k.length]);
        }
        return ret;
    }

    private static String unb64(String text) {
        return text == null ? "" : new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }

    private static String md5(String text) {
        return md5Bytes(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5Bytes(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        return parse(new String(readAll(ex), StandardCharsets.UTF_8), true);
    }

    private static Map<String, String> query(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        return parse(q == null ? "" : q, true);
    }

    private static Map<String, String> parse(String text, boolean decode) {
        Map<String, String> map = new HashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            map.put(decode ? URLDecoder.decode(k, StandardCharsets.UTF_8) : k, decode ? URLDecoder.decode(v, StandardCharsets.UTF_8) : v);
        }
        return map;
    }

    private static String contentType(String name) {
        return name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".json") ? "application/json; charset=utf-8" : "application/octet-stream";
    }

    private static void sendJson(HttpExchange ex, int code, JsonObject json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
