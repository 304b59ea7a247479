/*
 * Runs the FIDO demo screens on the host against the FIDO server at fidoUrl. Before each test the
 * fingerprint shadow reports hardware with one enrolled finger, so the fingerprint screen can
 * proceed. Screens are opened with the operation, user, server and a fixed SystemID as extras, and
 * each test reads the outcome from the latest toast and whether the screen finished. Registration
 * comes first in each flow, because authentication and deregistration act on the key it creates.
 */
package com.evlavel.smartq.FIDO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.teltevio.stonepass.libstonepass_sdk.HexUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import host.HostTest;
import kr.ac.dit.smartcampus.R;
import stubs.FidoServer;

/** The FIDO demo screens against the FIDO server stand-in. */
public class FidoScreensTest extends HostTest {
    private Application app;
    private String server;
    private ShadowFingerprintManager fingerprint;

    @Before
    public void fidoHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = fidoUrl;
        fingerprint = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprint.setIsHardwareDetected(true);
        fingerprint.setDefaultFingerprints(1);
    }

    /**
     * Builds the intent with the extras the screens read, then setup runs the activity through
     * create, start and resume.
     */
    private <T extends Activity> T open(Class<T> screen, String operation, String user) {
        Intent intent = new Intent(app, screen).putExtra("Operation", operation).putExtra("UserName", user)
                .putExtra("ServerInfo", server).putExtra("SystemID", "20191018");
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void mainScreenChecksUserAndOperationThenOpensAuthenticator() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.pinProcBtn).performClick();
        // With no user name, the main screen stops with a toast; with a name but no operation
        // chosen, it stops again and starts nothing.
        assertEquals("Enter USER", ShadowToast.getTextOfLatestToast());
        ((EditText) main.findViewById(R.id.userNameEditTxt)).setText("alice");
        main.findViewById(R.id.fingerprintProcBtn).performClick();
        assertEquals("Select Operation", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        ((RadioButton) main.findViewById(R.id.authRadioBtn)).setChecked(true);
        ((EditText) main.findViewById(R.id.fidoSvrEditTxt)).setText(server);
        main.findViewById(R.id.pinProcBtn).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // The chosen operation, user and server are passed on as extras to the screen that is
        // started.
        assertEquals(PincodeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Auth alice " + server, started.getStringExtra("Operation") + " "
                + started.getStringExtra("UserName") + " " + started.getStringExtra("ServerInfo"));
        main.findViewById(R.id.fingerprintProcBtn).performClick();
        assertEquals(FingerprintActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.motpProcBtn).performClick();
        assertEquals(MotpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Resets toasts first, so a null text means the flow showed none. It then enters the auth
     * code, starts the scan, makes the sensor succeed and runs the queued work. The result is done
     * or open, by whether the screen is finishing, followed by the toast text.
     */
    private String touch(String operation, String authCode) {
        FingerprintActivity screen = open(FingerprintActivity.class, operation, "bob");
        ShadowToast.reset();
        ((EditText) screen.findViewById(R.id.authCodeEditTxt)).setText(authCode);
        screen.findViewById(R.id.fingerPrintAuthBtn).performClick();
        fingerprint.authenticationSucceeds();
        idle();
        return (screen.isFinishing() ? "done " : "open ") + ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void fingerprintRegistersAuthenticatesAndDeregisters() {
        // Registration finishes the screen without a toast; authentication and deregistration
        // finish with success toasts.
        assertEquals("done null", touch("Reg", ""));
        assertEquals("done Auth Success", touch("Auth", "2468"));
        assertEquals("done Dereg Success", touch("Dereg", ""));
    }

    private String pin(String operation, String pin) {
        PincodeActivity screen = open(PincodeActivity.class, operation, "alice");
        ((EditText) screen.findViewById(R.id.pinCodeEditTxt)).setText(pin);
        screen.findViewById(R.id.pinCodeProcBtn).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void pinRegistersAuthenticatesAndDeregisters() {
        assertEquals("Reg Success", pin("Reg", "1234"));
        // Authentication also succeeds with the static transactionEnabled flag on; it is switched
        // off again for the calls after it.
        MainActivity.transactionEnabled = true;
        assertEquals("Auth Success", pin("Auth", "1234"));
        MainActivity.transactionEnabled = false;
        // A wrong PIN fails, and the toast shows the server's code and JSON, with a fail count of
        // 1.
        assertEquals("Auth Fail[100] => {\"FAILCOUNT\":1,\"DESCRIPTION\":\"fcode not verify\"}", pin("Auth", "4321"));
        assertEquals("Dereg Success", pin("Dereg", "1234"));
        // After deregistration the same PIN no longer authenticates, and the server's error text
        // is shown.
        assertEquals("Auth Fail[201] => {\"DESCRIPTION\":\"key changed\"}", pin("Auth", "1234"));
    }

    /**
     * HMAC-SHA1 over the step as an 8-byte big-endian counter, keyed with the hex seed. The low 4
     * bits of the last hash byte, hash[19] of the 20-byte SHA-1 output, give an offset; the 4
     * bytes there are read big-endian with the sign bit masked off. The remainder modulo 1000000
     * is padded to six digits. Example: a last byte of 0x5A gives offset 10, and a value of
     * 1357924680 gives 924680.
     */
    private static String totp(String seedHex, long step) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(HexUtil.fromHex(seedHex), "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        int code = ByteBuffer.wrap(hash, hash[19] & 0xF, 4).getInt() & 0x7FFFFFFF;
        return String.format("%06d", code % 1000000);
    }

    @Test
    public void motpRegistersAndGeneratesTheServersTotp() throws Exception {
        // opened with no server to talk to, the screens close
        assertTrue(Robolectric.buildActivity(MotpActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(FingerprintActivity.class).setup().get().isFinishing());

        // Registering an MOTP user for carol shows the screen's success toast, whose text is
        // checked as shown.
        open(MotpActivity.class, null, "carol").findViewById(R.id.registerMotpBtn).performClick();
        assertEquals("등록 성공", ShadowToast.getTextOfLatestToast());

        MotpActivity screen = open(MotpActivity.class, null, "carol");
        // Steps are 30-second windows. The step is taken before the click, so a code from the next
        // window is also accepted in case the click lands after a boundary.
        long step = System.currentTimeMillis() / 30000;
        screen.findViewById(R.id.generateMotpBtn).performClick();
        String otp = ((TextView) screen.findViewById(R.id.otpTextView)).getText().toString();
        // The seed the FIDO server holds for carol lets the test compute the expected code
        // independently.
        String seed = FidoServer.motpSeed("carol");
        assertTrue(otp, otp.equals(totp(seed, step)) || otp.equals(totp(seed, step + 1)));
    }
}
