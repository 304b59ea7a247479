/*
 * Drives the page's biometric deep-link actions end to end for a saved user through ShellTest's
 * link, idle and assertResult helpers. Robolectric shadows control whether biometric hardware is
 * available and how each prompt ends, and idle lets the queued work run before the answer is
 * checked. Registration state is read back from UafDatabase, and the server's reply is read from
 * the last log line under the DAY tag.
 */
package com.evlavel.smartq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLog;

import app.auth.store.UafDatabase;
import app.config.AppConfig;
import app.config.ResultCode;

/** The page's biometric actions, through BiometricPrompt, the SDK's PIN flow and the FIDO server. */
public class BiometricTest extends ShellTest {

    /**
     * Reads the newest DAY log message; with no such log, get(-1) throws and the test fails.
     */
    private String serverSaid() {
        return ShadowLog.getLogsForTag("DAY").get(ShadowLog.getLogsForTag("DAY").size() - 1).msg;
    }

    private String uid() {
        UafDatabase store = UafDatabase.getInstance(app);
        // An empty string means lee has no registration for this AAID; after registering, a
        // non-empty unique id appears.
        return store.getUniqueId(store.getReadableDatabase(), "lee", "0042#0204");
    }

    /**
     * Opens the action, lets the prompt succeed, then runs the pending work so its answer is in
     * place.
     */
    private void prompt(String action) {
        link(action);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void registerAuthenticateAndDeregisterWithTheLastUser() throws Exception {
        start();
        saveUser("lee", "tok-9");
        // The stored last-user id makes the biometric actions work on lee's account.
        SmartQUtils.putStringPref(AppConfig.lastUserIdKey, "lee");
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);

        // Before any registration the hardware check passes, the state answers NOT_REGIST and an
        // authentication attempt answers NOT_REGIST_BIO.
        link("checkBiometric");
        assertResult("checkBiometric", ResultCode.SUCCESS.getCode());
        link("stateBiometric");
        assertResult("stateBiometric", ResultCode.NOT_REGIST.getCode());
        link("goBiometric");
        assertResult("goBiometric", ResultCode.NOT_REGIST_BIO.getCode());

        // a finger that is not recognised leaves the prompt open, with no result yet
        link("registBiometric");
        ShadowBiometricPrompt.failCurrentSessionOnce();
        idle();
        // No isSuccess value in the pending request parameters means no answer has been given yet.
        assertNull(((SmartQApplication) app).pendingRequestParams.get("isSuccess"));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertResult("registBiometric", ResultCode.SUCCESS.getCode());
        assertEquals("Success!", serverSaid());
        assertTrue(uid().length() > 0);
        link("stateBiometric");
        assertResult("stateBiometric", ResultCode.SUCCESS.getCode());

        prompt("goBiometric");
        assertEquals("Success!", serverSaid());
        // Authentication posts the saved token to the web view as pw=tok-9, which PostingWebView
        // records.
        assertEquals("pw=tok-9", ((PostingWebView) Shadow.extract(activity.webView)).postedBody);

        prompt("deregistBiometric");
        assertResult("deregistBiometric", ResultCode.SUCCESS.getCode());
        assertEquals("Deregist Success!", serverSaid());
        // Deregistration removes the stored record, so the lookup is empty again and a later
        // authentication answers NOT_REGIST_BIO.
        assertEquals("", uid());
        link("goBiometric");
        assertResult("goBiometric", ResultCode.NOT_REGIST_BIO.getCode());
    }

    @Test
    public void unavailableHardwareOrCanceledPromptAnswersWithItsCode() throws Exception {
        start();
        saveUser("lee", "tok-9");
        SmartQUtils.putStringPref(AppConfig.lastUserIdKey, "lee");
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(false);
        link("checkBiometric");
        assertResult("checkBiometric", ResultCode.NOT_SUPPORT.getCode());

        biometrics.setCanAuthenticate(true);
        link("registBiometric");
        // A prompt that ends with an error (here code 10 with the text canceled) answers CANCEL
        // and stores no registration.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "canceled");
        idle();
        assertResult("registBiometric", ResultCode.CANCEL.getCode());
        assertEquals("", uid());
    }
}
