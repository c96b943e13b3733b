/*
 * Stand-in for the game's own server, which is not here: plain HTTP on loopback, at the address
 * of the setting orderup.server. It checks purchases for ChefVerificationManager and takes push
 * registrations from GCMIntentService.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GameServer {
    private static HttpServer sServer;
    /** The registration ids that the server took, with their region. */
    public static final Map<String, String> registrations = new ConcurrentHashMap<String, String>();

    private GameServer() {
    }

    /** Starts the server once, at the port of the setting orderup.server. */
    public static synchronized void start() throws IOException {
        if (sServer != null) {
            return;
        }
        int port = URI.create(System.getProperty("orderup.server")).getPort();
        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (String path : new String[] {"/svs/IABv3", "/svs/IABv3_kr", "/svs/IABv3_jp"}) {
            sServer.createContext(path, GameServer::checkPurchase);
        }
        sServer.createContext("/svs/svs/OrderUpRegistrationId", GameServer::register);
        sServer.start();
        System.out.println("Game server (stand-in) on http://127.0.0.1:" + port);
    }

    /** Answers the MD5 of the signed data's productId, or an error for no signature or no productId. */
    private static void checkPurchase(HttpExchange exchange) throws IOException {
        Map<String, String> form = Forms.read(exchange);
        JsonObject answer = new JsonObject();
        String signature = form.get("signature");
        String productId = null;
        try {
            productId = JsonParser.parseString(form.get("signedData")).getAsJsonObject().get("productId").getAsString();
        } catch (RuntimeException e) {
            // no signed data, or none with a productId
        }
        if (signature == null || signature.isEmpty()) {
            answer.addProperty("error", "no signature");
        } else if (productId == null) {
            answer.addProperty("error", "no productId in the signed data");
        } else {
            answer.addProperty("response", md5(productId));
        }
        System.out.println("Game server (stand-in): " + exchange.getRequestURI() + " " + answer);
        Forms.send(exchange, 200, answer.toString());
    }

    private static void register(HttpExchange exchange) throws IOException {
        Map<String, String> form = Forms.read(exchange);
        String regId = form.get("regId");
        boolean taken = regId != null && !regId.isEmpty();
        if (taken) {
            registrations.put(regId, String.valueOf(form.get("region")));
        }
        System.out.println("Game server (stand-in): registration " + regId + (taken ? " taken" : " refused"));
        Forms.send(exchange, 200, taken ? "success" : "failure");
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
