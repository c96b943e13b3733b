/*
 * Stand-in for the reward-ad SDK's ad server, which is not here: HTTPS on loopback, at the host
 * and port of the setting rwd.server.host, with the certificate that the build makes (keytool;
 * the system property standin.keystore names it). It answers the paths in RWDConstant.Api as the
 * SDK reads them. Its few ads, their rewards and the one app it serves are its own data; each
 * device's completed ads and balance are kept while it runs.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AdServer {
    /** The app it serves, with its secret: the game's keys. */
    static final String APP_ID = "RWD_APP_ID_PLACEHOLDER";
    static final String SECRET = "RWD_SECRET_KEY_PLACEHOLDER";
    static final String CURRENCY = "Gold";

    /** An ad: I (install), V (video) or A (action); CPI ads name their app. */
    static final class Ad {
        final String id, type, packageName;
        final boolean tryInstall;
        final int reward;

        Ad(String id, String type, String packageName, boolean tryInstall, int reward) {
            this.id = id;
            this.type = type;
            this.packageName = packageName;
            this.tryInstall = tryInstall;
            this.reward = reward;
        }
    }

    static final Ad[] ADS = {
        new Ad("ad-101", "I", "com.example.pizzapanic", true, 30),
        new Ad("ad-102", "I", "com.example.burgerbuilder", false, 20),
        new Ad("ad-201", "V", null, false, 10),
    };

    private static HttpsServer sServer;
    private static String sBaseUrl;
    private static final Map<String, Set<String>> sCompleted = new ConcurrentHashMap<String, Set<String>>();
    private static final Map<String, Long> sBalance = new ConcurrentHashMap<String, Long>();
    private static final Map<String, Integer> sIconTurn = new ConcurrentHashMap<String, Integer>();
    private static byte[] sPng;
    private static byte[] sGif;

    private AdServer() {
    }

    /** Starts the server once, at the host and port of the setting rwd.server.host. */
    public static synchronized void start() throws Exception {
        if (sServer != null) {
            return;
        }
        String host = System.getProperty("rwd.server.host");
        int port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
        sBaseUrl = "https://" + host;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        sPng = image("png", new Color(40, 120, 200));
        sGif = image("gif", new Color(200, 60, 60));

        sServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        sServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        sServer.createContext("/api/", AdServer::api);
        sServer.createContext("/static/", AdServer::image);
        sServer.start();
        System.out.println("Ad server (stand-in) on " + sBaseUrl);
    }

    /** A plain solid image of the given format. */
    private static byte[] image(String format, Color color) throws IOException {
        BufferedImage img = new BufferedImage(480, 72, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                img.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private static void image(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println("Ad server (stand-in): GET " + path);
        if (path.endsWith(".png")) {
            Forms.send(exchange, 200, "image/png", sPng);
        } else if (path.endsWith(".gif")) {
            Forms.send(exchange, 200, "image/gif", sGif);
        } else {
            Forms.send(exchange, 404, "{}");
        }
    }

    private static void api(HttpExchange exchange) throws IOException {
        Map<String, String> params = Forms.read(exchange);
        String path = exchange.getRequestURI().getPath();
        JsonObject answer;
        try {
            answer = answer(path, params);
        } catch (RuntimeException e) {
            answer = error(1, "invalid parameter: " + e);
        }
        System.out.println("Ad server (stand-in): " + exchange.getRequestMethod() + " " + path + " -> "
                + (answer == null ? "404" : answer.get("error")));
        Forms.send(exchange, answer == null ? 404 : 200, answer == null ? "{}" : answer.toString());
    }

    private static JsonObject answer(String path, Map<String, String> params) {
        String appId = params.get("app_id");
        String deviceId = params.get("device_id");
        if (appId == null || deviceId == null) {
            return error(1, "app_id and device_id are required");
        }
        if (!APP_ID.equals(appId)) {
            return error(3, "application id not found");
        }
        if (!verifier(appId, deviceId, params.get("timestamp")).equals(params.get("verifier"))) {
            return error(2, "verifier does not match");
        }
        Set<String> completed = sCompleted.computeIfAbsent(deviceId, k -> ConcurrentHashMap.newKeySet());
        JsonObject answer = error(0, "success");
        switch (path) {
            case "/api/initialize":
                answer.addProperty("session_id", UUID.randomUUID().toString());
                return answer;
            case "/api/cpi_ads_action": {
                JsonArray tryAds = new JsonArray();
                JsonArray ads = new JsonArray();
                for (Ad ad : ADS) {
                    if (ad.packageName != null) {
                        JsonObject o = new JsonObject();
                        o.addProperty("ads_id", ad.id);
                        o.addProperty("app_package_name", ad.packageName);
                        (ad.tryInstall ? tryAds : ads).add(o);
                    }
                }
                answer.add("try_ads", tryAds);
                answer.add("ads", ads);
                return answer;
            }
            case "/api/ad_complete":
                return complete(deviceId, completed, params.get("ads_list"));
            case "/api/featured_ad":
            case "/api/banner":
            case "/api/icon":
                return ad(path, deviceId, completed, params.get("ads_list"));
            case "/api/virtual_currency/get":
                answer.addProperty("vc", sBalance.getOrDefault(deviceId, 0L));
                answer.addProperty("name", CURRENCY);
                return answer;
            case "/api/virtual_currency/spend": {
                long amount = Long.parseLong(params.get("vc"));
                long balance = sBalance.getOrDefault(deviceId, 0L);
                if (amount > balance) {
                    return error(402, "requested amount is greater than the balance");
                }
                sBalance.put(deviceId, balance - amount);
                answer.addProperty("vc", balance - amount);
                answer.addProperty("name", CURRENCY);
                return answer;
            }
            default:
                return null;
        }
    }

    /** Records completed and pre-installed ads; a completed ad's reward goes to the device's balance. */
    private static JsonObject complete(String deviceId, Set<String> completed, String adsList) {
        JsonObject lists = JsonParser.parseString(adsList).getAsJsonObject();
        if (lists.has("complete_ads")) {
            for (JsonElement id : lists.getAsJsonArray("complete_ads")) {
                Ad ad = find(id.getAsString());
                if (ad == null) {
                    return error(701, "no such ad: " + id.getAsString());
                }
                if (!completed.add(ad.id)) {
                    return error(702, "ad already rewarded: " + ad.id);
                }
                sBalance.merge(deviceId, (long) ad.reward, Long::sum);
            }
        }
        return error(0, "success");
    }

    /**
     * The first ad that the device has not completed and the SDK did not list as installed. The
     * SDK's list of installed ads counts as their report: its completed ones are rewarded.
     */
    private static JsonObject ad(String path, String deviceId, Set<String> completed, String adsList) {
        Set<String> skip = new HashSet<String>();
        if (adsList != null) {
            complete(deviceId, completed, adsList);
            JsonObject lists = JsonParser.parseString(adsList).getAsJsonObject();
            for (String key : lists.keySet()) {
                lists.getAsJsonArray(key).forEach(id -> skip.add(id.getAsString()));
            }
        }
        skip.addAll(completed);
        for (Ad ad : ADS) {
            if (skip.contains(ad.id)) {
                continue;
            }
            JsonObject answer = error(0, "success");
            answer.addProperty("ads_id", ad.id);
            answer.addProperty("type", ad.type);
            answer.addProperty("try_install", ad.tryInstall);
            if (ad.packageName != null) {
                answer.addProperty("app_package_name", ad.packageName);
                answer.addProperty("app_store_url", "market://details?id=" + ad.packageName);
                answer.addProperty("store_type", "google");
            } else {
                answer.addProperty("video_url", sBaseUrl + "/static/" + ad.id + ".mp4");
            }
            if (path.equals("/api/banner")) {
                answer.addProperty("image", Base64.getEncoder().encodeToString(sPng));
            } else if (path.equals("/api/icon")) {
                // Icons take turns: a still one, then an animated one.
                int turn = sIconTurn.merge(deviceId, 1, Integer::sum);
                answer.addProperty("icon_url", sBaseUrl + "/static/icon" + (turn % 2 == 1 ? ".png" : ".gif"));
            }
            return answer;
        }
        return error(6, "no more ads");
    }

    private static Ad find(String id) {
        for (Ad ad : ADS) {
            if (ad.id.equals(id)) {
                return ad;
            }
        }
        return null;
    }

    private static JsonObject error(int code, String msg) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("msg", msg);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        return answer;
    }

    /** The SDK's verifier: HMAC-SHA256 of "appId:deviceId" and the timestamp, with the app's secret. */
    private static String verifier(String appId, String deviceId, String timestamp) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            mac.update((appId + ":" + deviceId).getBytes(StandardCharsets.UTF_8));
            mac.update(String.valueOf(timestamp).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
