// Stand-in for the FIDO UAF server (and its MOTP registration): local HTTP server issuing, checking and keeping UAF Reg/Auth/Dereg and MOTP registrations.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Endpoints under the base URL: POST /request (a UAF request for {op,userName,authenticator,
 * transaction,...}, wrapped as {statusCode:1200,uafRequest}), POST /response (the client's UAF
 * response: challenge, facet, AAID, key and signature checked; registrations kept), GET /facets
 * (trusted facets, the appID), POST /motp (MOTP seed wrapped for the device key).
 */
public final class FidoServer {
    static final int OK = 1200, BAD_REQUEST = 1400, UNAUTHORIZED = 1401, NOT_FOUND = 1404,
            UNKNOWN_AAID = 1480, UNKNOWN_KEYID = 1481, REQUEST_INVALID = 1491,
            UNACCEPTABLE_ATTESTATION = 1496, UNACCEPTABLE_CONTENT = 1498;
    private static final List<String> AUTHENTICATORS = Arrays.asList("FINGERPRINT", "FACE", "PATTERN", "PINCODE");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Base64.Encoder B64URL = Base64.getUrlEncoder().withoutPadding();
    private static FidoServer running;

    private final HttpServer http;
    private final String baseUrl;
    private final List<String> trustedFacetIds;
    /** serverData -> the issued request (op, user, aaid, challenge, transaction) */
    private final Map<String, JSONObject> pending = new HashMap<>();
    /** user + " " + aaid -> {keyID, publicKey, rsa} */
    private final Map<String, JSONObject> registrations = new HashMap<>();
    /** user -> MOTP seed (hex) */
    private final Map<String, String> motpSeeds = new HashMap<>();

    private FidoServer(String... trustedFacetIds) throws IOException {
        this.trustedFacetIds = Arrays.asList(trustedFacetIds);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/fido";
        http.createContext("/fido", this::handle);
        http.start();
    }

    /**
     * Starts a fresh server (stopping the previous one) trusting the given facet ids; returns its
     * base URL.
     */
    public static synchronized String start(String... trustedFacetIds) throws IOException {
        if (running != null) {
            running.http.stop(0);
        }
        running = new FidoServer(trustedFacetIds);
        return running.baseUrl;
    }

