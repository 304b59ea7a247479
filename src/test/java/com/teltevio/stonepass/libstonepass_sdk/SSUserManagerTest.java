/*
 * Runs the SSUserManager calls end to end against the local FIDO server that HostTest starts. It
 * covers PIN registration, authentication and deregistration, the error codes setFidoListener
 * reports, the MOTP secret and its failure count, and the JSON StonePASS dispatcher. Each PIN
 * operation fetches a request from the server and passes it to setFidoListener, which reports
 * through the listener into outcome; for Reg and Auth the SDK's JSON is then sent back for the
 * server's check. SSInit must run before any of these calls, and sdkHost runs it with
 * SUPPORT_HTTPCONNECT.
 */
package com.teltevio.stonepass.libstonepass_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.util.Base64;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.auth.store.UafDatabase;
import com.teltevio.stonepass.libstonepass_sdk.ssInterface.UAFClient;
import uaf.asm.RegisterInput;
import uaf.auth.AuthProvider;
import uaf.request.RegistrationResponder;

import fidoclient.FidoHelper;
import host.HostTest;
import stubs.FidoServer;

/** The SDK's public calls, as the portal and the demo use them, against the FIDO server stand-in. */
public class SSUserManagerTest extends HostTest {
    /**
     * One SDK instance per test; as the first test shows, its DUID equals that of a fresh
     * instance.
     */
    private final SSUserManager sdk = new SSUserManager();
    private Application app;
    private Activity activity;
    private String server;
    /**
     * The listener's last message: either the success text, or the error code, a space and the
     * message.
     */
    private String outcome;
    private final SSUserManager.SSFidoListener listener = new SSUserManager.SSFidoListener() {
        @Override
        public void authenticationSucceeded(String msg) {
            outcome = msg;
        }

        @Override
        public void authenticationFailed(int errCode, String msg) {
            outcome = errCode + " " + msg;
        }
    };

