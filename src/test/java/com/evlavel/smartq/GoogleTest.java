/*
 * Drives Google sign-in through the page's action links and reads each answer with result().
 * checkLoginGoogle reports isSign as the string "true" or "false". loginGoogle starts an activity
 * for result with AppConfig.googleSignInRequestCode; answering it with an account name yields
 * success, that email and a non-empty token. logoutGoogle resets isSign, and a cancelled
 * getGoogleToken reports the ERROR code.
 */
package com.evlavel.smartq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import app.config.AppConfig;
import app.config.ResultCode;

/** Google account sign-in, state and sign-out for the page. */
public class GoogleTest extends ShellTest {

    @Test
    public void signInGivesTokenAndEmailAndSignOutClearsIt() throws Exception {
        start();
        link("checkLoginGoogle");
        assertEquals("false", result().getString("isSign"));

        link("loginGoogle");
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppConfig.googleSignInRequestCode, signIn.requestCode);
        // The sign-in result carries only the account name under KEY_ACCOUNT_NAME. idle lets the
        // reply reach the page before result is read.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "kim@campus.example"));
        idle();
        JSONObject signedIn = result();
        assertEquals(ResultCode.SUCCESS.getCode(), signedIn.getString("errorCode"));
        assertEquals("kim@campus.example", signedIn.getString("email"));
        assertFalse(signedIn.getString("token").isEmpty());

        link("checkLoginGoogle");
        assertEquals("true", result().getString("isSign"));
        link("logoutGoogle");
        link("checkLoginGoogle");
        assertEquals("false", result().getString("isSign"));

        link("getGoogleToken");
        signIn = shadowOf(activity).getNextStartedActivityForResult();
        // RESULT_CANCELED with no data is the failure path.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertResult("getGoogleToken", ResultCode.ERROR.getCode());
    }
}
