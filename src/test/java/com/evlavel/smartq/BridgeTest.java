/*
 * Covers the page's JavaScript bridge named Android and deep links sent as intercepted ajax
 * requests. User changes through the bridge take effect only while the page's origin is the login
 * URL, and each one answers with the updated user list. Links passed to goScheme run like page
 * links, and an intercepted ajax link returns the action's JSON answer as the response body.
 */
package com.evlavel.smartq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import app.config.AppConfig;
import app.config.ResultCode;

/** The page's JS bridge "Android"; ajax deep links. */
public class BridgeTest extends ShellTest {

    /**
     * Asserts a successful getUserList answer and returns its smartQuserList array; it runs right
     * after each bridge message, so those messages are expected to answer with the list.
     */
    private JSONArray userList() throws Exception {
        assertResult("getUserList", ResultCode.SUCCESS.getCode());
        return result().getJSONObject("json").getJSONArray("smartQuserList");
    }

    @Test
    public void bridgeManagesUsersRunsLinksAndToasts() throws Exception {
        start();
        SmartQMainActivity.JsBridge bridge = (SmartQMainActivity.JsBridge) shadowOf(activity.webView).getJavascriptInterface("Android");
        // another site's page may not change the stored accounts
        client().onPageStarted(activity.webView, "https://other.example/", null);
        bridge.postMessage("addUser");
        // The addUser message from the foreign page stores nothing.
        assertTrue(UserStore.getUsers().isEmpty());

        // Once the page starts on the login URL, the same messages change the stored accounts.
        client().onPageStarted(activity.webView, AppConfig.loginUrl, null);
        bridge.postMessage("addUser");
        assertEquals("AAA", userList().getJSONObject(0).getString("userId"));
        bridge.postMessage("addRandomUser");
        assertEquals(2, userList().length());
        bridge.postMessage("deleteUser");
        assertEquals(1, userList().length());
        bridge.postMessage("deleteAllUser");
        assertEquals(0, userList().length());

        // goScheme runs a smartq-dit link as if the page had opened it, so getVersion answers as
        // usual.
        bridge.goScheme("smartq-dit://dit?action=getVersion");
        assertResult("getVersion", ResultCode.SUCCESS.getCode());

        bridge.toastShort("short");
        assertEquals("short", ShadowToast.getTextOfLatestToast());
        bridge.toastLong("long");
        assertEquals("long", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ajaxDeepLinkAnswersWithTheActionResult() throws Exception {
        start();
        // The anonymous request supplies only the getters the interface requires; getUrl carries
        // the deep link.
        WebResourceResponse response = client().shouldInterceptRequest(activity.webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("smartq-dit://dit?action=getAuth"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<String, String>(); }
        });

        assertEquals("application/json", response.getMimeType());
        // The wildcard Access-Control-Allow-Origin header lets page scripts read the answer
        // whatever their origin.
        assertEquals("*", response.getResponseHeaders().get("Access-Control-Allow-Origin"));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        response.getData().transferTo(body);
        JSONObject json = new JSONObject(body.toString("UTF-8"));
        assertEquals("getAuth", json.getString("action"));
        // getAuth without an id answers NO_PARAM here just as it does through a normal link, and
        // the ajax key marks the answer as coming through this path.
        assertEquals(ResultCode.NO_PARAM.getCode(), json.getString("errorCode"));
        assertTrue(json.has("ajax"));
    }
}