    @Before
    public void sdkHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = fidoUrl;
        // SSInit returns 0 on success; the option lets the SDK accept an http appID, which a later
        // test shows fails without it.
        assertEquals(0, sdk.SSInit(app, null, "{\"SUPPORT_HTTPCONNECT\":true}"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Clears outcome, runs the operation and returns what the listener set. A null return means
     * the listener was not called before setFidoListener returned.
     */
    private String fido(String user, String request, String keypad, String authenticator) {
        outcome = null;
        sdk.setFidoListener(listener, activity, user, request, keypad, authenticator, false);
        return outcome;
    }

    /** A PIN operation as the portal runs it: server request, SDK, then the server's check of the result. */
    private String uaf(String op, String user, String keypad) {
        String request = FidoHelper.sendRequest(server, FidoHelper.buildRequest(op, user, sdk.SSGetDUID()));
        String result = fido(user, request, keypad, "PINCODE");
        // Dereg results, and error text that does not start with a brace, are returned unchanged;
        // any other result is posted to the server and the server's reply is returned.
        return op.equals("Dereg") || !result.startsWith("{") ? result : FidoHelper.sendResponse(server, op, result);
    }

    @Test
    public void sdkRunsPortalPinFlowWithSecureKeypad() {
        String duid = sdk.SSGetDUID();
        // The DUID is 32 characters long and the same across SDK instances.
        assertEquals(32, duid.length());
        assertEquals(duid, new SSUserManager().SSGetDUID());
        assertEquals(-2, sdk.SSCheckDevice());
        assertTrue(sdk.SSCheckFingerprint());
        assertEquals(false, sdk.SSCancelFingerprint());

        // The keypad reports positions on its shuffled layout: 1, 2, 3, 4.
        assertEquals("{\"statusCode\":1200}", uaf("Reg", "dave", "{\"KEYS\":\"9876543210\",\"INPUT\":[8,7,6,5]}"));
        assertEquals("{\"statusCode\":1200}", uaf("Auth", "dave", "1234"));
        // After deregistration the SDK answers status 0, and the server then has no request for
        // dave, so it returns an empty string.
        assertEquals("{\"statusCode\":0}", uaf("Dereg", "dave", "1234"));
        assertEquals("", FidoHelper.sendRequest(server, FidoHelper.buildRequest("Dereg", "dave", duid)));
    }

    @Test
    public void setFidoListenerReportsEachDocumentedOutcome() throws Exception {
        String reg = FidoHelper.sendRequest(server, FidoHelper.buildRequest("Reg", "erin", ""));
        // A null activity is checked first and reports 255.
        sdk.setFidoListener(listener, null, "erin", reg, "1", "PINCODE", false);
        assertEquals("255 {\"DESCRIPTION\":\"first param is null\"}", outcome);
        assertEquals("255 {\"DESCRIPTION\":\"third param is null\"}", fido(null, reg, "1", "PINCODE"));
        // A missing request and a server reply whose uafRequest is an empty list both give code 6.
        assertEquals("6 {\"DESCRIPTION\":\"forth param is null\"}", fido("erin", null, "1", "PINCODE"));
        assertEquals("6 {\"DESCRIPTION\":\"forth param is null\"}", fido("erin", "{\"statusCode\":1404,\"uafRequest\":\"[]\"}", "1", "PINCODE"));
        // An empty keypad string, and a keypad position outside KEYS (7 against two keys), both
        // give 255.
        assertEquals("255 {\"DESCRIPTION\":\"fifth param is null\"}", fido("erin", reg, "", "PINCODE"));
        assertEquals("255 {\"DESCRIPTION\":\"fifth param is null\"}", fido("erin", reg, "{\"KEYS\":\"12\",\"INPUT\":[7]}", "PINCODE"));
        // The authenticator name is case-sensitive: pincode gives 5.
        assertEquals("5 {\"DESCRIPTION\":\"not support\"}", fido("erin", reg, "1", "pincode"));
        // The literal PINCODE in place of a request runs a local PIN check, which reports 201
        // while erin has no registration.
        assertEquals("201 {\"DESCRIPTION\":\"not register\"}", fido("erin", "PINCODE", "1", "PINCODE"));
        // The policy names the fingerprint authenticator only.
        String fingerprintReg = FidoHelper.sendRequest(server, FidoHelper.buildRequest("Reg", "erin", "", "", "FINGERPRINT", "", ""));
        // With a policy that allows only the fingerprint, the PIN authenticator is not matched,
        // and the result is 255 with an empty message.
        assertEquals("255 ", fido("erin", fingerprintReg, "1", "PINCODE"));

        assertEquals("{\"statusCode\":1200}", uaf("Reg", "erin", "2580"));
        // Each wrong PIN raises FAILCOUNT, whether checked locally or through a server Auth. A
        // correct PIN reports status 99 and clears the count, so the next failure is 1 again.
        assertEquals("100 {\"FAILCOUNT\":1,\"DESCRIPTION\":\"fcode not verify\"}", fido("erin", "PINCODE", "0000", "PINCODE"));
        assertEquals("100 {\"FAILCOUNT\":2,\"DESCRIPTION\":\"fcode not verify\"}", uaf("Auth", "erin", "0000"));
        assertEquals("{\"statusCode\":99}", fido("erin", "PINCODE", "2580", "PINCODE"));
        assertEquals("100 {\"FAILCOUNT\":1,\"DESCRIPTION\":\"fcode not verify\"}", fido("erin", "PINCODE", "0000", "PINCODE"));

        // Facets: an http appID needs SUPPORT_HTTPCONNECT, and the app's facet must be trusted.
        sdk.SSInit(app, null, "{}");
        // Re-initialising without the option makes the same registration request fail with 7.
        assertEquals("7 {\"DESCRIPTION\":\"facet error\"}", fido("erin", reg, "1", "PINCODE"));
        sdk.SSInit(app, null, "{\"SUPPORT_HTTPCONNECT\":true}");
        // A new server that trusts only another app's facet makes authentication fail with 7 as
        // well.
        server = FidoServer.start("android:apk-key-hash:someOtherApp");
        assertEquals("7 {\"DESCRIPTION\":\"facet error\"}", uaf("Auth", "erin", "2580"));
    }

    @Test
    public void motpSecretOpensOnlyWithItsRecordAndCountsFailures() throws Exception {
        // SSRegisterMotpPin supplies the USERDATA and PUBLICKEY sent to the server, whose reply
        // carries the MOTPINFO and SKEY that unlock the secret.
        JSONObject device = new JSONObject(sdk.SSRegisterMotpPin(null));
        JSONObject reply = new JSONObject(FidoHelper.sendMotpRequest(server, FidoHelper.buildMotpRequest(
                "fay", device.getString("USERDATA"), device.getString("PUBLICKEY"), "1")));
        String secret = new JSONObject(sdk.SSInitializeMotp(reply.getString("MOTPINFO"), reply.getString("SKEY"))).getString("SECRET");
        // A wrong secret fails with 1004 and raises the count. The successful calls in between
        // clear it, so the next failure reports 1.
        assertEquals("{\"RESULT\":\"FAIL\",\"ERRORCODE\":\"1004\",\"FAILCOUNT\":1}", sdk.SSGenerateMotp(null, "bogus", null));
        assertEquals("{\"RESULT\":\"FAIL\",\"ERRORCODE\":\"1004\",\"FAILCOUNT\":2}", sdk.SSGenerateMotp(null, "bogus", null));
        assertEquals(sdk.SSGenerateMotp(null, secret, "59"), sdk.SSGenerateMotp(null, secret, "31"));
        assertEquals("{\"RESULT\":\"FAIL\",\"ERRORCODE\":\"1004\",\"FAILCOUNT\":1}", sdk.SSGenerateMotp(null, "bogus", null));
        // An MOTPINFO that the SKEY does not open fails with 1002 and carries no count.
        assertEquals("{\"RESULT\":\"FAIL\",\"ERRORCODE\":\"1002\"}", sdk.SSInitializeMotp("unknown device", reply.getString("SKEY")));

        assertEquals("{\"RESULT\":\"SUCCESS\"}", sdk.SSSaveUserInfo("gus", "{\"dept\":\"cs\"}", "pw"));
    }

    /**
     * Sends one FUNCTION/ARGS request through StonePASS and returns DATA on SUCCESS, otherwise
     * ERRORCODE, so both kinds of answer compare as plain strings.
     */
    private String call(String function, Object... args) throws JSONException {
        JSONObject reply = new JSONObject(sdk.StonePASS(new JSONObject().put("FUNCTION", function)
                .put("ARGS", new JSONArray(Arrays.asList(args))).toString()));
        return reply.getString("RESULT").equals("SUCCESS") ? reply.getString("DATA") : reply.getString("ERRORCODE");
    }

    @Test
    public void stonePassRunsTheSdkCallbacks() throws Exception {
        // An unknown function name gives 1001.
        assertEquals("1001", call("noSuchCallback"));
        String publicKey = call("genKeyPair", "k1", 2);
        assertEquals(publicKey, call("getPublicKey", "k1"));
        // The public key is hex of an X.509 SubjectPublicKeyInfo; generatePublic throws unless it
        // decodes as an EC key.
        KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(HexUtil.fromHex(publicKey)));

        // The last argument is a field encrypted for u1 by SdkCipher. The record added here is
        // then read back, and its fail count is raised twice.
        assertEquals("true", call("addUserInfoForMotp", "u1", "salt", "data", SdkCipher.encryptField("u1", "0", Base64.NO_WRAP)));
        assertEquals("data", call("getDBDataForMotp", "u1", 2));
        assertEquals("1", call("updateFailCountForMotp", "u1", false));
        assertEquals("2", call("updateFailCountForMotp", "u1", false));
        // A user with no record reports a count of 0.
        assertEquals("0", call("updateFailCountForMotp", "nobody", false));
        // getBase64 gives standard Base64 of the text: abc becomes YWJj.
        assertEquals("YWJj", call("getBase64", "abc"));
    }

    @Test
    public void failuresAreReportedNotHalfDone() throws Exception {
        // an unreadable protocol message is answered with an error status
        new UAFClient().process((from, message) -> outcome = message, app, null, activity, "facet",
                "{\"uafProtocolMessage\":", "hal", "PINCODE", "EC");
        // A truncated message makes process report status 255 to its callback.
        assertEquals("{\"statusCode\":255}", outcome);

        // a registration output with no request behind it gives no response
        try {
            // A fresh responder holds no registration request, so buildResponseJson throws
            // IllegalStateException instead of building a response.
            new RegistrationResponder(app, null, "facet", 4).buildResponseJson("{\"statusCode\":0,\"responseData\":{\"assertion\":\"a\"}}");
            fail();
        } catch (IllegalStateException expected) {
        }

        // a PIN registration whose cipher fails keeps the earlier record
        assertEquals("{\"statusCode\":1200}", uaf("Reg", "hal", "2580"));
        UafDatabase store = UafDatabase.getInstance(app);
        // The unique id stored for hal under 0042#0204 before the failing registration.
        String uid = store.getUniqueId(store.getReadableDatabase(), "hal", "0042#0204");
        // This cipher makes AuthProvider.register throw IllegalStateException, as the try block
        // below requires.
        Cipher broken = Cipher.getInstance("AES/CBC/NoPadding");
        broken.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"));
        RegisterInput input = new RegisterInput();
        input.userName = "hal";
        input.appId = "app";
        input.finalChallenge = "fc";
        try {
            AuthProvider.register(app, broken, "facet", "EC", input, 4);
            fail();
        } catch (IllegalStateException expected) {
        }
        // The unique id is unchanged, so the failed registration wrote nothing over the earlier
        // record.
        assertEquals(uid, store.getUniqueId(store.getReadableDatabase(), "hal", "0042#0204"));
    }
}
