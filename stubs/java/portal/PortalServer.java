// Stand-in for the portal's push/SMS API (service.m and the authcode API) on this machine: answers from the requests it receives.
package portal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every request is a form post with one field, "data": JSON naming its job by "mode" (GetAuth,
 * AuthCheck) or "REQ_ID" (LOGIN, PUSH_STA), whatever the path. A refused request answers
 * HTTP 400.
 */
public final class PortalServer {
    private static String baseUrl;
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Phone number -> the code texted to it. */
    private static final Map<String, String> SENT_CODES = new ConcurrentHashMap<String, String>();
    /** Device id -> its registered push token. */
    private static final Map<String, String> PUSH_TOKENS = new ConcurrentHashMap<String, String>();
    private static final Set<String> RECEIVED_PUSHES = ConcurrentHashMap.newKeySet();

    /** Starts the server once and returns its base URL, e.g. http://127.0.0.1:PORT. */
    public static synchronized String start() throws IOException {
        if (baseUrl == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", PortalServer::serve);
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return baseUrl;
    }

    /** The code last texted to this phone (what its owner reads), or null. */
    public static String sentCode(String phone) {
        return SENT_CODES.get(phone);
    }

    public static String pushToken(String deviceId) {
        return PUSH_TOKENS.get(deviceId);
    }

    public static boolean pushReceived(String messageId) {
        return RECEIVED_PUSHES.contains(messageId);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject request = null;
        for (String field : form.split("&")) {
            if (field.startsWith("data=")) {
                request = JsonParser.parseString(URLDecoder.decode(field.substring(5), "UTF-8")).getAsJsonObject();
            }
        }
        JsonObject answer = request == null ? null : answer(request);
        if (answer == null) {
            answer = new JsonObject();
            answer.addProperty("RESULT", "FAIL");
            reply(exchange, 400, answer);
        } else {
            answer.addProperty("RESULT", "OK");
            reply(exchange, 200, answer);
        }
    }

    /** The answer to a request, or null when it is refused. */
    private static JsonObject answer(JsonObject request) {
        JsonObject answer = new JsonObject();
        String mode = text(request, "mode");
        String reqId = text(request, "REQ_ID");
        if ("GetAuth".equals(mode) || "AuthCheck".equals(mode)) {
            String phone = request.has("head") ? text(request.getAsJsonObject("head"), "PhoneNum") : null;
            if (phone == null) {
                return null;
            }
            answer.addProperty("mode", mode);
            answer.addProperty("PhoneNum", phone);
            if ("GetAuth".equals(mode)) {
                SENT_CODES.put(phone, String.format("%06d", RANDOM.nextInt(1000000)));
                return answer;
            }
            String code = request.has("body") ? text(request.getAsJsonObject("body"), "auth_code") : null;
            return code != null && code.equals(SENT_CODES.get(phone)) && SENT_CODES.remove(phone, code) ? answer : null;
        }
        if ("LOGIN".equals(reqId)) {
            String deviceId = text(request, "device_id");
            String token = text(request, "pub_id");
            if (deviceId == null || token == null) {
                return null;
            }
            PUSH_TOKENS.put(deviceId, token);
            answer.addProperty("device_id", deviceId);
            return answer;
        }
        if ("PUSH_STA".equals(reqId)) {
            String messageId = text(request, "message_id");
            if (messageId == null) {
                return null;
            }
            RECEIVED_PUSHES.add(messageId);
            answer.addProperty("message_id", messageId);
            return answer;
        }
        return null;
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
