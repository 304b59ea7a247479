/*
 * Base for the portal shell tests: it resets the process-wide flags before each test, starts the
 * main activity as the launcher does, and offers helpers that deliver links, run the main looper
 * and read what the WebView loaded, posted or evaluated. JUnit runs the HostTest @Before method
 * before shell(), so the servers and configuration are ready first. Tests must call start() before
 * link(), client(), loaded(), js() or result(), because those read the main and activity fields
 * that start() sets.
 */
package com.evlavel.smartq;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gun0912.tedpermission.TedPermissionActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import host.HostTest;

/** The portal shell as the user meets it: the main screen, its links, its page callbacks. */
public abstract class ShellTest extends HostTest {
    /**
     * The Robolectric application, set again before each test.
     */
    protected Application app;
    /**
     * Controller and instance of the main screen; both stay null until start() runs.
     */
    protected ActivityController<SmartQMainActivity> main;
    protected SmartQMainActivity activity;

    @Before
    public void shell() {
        app = RuntimeEnvironment.getApplication();
        // process-wide flags: a new process starts with them cleared
        SmartQApplication.initFlag = false;
        SmartQApplication.logoutPending = false;
        SmartQApplication.bottomMenuHidden = false;
    }

    /**
     * Builds the main screen through setup(), then runs pending main-thread tasks so its first
     * page load and posted work are done before the test looks.
     */
    protected SmartQMainActivity start() {
        main = startApp();
        activity = main.get();
        idle();
        return activity;
    }

    /**
     * Advances the main looper's clock, running tasks posted with delays up to that span, such as
     * the intro's timer.
     */
    protected static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A smartq-dit://dit link delivered to the running main screen as Android delivers it. */
    protected void link(String query) {
        // newIntent hands the link to the running activity instead of building a new one. The
        // action value is inserted raw, so callers append further &key=value pairs and must encode
        // those values themselves.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("smartq-dit://dit?action=" + query)));
        idle();
    }

    protected WebViewClient client() {
        return shadowOf(activity.webView).getWebViewClient();
    }

    protected String loaded() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /**
     * String.valueOf turns a missing script into the text null instead of throwing.
     */
    protected String js() {
        return String.valueOf(shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    /** The result the page's callback received last (a JavaScript string holding the JSON). */
    protected JSONObject result() throws Exception {
        // Takes the text between the first ( and the last ), wraps it in brackets and parses it as
        // a JSON array, which unescapes the JavaScript string literal. Its first element is then
        // the object's JSON text; for cb('{"action":"x"}') this yields an object with action x.
        String js = js();
        return new JSONObject(new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')) + "]").getString(0));
    }

    protected void assertResult(String action, String errorCode) throws Exception {
        JSONObject result = result();
        assertEquals(action, result.getString("action"));
        assertEquals(errorCode, result.getString("errorCode"));
    }

    /** Answers the permission screen TedPermission opened (the permissions are granted first). */
    protected void allow(String... permissions) {
        // Granting first lets the permission screen finish with the permissions already held.
        shadowOf(app).grantPermissions(permissions);
        Intent request = shadowOf(app).getNextStartedActivity();
        // Fails unless the next started activity is the TedPermission screen.
        assertEquals(TedPermissionActivity.class.getName(), request.getComponent().getClassName());
        Robolectric.buildActivity(TedPermissionActivity.class, request).setup();
        idle();
    }

    /** Waits for work on other threads (network, services), running main-thread callbacks. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times with 25 ms sleeps, about five seconds, idling the main looper
        // each time. It returns quietly when time runs out, so callers assert the outcome
        // afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    /** Records what the WebView posts. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String postedUrl;
        String postedBody;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            // The body bytes are decoded with the platform's default charset.
            postedBody = new String(postData);
        }
    }

    /**
     * Stores a user with this login name and secret, then reads it back by name so the caller gets
     * the record as UserStore keeps it.
     */
    protected static UserStore.SmartQUser saveUser(String name, String secret) {
        UserStore.SmartQUser user = new UserStore.SmartQUser();
        user.loginName = name;
        user.secret = secret;
        UserStore.saveUser(user);
        return UserStore.findByUserId(name);
    }
}