    /**
     * The MOTP seed (hex) the running server gave the user, for checking the device's OTPs.
     */
    public static String motpSeed(String user) {
        synchronized (running) {
            return running.motpSeeds.get(user);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        try {
            if (path.endsWith("/facets")) {
                JSONObject version = new JSONObject().put("major", 1).put("minor", 0);
                reply = new JSONObject().put("trustedFacets", new JSONArray().put(
                        new JSONObject().put("version", version).put("ids", new JSONArray(trustedFacetIds)))).toString();
            } else if (path.endsWith("/request")) {
                reply = request(new JSONObject(body)).toString();
            } else if (path.endsWith("/response")) {
                reply = new JSONObject().put("statusCode", response(new JSONObject(body))).toString();
            } else if (path.endsWith("/motp")) {
                reply = motp(new JSONObject(body)).toString();
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
        } catch (Exception e) {
            reply = "{\"statusCode\":" + BAD_REQUEST + "}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String aaid(String authenticator) {
        int index = AUTHENTICATORS.indexOf(authenticator.toUpperCase());
        return index < 0 ? null : "0042#020" + (index + 1);
    }

    private static String random(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return B64URL.encodeToString(bytes);
    }

    private JSONObject request(JSONObject in) throws JSONException {
        String op = in.getString("op");
        String user = in.optString("userName");
        String aaid = aaid(in.optString("authenticator", "PINCODE"));
        if (user.isEmpty() || aaid == null || !Arrays.asList("Reg", "Auth", "Dereg").contains(op)) {
            return new JSONObject().put("statusCode", BAD_REQUEST);
        }
        JSONObject registration = registrations.get(user + " " + aaid);
        String serverData = random(16);
        JSONObject header = new JSONObject().put("upv", new JSONObject().put("major", 1).put("minor", 0))
                .put("op", op).put("appID", baseUrl + "/facets").put("serverData", serverData);
        JSONObject message = new JSONObject().put("header", header);
        JSONObject criteria = new JSONObject().put("aaid", new JSONArray().put(aaid));
        JSONObject session = new JSONObject().put("op", op).put("user", user).put("aaid", aaid);
        if (op.equals("Dereg")) {
            if (registration == null) {
                return new JSONObject().put("statusCode", NOT_FOUND);
            }
            message.put("authenticators", new JSONArray().put(new JSONObject().put("aaid", aaid)
                    .put("keyID", registration.getString("keyID"))));
            registrations.remove(user + " " + aaid);
        } else {
            String challenge = random(32);
            session.put("challenge", challenge);
            message.put("challenge", challenge);
            if (op.equals("Reg")) {
                message.put("username", user);
            } else if (registration != null) {
                criteria.put("keyIDs", new JSONArray().put(registration.getString("keyID")));
            }
            String transaction = in.optString("transaction");
            if (op.equals("Auth") && !transaction.isEmpty()) {
                session.put("transaction", transaction);
                message.put("transaction", new JSONArray().put(new JSONObject()
                        .put("contentType", "text/plain").put("content", transaction)));
            }
            message.put("policy", new JSONObject().put("accepted", new JSONArray().put(new JSONArray().put(criteria))));
            pending.put(serverData, session);
        }
        return new JSONObject().put("statusCode", OK).put("uafRequest", new JSONArray().put(message).toString());
    }

    /** TLV items of one level (tag and length little-endian), by tag. */
    private static Map<Integer, byte[]> tlv(byte[] data) {
        Map<Integer, byte[]> items = new HashMap<>();
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() >= 4) {
            int tag = buffer.getShort() & 0xFFFF;
            byte[] value = new byte[buffer.getShort() & 0xFFFF];
            buffer.get(value);
            items.put(tag, value);
        }
        return items;
    }

    /** An item as it was signed: its tag and length, then the value. */
    private static byte[] item(int tag, byte[] value) {
        return ByteBuffer.allocate(4 + value.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) tag).putShort((short) value.length).put(value).array();
    }

    private static boolean verify(PublicKey key, boolean rsa, byte[] data, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance(rsa ? "SHA256withRSA/PSS" : "SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }

    private int response(JSONObject in) throws Exception {
        JSONObject uafResponse = new JSONArray(in.getString("uafResponse")).getJSONObject(0);
        JSONObject session = pending.remove(uafResponse.getJSONObject("header").getString("serverData"));
        if (session == null || !session.getString("op").equals(in.getString("op"))) {
            return REQUEST_INVALID;
        }
        String fcParams = uafResponse.getString("fcParams");
        JSONObject finalChallenge = new JSONObject(new String(Base64.getUrlDecoder().decode(fcParams), StandardCharsets.UTF_8));
        if (!finalChallenge.getString("challenge").equals(session.getString("challenge"))
                || !finalChallenge.getString("appID").equals(baseUrl + "/facets")
                || !trustedFacetIds.contains(finalChallenge.getString("facetID"))) {
            return REQUEST_INVALID;
        }
        byte[] fcHash = MessageDigest.getInstance("SHA-256").digest(fcParams.getBytes(StandardCharsets.UTF_8));
        byte[] assertion = Base64.getUrlDecoder().decode(uafResponse.getJSONArray("assertions").getJSONObject(0).getString("assertion"));
        String key = session.getString("user") + " " + session.getString("aaid");
        if (session.getString("op").equals("Reg")) {
            Map<Integer, byte[]> reg = tlv(tlv(assertion).get(0x3E01));
            Map<Integer, byte[]> krd = tlv(reg.get(0x3E03));
            if (!new String(krd.get(0x2E0B), StandardCharsets.UTF_8).equals(session.getString("aaid"))) {
                return UNKNOWN_AAID;
            }
            if (!Arrays.equals(krd.get(0x2E0A), fcHash)) {
                return REQUEST_INVALID;
            }
            // Assertion info: version (2), mode (1), signature algorithm (2), public key algorithm (2).
            boolean rsa = (ByteBuffer.wrap(krd.get(0x2E0E)).order(ByteOrder.LITTLE_ENDIAN).getShort(5) & 0xFFFF) == 0x103;
            byte[] publicKeyBytes = krd.get(0x2E0C);
            PublicKey publicKey = KeyFactory.getInstance(rsa ? "RSA" : "EC").generatePublic(new X509EncodedKeySpec(publicKeyBytes));
            // Only the signature is checked, and only against the key being registered, as in UAF
            // basic surrogate attestation; no attestation certificate is read or checked, although
            // the UAF specification has a server check basic full attestation against the
            // authenticator's trusted attestation roots.
            byte[] signature = tlv(reg.get(0x3E08)).get(0x2E06);
            if (!verify(publicKey, rsa, item(0x3E03, reg.get(0x3E03)), signature)) {
                return UNACCEPTABLE_ATTESTATION;
            }
            registrations.put(key, new JSONObject().put("keyID", B64URL.encodeToString(krd.get(0x2E09)))
                    .put("publicKey", B64URL.encodeToString(publicKeyBytes)).put("rsa", rsa));
            return OK;
        }
        Map<Integer, byte[]> auth = tlv(tlv(assertion).get(0x3E02));
        Map<Integer, byte[]> signedData = tlv(auth.get(0x3E04));
        JSONObject registration = registrations.get(key);
        if (registration == null || !B64URL.encodeToString(signedData.get(0x2E09)).equals(registration.getString("keyID"))) {
            return UNKNOWN_KEYID;
        }
        if (!Arrays.equals(signedData.get(0x2E0A), fcHash)) {
            return REQUEST_INVALID;
        }
        byte[] transactionHash = session.has("transaction")
                ? MessageDigest.getInstance("SHA-256").digest(Base64.getUrlDecoder().decode(session.getString("transaction"))) : new byte[0];
        if (!Arrays.equals(signedData.get(0x2E10), transactionHash)) {
            return UNACCEPTABLE_CONTENT;
        }
        // No signature counter from the signed data is compared or stored here, whereas the UAF
        // specification has a server keep the counter and treat one that does not increase as a
        // sign of a cloned authenticator.
        boolean rsa = registration.getBoolean("rsa");
        PublicKey publicKey = KeyFactory.getInstance(rsa ? "RSA" : "EC")
                .generatePublic(new X509EncodedKeySpec(Base64.getUrlDecoder().decode(registration.getString("publicKey"))));
        return verify(publicKey, rsa, item(0x3E04, auth.get(0x3E04)), auth.get(0x2E06)) ? OK : UNAUTHORIZED;
    }

    /**
     * A new 20-byte MOTP seed for the user, sent wrapped (RSA PKCS#1) for the device key; MOTPINFO
     * names the device the seed is bound to.
     */
    private JSONObject motp(JSONObject in) throws Exception {
        String user = in.optString("USERNAME");
        String device = in.optString("USERDATA");
        String publicKey = in.optString("PUBLICKEY");
        if (user.isEmpty() || device.isEmpty() || publicKey.isEmpty()) {
            return new JSONObject().put("RESULT", "FAIL").put("ERRORCODE", String.valueOf(BAD_REQUEST));
        }
        byte[] seed = new byte[20];
        RANDOM.nextBytes(seed);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(HexFormat.of().parseHex(publicKey))));
        motpSeeds.put(user, HexFormat.of().formatHex(seed));
        return new JSONObject().put("RESULT", "SUCCESS").put("MOTPINFO", device)
                .put("SKEY", Base64.getEncoder().encodeToString(rsa.doFinal(seed)));
    }
}
