/*
 * Gives each handler the URL plus the WebView and its WebViewClient, so it can load or redirect
 * content itself before reporting whether it handled the navigation.
 */
package handler;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Handles a page navigation whose URL contains the key it is registered under. Returns true when
 * the navigation is taken over.
 */
public interface UrlHandler {
    boolean handle(String url, WebView view, WebViewClient client);
}
