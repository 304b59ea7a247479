/*
 * Checks the SmartQUtils helpers the shell relies on by calling them directly and comparing their
 * outputs: rewriting a query parameter, choosing a URL or intent handler, reading cookies, parsing
 * download file names and filling result maps. Only the shared set-up of ShellTest runs before
 * each test; no screen is started here.
 */
package com.evlavel.smartq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import org.junit.Test;

import java.util.HashMap;

import app.config.AppConfig;
import app.config.ResultCode;

/** The rules the shell's jobs rest on. */
public class RulesTest extends ShellTest {

    @Test
    public void replaceQueryParamRewritesOneParameterAndKeepsTheOthersEncodedOnce() {
        // The input repeats a twice and carries an encoded to value and a fragment. The checks
        // below show three things: both a values collapse into one holding v&w, the %2F and %20 in
        // to decode once to /x y, and the fragment is dropped.
        Uri url = Uri.parse(SmartQUtils.replaceQueryParam("https://h.example/p?a=1&to=%2Fx%20y&a=2#frag", "a", "v&w"));
        assertEquals("/p", url.getPath());
        assertEquals("v&w", url.getQueryParameter("a"));
        assertEquals("/x y", url.getQueryParameter("to"));
        assertEquals(1, url.getQueryParameters("a").size());
        // The ampersand in the new value must come out as %26, or it would split into a further
        // parameter. The rewritten parameter also ends the rebuilt query.
        assertTrue(url.toString().endsWith("a=v%26w"));
        assertNull(url.getFragment());
    }

    @Test
    public void urlHandlersAreChosenByTheAddressBeforeTheQuery() {
        // Matching uses the address before its query. So loginUrl followed by ?x=1 still has a
        // handler, while baseUrl appearing only inside another host's query does not.
        assertTrue(SmartQUtils.hasUrlHandler(AppConfig.loginUrl + "?x=1"));
        assertTrue(SmartQUtils.hasUrlHandler("smartq://" + AppConfig.appCode + "/login"));
        assertFalse(SmartQUtils.hasUrlHandler("https://other.example/?next=" + AppConfig.baseUrl));
        // Given null for its last two arguments, shouldOverrideUrl declines an address on a
        // foreign host.
        assertFalse(SmartQUtils.shouldOverrideUrl("https://other.example/", null, null));

        final HashMap<String, Intent> got = new HashMap<String, Intent>();
        SmartQUtils.registerIntentHandler("probe", intent -> got.put("probe", intent));
        // The host must equal the registered name exactly: probe.more is not routed to probe, so
        // the map stays empty.
        SmartQUtils.dispatchUri("smartq-dit://probe.more?action=x");
        assertTrue(got.isEmpty());
        SmartQUtils.dispatchUri("smartq-dit://probe?action=x");
        // The handler gets the whole dispatched URI as the intent's data, query included.
        assertEquals("x", got.get("probe").getData().getQueryParameter("action"));
    }

    @Test
    public void cookieValuesAreReadByName() {
        assertNull(SmartQUtils.getCookieValue("https://none.example", "userid"));
        // The value is stored inside quotes; getCookieValue returns it without them.
        CookieManager.getInstance().setCookie("https://c.example", "userid=\"kim\"");
        CookieManager.getInstance().setCookie("https://c.example", "usrCd1=S01");
        assertEquals("kim", SmartQUtils.getCookieValue("https://c.example", "userid"));
        assertEquals("S01", SmartQUtils.getCookieValue("https://c.example", "usrCd1"));
        // A name that was never set gives null, just as a host with no cookies does.
        assertNull(SmartQUtils.getCookieValue("https://c.example", "autologin_yn"));
    }

    @Test
    public void fileNamesComeFromContentDisposition() {
        // The name is taken after filename=, in either case, with surrounding quotes removed and
        // inner spaces kept. A header with no filename part comes back unchanged.
        assertEquals("report.pdf", SmartQUtils.parseFileName("attachment; filename=\"report.pdf\""));
        assertEquals("a b.hwp", SmartQUtils.parseFileName("inline; FILENAME=a b.hwp"));
        assertEquals("attachment", SmartQUtils.parseFileName("attachment"));
    }

    @Test
    public void resultsSetTheSuccessFlagCodeAndMessage() {
        SmartQApplication application = (SmartQApplication) app;
        HashMap ok = SmartQUtils.returnSuccess(new HashMap(), application);
        assertEquals("Y", ok.get("isSuccess"));
        assertEquals(ResultCode.SUCCESS.getCode(), ok.get("errorCode"));
        // returnFailure sets isSuccess to N and uses the code's own message. The last check shows
        // the failure map is what the application's userInfoMap then holds.
        HashMap failed = SmartQUtils.returnFailure(new HashMap(), ResultCode.NO_PARAM, application);
        assertEquals("N", failed.get("isSuccess"));
        assertEquals(ResultCode.NO_PARAM.getMessage(), failed.get("errorMessage"));
        assertEquals(failed, application.userInfoMap);
    }
}
