/*
 * Command-line driver: it launches the main screen, then delivers each whitespace-separated link
 * from the links system property and prints what the app shows afterwards. http links go straight
 * to the WebView client's shouldOverrideUrlLoading, and other links are resolved as ACTION_VIEW
 * intents and sent to the running main screen. After each step show() builds any app activity that
 * was started and replays page-started and page-finished callbacks for new loads. It then prints
 * new scripts, dialogs and toasts, using the fields to remember what it printed last so each item
 * appears once.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.evlavel.smartq.SmartQMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command (README): starts the app from its launcher, then delivers each link of -Dlinks
 * the way Android or the user does and prints what the app shows after each.
 */
public class Start extends HostTest {
    /**
     * The activity most recently brought forward; show() looks for its WebView.
     */
    private Activity front;
    /**
     * The last script, page, dialog and toast count printed; show() compares against these so that
     * nothing is printed twice.
     */
    private String js;
    private String page;
    private Dialog dialog;
    private int toasts;

    @Test
    public void start() {
        ActivityController<SmartQMainActivity> main = startApp();
        front = main.get();
        show("start");
        // An unset property gives an empty string, whose split yields one empty entry that the
        // next line skips.
        for (String link : System.getProperty("links", "").trim().split("\\s+")) {
            if (link.isEmpty()) continue;
            if (link.startsWith("http")) {
                WebView view = main.get().webView;
                // Called directly, as the WebView would call it for a navigation the user starts.
                shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
            } else {
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                // A link that no activity claims is reported and skipped.
                ResolveInfo to = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
                if (to == null) {
                    System.out.println("no activity takes " + link);
                    continue;
                }
                // Any link that resolves is still delivered to the main screen, whichever activity
                // it resolved to.
                main.newIntent(view);
            }
            show(link);
        }
    }

    private void show(String step) {
        idle();
        System.out.println("== " + step);
        // Drains every recorded started activity. App activities other than the main one are built
        // and become front; intents for other packages are only printed.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + i);
            if (i.getComponent() != null && i.getComponent().getClassName().startsWith("com.evlavel.smartq")
                    && !i.getComponent().getClassName().equals(SmartQMainActivity.class.getName())) {
                try {
                    front = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            System.out.println("service: " + i);
        }
        // Idling again lets newly built activities run their posted work before their state is
        // printed.
        idle();
        System.out.println("front: " + front.getClass().getSimpleName() + (front.isFinishing() ? " (finishing)" : ""));
        // The main screen exposes its WebView field; any other activity is searched from its decor
        // view.
        WebView view = SmartQMainActivity.class.isInstance(front) ? ((SmartQMainActivity) front).webView : findWebView(front);
        if (view != null) {
            ShadowWebView web = shadowOf(view);
            // The host's pages load at once: each new page gets its started and finished calls.
            for (int loads = 0; loads < 5 && web.getLastLoadedUrl() != null && !web.getLastLoadedUrl().equals(page); loads++) {
                page = web.getLastLoadedUrl();
                // A javascript: URL is a script rather than a page, so it is printed cut to 120
                // characters and no callbacks run.
                if (page.startsWith("javascript:")) {
                    System.out.println("script: " + page.substring(0, Math.min(page.length(), 120)) + "...");
                    break;
                }
                System.out.println("page: " + page);
                web.getWebViewClient().onPageStarted(view, page, null);
                web.getWebViewClient().onPageFinished(view, page);
                idle();
            }
            if (web.getLastEvaluatedJavascript() != null && !web.getLastEvaluatedJavascript().equals(js)) {
                js = web.getLastEvaluatedJavascript();
                System.out.println("javascript: " + js);
            }
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        // Only a new dialog that is still showing is printed, with its message text when it has
        // the standard message view.
        if (latest != null && latest != dialog && latest.isShowing()) {
            dialog = latest;
            TextView message = latest.findViewById(android.R.id.message);
            System.out.println("dialog: " + (message != null ? message.getText() : latest.getClass().getSimpleName()));
        }
        // The shown-toast count is global, so comparing it with the last count prints just the
        // newest toast.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static WebView findWebView(Activity activity) {
        return firstWebView((android.view.ViewGroup) activity.getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null when the tree
     * holds none.
     */
    private static WebView firstWebView(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            android.view.View child = group.getChildAt(i);
            if (child instanceof WebView) return (WebView) child;
            if (child instanceof android.view.ViewGroup) {
                WebView inner = firstWebView((android.view.ViewGroup) child);
                if (inner != null) return inner;
            }
        }
        return null;
    }
}
