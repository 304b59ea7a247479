/*
 * Runs a single WebView around the portal site and joins it to native features: phone, mail and
 * app links, downloads, file and camera uploads, fullscreen video, JavaScript dialogs, QR
 * scanning, the Wi-Fi panel and Google sign-in. onCreate reads any deep link, builds the WebView
 * with its WebClient, ChromeClient and the JsBridge exposed as "Android", then calls
 * loginOrLoadHome, which either posts a stored account's secret to the login URL or opens the home
 * or login page. On each finished main page, handleLoginResult reads the login cookies and stores
 * the account, and the bottom navigation follows back history and keyboard visibility. Results
 * from other activities come back in onActivityResult and reach the page as JSON through
 * handleWebCallback or a callback URL, with request state shared through the SmartQApplication
 * instance app.
 */
package com.evlavel.smartq;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import app.config.AppConfig;
import app.config.ResultCode;

import com.google.android.gms.tasks.Task;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.evlavel.smartq.UserStore.SmartQUser;
import com.evlavel.smartq.qr.SmartQRActivity;

import com.google.android.gms.common.api.ApiException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kr.ac.dit.smartcampus.R;

import com.gun0912.tedpermission.PermissionListener;

import com.gun0912.tedpermission.normal.TedPermission;

import login.LoginTask;

import org.json.JSONObject;

import gesture.GestureCallback;
import gesture.GestureTouchListener;

public class SmartQMainActivity extends AppCompatActivity {

	public WebView webView;

	public BottomNavigationView bottomNav;
	/**
	 * Holds the biometric registration prompt, so showBiometricRegistrationDialog does not open a
	 * second one while it is showing; both of its buttons set it back to null.
	 */
	AlertDialog dialog = null;
	/**
	 * Set in onCreate, in prepareLogin and when handleLoginResult cannot store an account;
	 * updateBottomNav reads it to pick which child views stand for the fourth and fifth items.
	 */
	boolean loginPending = false;
	/**
	 * Output file URI given to the camera intent; onActivityResult puts it in place when the
	 * camera result carries no data URI.
	 */
	private Uri cameraImageUri = null;
	/**
	 * Callback from the latest onShowFileChooser call; it is answered once in onActivityResult for
	 * request code 2 or the camera request code, then cleared.
	 */
	private ValueCallback fileChooserCallback;
	/**
	 * Answered and cleared when a result with request code 1 comes back.
	 */
	private ValueCallback legacyFileCallback = null;
	Context context;
	RelativeLayout introView;

	/**
	 * Made fresh in every onResume and cancelled in onPause, so the network check runs only while
	 * the activity is in front.
	 */
	CountDownTimer networkCheckTimer;
	long lastUpdateTime = 0;

	/**
	 * While true, updateBackNavState returns without touching the back item.
	 */
	boolean navUpdateSuspended = false;
	/**
	 * Volatile because onPageStarted writes it on the UI thread while JsBridge methods read it on
	 * the WebView's own JavaScript bridge thread.
	 */
	volatile String pageUrl = null;
	/**
	 * Keeps the offline alert to one instance; it is never reset, and that alert's OK button
	 * closes the activity.
	 */
	boolean networkAlertShown = false;
	SmartQApplication app;

	/**
	 * Kept so loadHomePage and SmartQUtils.shouldOverrideUrl can send a URL through the same
	 * routing rules as a link the user taps.
	 */
	WebClient webClient;
	
	public SmartQMainActivity() {
	}

	/**
	 * Wraps a JSON string as an HTTP 200 response with Access-Control-Allow-Origin set to *, so
	 * page script that requested the deep-link URL can read the body from any origin.
	 */
	private WebResourceResponse makeJsonResponse(String json)
	{
		HashMap<String, String> corsHeaders = new HashMap<String, String>();
		corsHeaders.put("origin", "origin");
		corsHeaders.put("Access-Control-Allow-Origin", "*");

		ByteArrayInputStream is = new ByteArrayInputStream(json.getBytes());

		return new WebResourceResponse("application/json", "utf-8", 200, "ok", corsHeaders, is);
	}

	private void registerKeyboardListener(final View view) {

		// The keyboard is never reported directly, so its state is inferred on every layout pass
		// by comparing the visible window frame with the root view height.
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override @SuppressWarnings("deprecation")
			public void onGlobalLayout() {
				Rect r = new Rect();
				view.getWindowVisibleDisplayFrame(r);
				int screenHeight = view.getRootView().getHeight();

				// For example a root height of 2000 and a visible bottom of 1100 give 900, above
				// the 15% limit of 300, so the keyboard counts as shown; a small gap such as a 100
				// pixel system bar stays under the limit.
				int keypadHeight = screenHeight - r.bottom;

				Log.d("SmarQMainActivity", "keypadHeight = " + keypadHeight);

				if (keypadHeight > screenHeight * 0.15) {

					// Global layout fires often, so the nav bar is updated only on a change
					// between shown and hidden.
					if (!keyboardVisible) {
						keyboardVisible = true;
						updateBottomNavForKeyboard(true);
					}

				} else {
					if (keyboardVisible) {
						keyboardVisible = false;
						updateBottomNavForKeyboard(false);
					}

				}

			}
		});

	}

	/**
	 * Last keyboard state seen by the layout listener, used to detect those changes.
	 */
	boolean keyboardVisible = false;

	private void checkNetworkConnection() {
		// Called once a second by networkCheckTimer; with no active network, or one not connected
		// or connecting, it shows a single non-cancelable alert whose OK button finishes the
		// activity.
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
			if (!networkAlertShown) {
				networkAlertShown = true;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("알림")
					.setMessage("인터넷에 연결할 수 없습니다.")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setCancelable(false)
					.create()
					.show();
			}
		}
	}

	public void loadHomePage()
	{
		// Goes through webClient.shouldOverrideUrlLoading instead of loadUrl so the same scheme
		// and handler rules apply; initFlag, set after a successful login, picks the main page
		// over the login page.
		if(SmartQApplication.initFlag) {
			webClient.shouldOverrideUrlLoading(webView, AppConfig.mainDefaultUrl);
		} else {
			webClient.shouldOverrideUrlLoading(webView, AppConfig.loginUrl);
		}
	}

	public void autoLogin()
	{
		loginWithSavedAccount(null);
	}

	public void loginWithSavedAccount(String returnUrl)
	{
		// Does nothing unless a last user id is stored and its UserStore account has both a login
		// name and a secret.
		String lastUserId = SmartQUtils.getStringPref(AppConfig.lastUserIdKey, null);

		if (lastUserId != null)
		{
			SmartQUser user = UserStore.findByUserId(lastUserId);

			if (user != null)
			{
				String userId = user.loginName;
				String authKey = user.secret;

				if ((userId != null) && (authKey != null))
				{
					String loginUrl = AppConfig.loginUrl;

					String sessionKey = SmartQUtils.getSavedKeyValue();

					if (sessionKey != null)
					{
						// Each optional value is added only when present; when one is missing its
						// replaceQueryParam call is skipped and the URL keeps whatever that
						// parameter already had.
						loginUrl = SmartQUtils.replaceQueryParam(loginUrl, AppConfig.sessionKeyField, sessionKey);
					}

					String userIdValue = SmartQUtils.getApiKey();

					if (userIdValue != null)
					{
						loginUrl = SmartQUtils.replaceQueryParam(loginUrl, AppConfig.storeIdKey, userIdValue);
					}

					String deviceId = SmartQUtils.getDeviceId();

					if (deviceId != null)
					{
						loginUrl = SmartQUtils.replaceQueryParam(loginUrl, "user_id", deviceId);
					}

					// Besides the account name, the URL carries the device id as user_id, the API
					// key under storeIdKey, and pushYn=N.
					loginUrl = SmartQUtils.replaceQueryParam(loginUrl, "id", userId);

					if (returnUrl != null)
					{
						loginUrl = SmartQUtils.replaceQueryParam(loginUrl, "returnurl", returnUrl);

						// Setting initFlag here makes later loadHomePage calls open the main page
						// before any login cookie has been read.
						SmartQApplication.initFlag = true;
					}

					loginUrl = SmartQUtils.replaceQueryParam(loginUrl, "pushYn", "N");
					
					// the saved key goes in the request body, never in the address
					webView.postUrl(loginUrl, ("pw=" + Uri.encode(authKey)).getBytes());
				}
			}
		}
	}

	public void openNotificationSettings()
	{
		// Fills both the older app_package and app_uid extras and the provider's APP_PACKAGE
		// extra, so whichever one the settings screen reads names this app.
		Intent intent = new Intent();
		intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");

		intent.putExtra("app_package", getPackageName());
		intent.putExtra("app_uid", getApplicationInfo().uid);

		intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());

		startActivity(intent);
	}

	public void loadPushListPage()
	{
		webView.loadUrl(AppConfig.pushListUrl);
	}

	public void openQrScanner()
	{
		// Request code 101 is handled in onActivityResult by two blocks, one for a cancelled scan
		// and one for a result.
		startActivityForResult(new Intent(this, SmartQRActivity.class), 101);
	}

	public void openWifiPanel()
	{
		// When the panel closes, onActivityResult compares the current SSID with the ssid in
		// app.pendingRequestParams.
		startActivityForResult(new Intent("android.settings.panel.action.WIFI"), AppConfig.wifiRequestCode);
	}

	/**
	 * Registered on the WebView as "Android" in onCreate; page script calls its methods on a
	 * WebView background thread, not the UI thread.
	 */
	public class JsBridge {

		Context context;

		public JsBridge(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public void goScheme(String url)
		{
			// Hands the string straight to SmartQUtils.dispatchUri, which treats it like an
			// app-scheme link.
			SmartQUtils.dispatchUri(url);
		}

		@JavascriptInterface
		public void postMessage(String data) {
			// the stored accounts are the portal's own pages' to change
			if(!SmartQUtils.isPortalUrl(pageUrl)) {
				return;
			}

			// Each known command changes UserStore and then dispatches getUserList with test=true
			// so the page receives the updated list; the commands are checked one by one and any
			// other string does nothing.
			if(data.equals("addUser")) {

				SmartQUser user = new SmartQUser();
				user.loginName = "AAA";
				// The secret is a random whole number from 0 to 9999 written as text.
				user.secret = Integer.toString((int)(Math.random() * 10000));

				UserStore.saveUser(user);
				SmartQUtils.dispatchUri("smartq-dit://dit?action=getUserList&test=true");
			}

			if(data.equals("deleteUser")) {
				// An account holding only loginName is enough to name the entry to remove.
				SmartQUser user = new SmartQUser();
				user.loginName = "AAA";

				UserStore.removeByUserId(user);
				SmartQUtils.dispatchUri("smartq-dit://dit?action=getUserList&test=true");
			}

			if(data.equals("addRandomUser")) {
				SmartQUser user = new SmartQUser();
				String userId;
				// Math.random() * 26 + 65 falls in 65 to 90, so each char is an uppercase letter;
				// a random value of 0.5 gives 78, which is N.
				char c1 = (char)(Math.random() * 26 + 65);
				char c2 = (char)(Math.random() * 26 + 65);
				char c3 = (char)(Math.random() * 26 + 65);

				userId = "";

				userId += Character.toString(c1);
				userId += Character.toString(c2);
				userId += Character.toString(c3);

				user.loginName = userId;
				user.secret = Integer.toString((int)(Math.random() * 10000));

				UserStore.saveUser(user);

				SmartQUtils.dispatchUri("smartq-dit://dit?action=getUserList&test=true");
			}

			if(data.equals("deleteAllUser")) {
				// Removes every stored account, not only the ones these test commands created.
				UserStore.clearAll();

				SmartQUtils.dispatchUri("smartq-dit://dit?action=getUserList&test=true");
			}

		}

		@JavascriptInterface
		public void toastShort(String message) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public void toastLong(String message) {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}

	public void loadUrlOnUiThread(final String url)
	{
		// For callers off the UI thread; the null check covers a call made before onCreate has
		// built the WebView.
		runOnUiThread(() -> {
			if (webView != null)
			{
				webView.loadUrl(url);
			}
		});
	}
	
	void updateBottomNavForKeyboard(boolean isKeyboardShown) {
		// The bar is hidden while the keyboard is up; when it closes, the bar comes back only off
		// the login page and while bottomMenuHidden is false.
		if (isKeyboardShown)
		{
			bottomNav.setVisibility(LinearLayout.GONE);
		}
		else
		{
			if ((webView != null) && !webView.getUrl().contains(AppConfig.loginUrl) && !SmartQApplication.bottomMenuHidden)
			{
				bottomNav.setVisibility(LinearLayout.VISIBLE);
			}
		}
	}

	private class WebClient extends WebViewClient{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			Log.e("DAY", "URL >> " + url);

			// Reads type, id (or userid when id is absent) and returnUrl; the auth type is written
			// to the matching account's row and to the lastAuthType and lastUserId prefs before
			// returnUrl loads.
			if(url.contains("action=setAuth")) {
				// 사용자별 인증 방식을 저장한 뒤 returnUrl 로 이동

				Uri uri = Uri.parse(url);

				String authType = uri.getQueryParameter("type");
				String userName = uri.getQueryParameter("id");
				String returnUrl = uri.getQueryParameter("returnUrl");

				if(userName == null) {
					userName = uri.getQueryParameter("userid");
				}

				SmartQUser user = UserStore.findByUserId(userName);

				if (user != null) {
					UserStore.putValue(user.rowId, "authType", authType);
				}

				SmartQUtils.putStringPref("lastAuthType", authType);
				SmartQUtils.putStringPref("lastUserId", userName);

				view.loadUrl(returnUrl);

				return true;
			}


			// Registered handlers are checked first, so they win over the tel, sms, mail and
			// intent rules below.
			if (SmartQUtils.hasUrlHandler(url))
			{
				return SmartQUtils.shouldOverrideUrl(url, view, webClient);
			}
			else if (url.startsWith("tel:"))
			{
				// Failures are swallowed, so on a device with no dialer the link simply does
				// nothing.
				try {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				} catch (Exception ignored) {
				}

				return true;
			}
			else if (url.startsWith("sms:"))
			{
				try {
					Intent smsintent = new Intent(Intent.ACTION_SENDTO);
					smsintent.setData(Uri.parse(url));
					startActivity(smsintent);
				} catch (Exception ignored) {
				}

				return true;
			}
			else if (url.startsWith("mailto:"))
			{
				try {
					Intent intent = new Intent(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				} catch (Exception ignored) {
				}

				return true;
			}
			else if (url.startsWith("intent:"))
			{
				// This form of intent link opens the login page instead of starting another app.
				if (url.contains("intent://smartq://"))
				{
					shouldOverrideUrlLoading(view, AppConfig.loginUrl);

					return true;
				}

				try
				{
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					// a link opens what a browser may open: no named component or selector
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					// With the component and selector cleared and the BROWSABLE category added,
					// the intent can reach only activities that accept browser links.
					intent.setComponent(null);
					intent.setSelector(null);

					if (getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null)
					{
						startActivity(intent);
					}
					else
					{
						Intent targetIntent = new Intent(Intent.ACTION_VIEW);
						targetIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
						startActivity(targetIntent);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				return true;
			}
			else if (url.startsWith("market:"))
			{
				// Nothing happens without an id parameter; when no app handles market links, the
				// same id opens the store's web page instead.
				Uri uri = Uri.parse(url);
				String id = uri.getQueryParameter("id");

				if (id != null)
				{
					try
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
					catch (ActivityNotFoundException anfe)
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
					}
				}

				return true;
			}
			else
			{
				Log.e("DAY", url);
				// Any other URL opens inside the same WebView.
				view.loadUrl(url);

				return true;
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Runs on a WebView background thread; that is why it can block on LoginTask below and why
		 * the login-page branch moves to the UI thread before evaluating script.
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
		{
			String url =  request.getUrl().toString();

			// An ajax request to the deep-link prefix is answered natively: the pending redirect
			// is cleared, the action is dispatched with ajax=true, and the LoginTask's JSON
			// becomes the response body.
			if (url.contains(AppConfig.deepLinkPrefix))
			{
				app.pendingRedirectTo = null;

				SmartQUtils.dispatchUri(url + "&ajax=true");

				LoginTask task = new LoginTask(context, app);

				String json = null;

				// 요청 처리 결과(JSON)를 기다려 응답으로 돌려준다
				try
				{
					// get() blocks this request thread until the task finishes, so the page's
					// request stays open until then.
					json = task.execute().get();
				}
				catch (Exception e)
				{
					e.printStackTrace();

					// On failure the response is still JSON, built from the pending request params
					// with ResultCode.ERROR.
					HashMap resultMap = SmartQUtils.returnFailure(app.pendingRequestParams, ResultCode.ERROR, app);

					json = SmartQUtils.toJson(resultMap);
				}

				return makeJsonResponse(json);
			}
			else if (url.contains(AppConfig.loginUrl))
			{
				// When the login page is requested, getInputValue() is run in the page that is
				// still showing, and its result is kept as app.pendingToken for handleLoginResult.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						String script = "getInputValue()";

						webView.evaluateJavascript(script, new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String value) {

								// evaluateJavascript hands back a JSON value, the text null when
								// the function gives nothing; otherwise the quotes are removed, so
								// "\"ab12\"" becomes ab12.
								if( ! value.equals("null")) {
									value = value.replaceAll("\"", "");
									app.pendingToken = value;
								}
							}
						});
					}
				});
			}

			// All other requests, and the login page itself, load normally.
			return super.shouldInterceptRequest(view, request);
		}

		/**
		 * Cookies are flushed first so the login cookies read in handleLoginResult are stored; the
		 * logout page is never kept, and the main page loads in its place.
		 */
		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);

			CookieManager.getInstance().flush();

			if (url.contains(AppConfig.logoutUrl))
			{
				webView.loadUrl(AppConfig.mainDefaultUrl);

				return;
			}

			// A second after the push list page finishes, the new-push flag is set to N, so
			// loadPushListIfNewPush does not open the list again.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (url.contains(AppConfig.pushListUrl))
					{
						SmartQUtils.setNotifyFlag("N");
					}
				}
			}, 1000);

			// The script is injected, the spinner closed and the login cookies read before the
			// back item is updated from the new history.
			SmartQUtils.injectScript(app);

			dismissLoadingHud();
			handleLoginResult(url);

			updateBackNavState();
		}

		/**
		 * Leaving the logout page here as well means it is redirected whether it starts or
		 * finishes; the spinner appears only once the intro screen has been hidden, and pageUrl is
		 * updated for the JsBridge check.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			Log.d("day", "Paging is start.");

			if (url.contains(AppConfig.logoutUrl))
			{
				webView.loadUrl(AppConfig.mainDefaultUrl);

				return;
			}

			if ((introView != null) && (introView.getVisibility() == RelativeLayout.GONE))
			{
				showLoadingHud();
			}

            onPageUrlChanged(url);
		}

		/**
		 * When there is history the failed page is left as is; otherwise an empty HTML page
		 * replaces the WebView's error page.
		 */
		@Override
		public void onReceivedError( WebView view, WebResourceRequest request, WebResourceError error) {

			super.onReceivedError(view, request, error);

			if(webView.canGoBack() == true) {
				return;
			}

			webView.loadData( "<HTML><BODY></BODY></HTML>", "text/html", "utf-8");
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		}
	}

	private class ChromeClient extends WebChromeClient {

		private FrameLayout fullscreenContainer;
		private WebChromeClient.CustomViewCallback customViewCallback;
		private View fullscreenView;

		private final FrameLayout.LayoutParams fullscreenLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT );
		private Activity activity = null;
		private int originalOrientation;

		public ChromeClient(Activity activity){
			this.activity = activity;
		}

		/**
		 * setSupportMultipleWindows is on, so window.open and target=_blank links arrive here; a
		 * detached WebView takes the new window's first navigation, sending file: URLs to the main
		 * WebView and anything else to an outside viewer, and it is never added to a layout.
		 */
		@Override
		public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

			final WebView newWebView = new WebView(context);
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(newWebView);
			resultMsg.sendToTarget();

			newWebView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if(url.contains("file:")){
						webView.loadUrl(url);
					}
					else{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException ignored) {
						}
					}
					return true;
				}
			});
			return true;
		}

		/**
		 * Adds or removes FLAG_FULLSCREEN on the window; on exit it also resets the fullscreen
		 * view's system UI flags, which is why onHideCustomView calls this before clearing
		 * fullscreenView.
		 */
		private void setFullscreenFlag(boolean enable) {
			Window window = activity.getWindow();
			WindowManager.LayoutParams layoutParams = window.getAttributes();

			if (enable) {
				layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			} else {
				layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;

				if (fullscreenView != null)
				{
					fullscreenView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				}
			}

			window.setAttributes(layoutParams);
		}

		/**
		 * Shows the alert as a native dialog that cannot be dismissed; returning true tells the
		 * WebView the app handles it, and the script waits until OK calls confirm.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

			new AlertDialog.Builder(view.getContext())
					.setTitle("알림")
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									result.confirm();
								}
							})
					.setCancelable(false)
					.create()
					.show();

			return true;
		}

		/**
		 * OK maps to confirm, so the page's confirm() returns true, and Cancel maps to cancel, so
		 * it returns false.
		 */
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			new AlertDialog.Builder(view.getContext())
					.setTitle("알림")
					.setMessage(message)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									result.confirm();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									result.cancel();
								}
							})
					.setCancelable(false)
					.create()
					.show();

			return true;
		}

		/**
		 * The WebView expects every chooser callback to be answered, so any earlier pending one
		 * gets null before the new one is stored; pages asking for capture go to the camera,
		 * others to a document picker with request code 2.
		 */
		@Override
		public boolean onShowFileChooser(WebView mWebView, ValueCallback filePathCallback, FileChooserParams fileChooserParams)
		{
			if(fileChooserCallback!=null){
				fileChooserCallback.onReceiveValue(null);
				fileChooserCallback = null;
			}

			fileChooserCallback = filePathCallback;

			if (fileChooserParams.isCaptureEnabled())
			{
				requestCameraCapture();
			}
			else
			{
				String[] mimeTypes = fileChooserParams.getAcceptTypes();

				Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");

				// 빈 타입이면 모든 파일 허용
				if ((mimeTypes.length > 0) && (mimeTypes[0].equals("")))
				{
					mimeTypes[0] = "*/*";
				}

				i.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

				String title = SmartQUtils.isKoreanLocale() ? "파일을 선택해 주세요." : "Please select a file.";

				startActivityForResult(Intent.createChooser(i, title), 2);
			}

			return true;
		}

		private void requestCameraCapture() {

			String[] requirePermission = AppConfig.cameraPermissions;

			// Above Android Q a different permission set is requested, taken from
			// AppConfig.cameraVideoPermissions.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
				requirePermission = AppConfig.cameraVideoPermissions;
			}

			TedPermission.create()
					.setPermissionListener(new PermissionListener() {
						@Override
						public void onPermissionGranted() {
							Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							File storageDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
							// The fixed file name means each capture overwrites the last one.
							File file = new File(storageDir, "screenshot.png");

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								cameraImageUri = FileProvider.getUriForFile(context, getApplicationContext().getPackageName() + ".fileprovider", file);
							} else {
								cameraImageUri = Uri.fromFile(file);
							}

							takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
							startActivityForResult(takePictureIntent, AppConfig.cameraRequestCode);
						}

						// On denial nothing is sent, and fileChooserCallback stays pending until
						// the next chooser answers it with null.
						@Override
						public void onPermissionDenied(List deniedPermission) {

						}

					})
					.setRationaleMessage("사진촬영 기능을 위해 카메라, SD카드 사용권한을 허용 해주세요.")
					.setDeniedMessage("권한 허용 하기\n [설정] > [권한] 에서 권한을 허용할 수 있습니다.")
					.setPermissions(requirePermission)
					.check();

		}

		/**
		 * Only one custom view can be shown: a second request is refused at once. The view goes
		 * into a black container on the decor view, the window goes fullscreen, and the
		 * orientation and callback are saved for onHideCustomView.
		 */
		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback)
		{
			if (fullscreenView != null)
			{
				callback.onCustomViewHidden();
				return;
			}

			originalOrientation = activity.getRequestedOrientation();

			FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
			fullscreenContainer = new FullscreenContainer(activity);
			fullscreenContainer.addView( view, fullscreenLayoutParams );
			decor.addView(fullscreenContainer, fullscreenLayoutParams);
			fullscreenView = view;
			setFullscreenFlag(true);
			customViewCallback = callback;

			super.onShowCustomView(view, callback);
		}

		/**
		 * The requested orientation is ignored; the view is shown the same way as in the
		 * two-argument form.
		 */
		@Override
		public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
			onShowCustomView(view, callback);
		}

		/**
		 * Undoes onShowCustomView in reverse: fullscreen flag off, container removed, fields
		 * cleared, the callback told, and the saved orientation restored.
		 */
		@Override
		public void onHideCustomView()
		{
			if (fullscreenView == null)
			{
				return;
			}

			setFullscreenFlag(false);

			FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
			decor.removeView(fullscreenContainer);
			fullscreenContainer = null;
			fullscreenView = null;
			customViewCallback.onCustomViewHidden();
			activity.setRequestedOrientation(originalOrientation);
		}

		/**
		 * Asks for ACCESS_FINE_LOCATION through TedPermission; when granted, the origin is allowed
		 * with retain false, so the page will be asked again next time, and on denial the callback
		 * is not called.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			super.onGeolocationPermissionsShowPrompt(origin, callback);

			TedPermission.create()
					.setPermissionListener(new PermissionListener() {
						@Override
						public void onPermissionGranted() {
							callback.invoke(origin, true, false);
						}

						@Override
						public void onPermissionDenied(List deniedPermission) {

						}

					})
					.setRationaleMessage("사용자 위치정보 수집을 위한 사용권한을 허용 해주세요.")
					.setDeniedMessage("권한 허용 하기\n [설정] > [권한] 에서 권한을 허용할 수 있습니다.")
					.setPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
					.check();
		}

		/**
		 * Black backdrop for fullscreen video that takes every touch, so taps do not reach the
		 * WebView underneath.
		 */
		private class FullscreenContainer extends FrameLayout {

			public FullscreenContainer(Context context)
			{
				super(context);
				setBackgroundColor(ContextCompat.getColor(context, android.R.color.black));
			}

			@Override
			public boolean onTouchEvent(MotionEvent evt)
			{
				return true;
			}
		}
	}

	/**
	 * Every selection first restores the app user agent; only the home item returns true and is
	 * shown as selected, the others act and return false.
	 */
	public BottomNavigationView.OnNavigationItemSelectedListener navItemListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

		@Override
		public boolean onNavigationItemSelected(MenuItem item) {
			int itemId = item.getItemId();

			applyUserAgent();

			if (itemId == R.id.homeButton)
			{
				loadHomePage();

				return true;
			}

			if (itemId == R.id.goRefresh)
			{
				webView.reload();
			}

			if (itemId == R.id.homeButton)
			{
				loadHomePage();

				return true;
			}

			// setDefaultUserAgent is queued after applyUserAgent, so the plain browser agent is
			// the one left in place when going back this way.
			if (itemId == R.id.backButton)
			{
				setDefaultUserAgent();

				onBackPressed();
			}

			if (itemId == R.id.backwardButton)
			{
				if (webView.canGoBack())
				{
					webView.goBack();
				}
			}

			if (itemId == R.id.forwardButton)
			{
				if (webView.canGoForward())
				{
					webView.goForward();
				}
			}

			if (itemId == R.id.shareButton)
			{
				String currentUrl = webView.getUrl();
				Intent msg = new Intent(Intent.ACTION_SEND);
				msg.setType("text/plain");
				msg.putExtra(Intent.EXTRA_SUBJECT, "URL 주소 공유");
				msg.putExtra(Intent.EXTRA_TEXT, currentUrl);

				startActivity(Intent.createChooser(msg, "URL 주소 공유"));
			}

			if (itemId == R.id.browser)
			{
				String url = webView.getUrl();

				try {
					// Encoded so the whole page URL stays one query value in the goBrowser link;
					// an & in it becomes %26.
					url = URLEncoder.encode(url, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				SmartQUtils.dispatchUri("smartq-dit://dit?action=goBrowser&url=" + url);
			}

			return false;
		}
	};

	public void disableNavItem(int index)
	{
		// index is a menu position; these two methods are how updateBackNavState switches item 1.
		bottomNav.getMenu().getItem(index).setEnabled(false);

		updateBottomNav(-1);
	}

	public void enableNavItem(int index)
	{
		bottomNav.getMenu().getItem(index).setEnabled(true);

		updateBottomNav(-1);
	}

	public void updateBackNavState()
	{
		// Item 1 is disabled when there is no back history or the main page is showing, enabled
		// otherwise, and left unchanged while the URL is null.
		if (navUpdateSuspended)
		{
			return;
		}

		String url = webView.getUrl();

		if (url != null)
		{
			if (webView.canGoBack())
			{
				if (url.contains(AppConfig.mainDefaultUrl))
				{
					disableNavItem(1);
				}
				else
				{
					enableNavItem(1);
				}
			}
			else
			{
				disableNavItem(1);
			}
		}
	}

	public void showBottomNav()
	{
		// Sent to the UI thread so page bridges and background code can call this and
		// hideBottomNav.
		Runnable proc = new Runnable()
		{
			@Override
			public void run()
			{
				bottomNav.setVisibility(BottomNavigationView.VISIBLE);

				updateBottomNav(-1);
			}
		};

		runOnUiThread(proc);
	}

	public void hideBottomNav()
	{
		Runnable proc = new Runnable()
		{
			@Override
			public void run()
			{
				bottomNav.setVisibility(BottomNavigationView.GONE);

				updateBottomNav(-1);
			}
		};

		runOnUiThread(proc);
	}

	public void onPageUrlChanged(String url)
	{
		// Feeds pageUrl, which JsBridge.postMessage checks against the portal.
		pageUrl = url;
	}
	
	public void loadPushListIfNewPush()
	{
		// The push-list page is opened only when the stored flag is exactly Y; opening it leads
		// onPageFinished to reset the flag a second later.
		String notifyFlag = SmartQUtils.getNotifyFlag();

		if (notifyFlag.equals("Y"))
		{
			loadPushListPage();
		}
	}

	public void updateBottomNav(final int menuId) {

		// Returns at once unless AppConfig.loggingEnabled; a menuId of -1 leaves the current
		// selection.
		if(AppConfig.loggingEnabled == false) {
			return;
		}

		if(menuId != -1) {
			bottomNav.setSelectedItemId(menuId);
		}

		// 메뉴 항목 뷰는 조회만 하고 변경하지 않는다
		ViewGroup bottomNavigationMenuView = (BottomNavigationMenuView) bottomNav.getChildAt(0);
		BottomNavigationItemView testMenuItemView1 = (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(0);
		BottomNavigationItemView testMenuItemView2 = (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(1);
		BottomNavigationItemView testMenuItemView3 = (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(2);
		// With loginPending true the fourth and fifth entries point at children 2 and 3, otherwise
		// at 3 and 4.
		BottomNavigationItemView testMenuItemView4 = (BottomNavigationItemView) ((loginPending) ? bottomNavigationMenuView.getChildAt(2) : bottomNavigationMenuView.getChildAt(3));
		BottomNavigationItemView testMenuItemView5 = (BottomNavigationItemView) ((loginPending) ? bottomNavigationMenuView.getChildAt(3) : bottomNavigationMenuView.getChildAt(4));
	}

	public void setDefaultUserAgent()
	{
		Runnable proc = new Runnable()
		{
			@Override
			public void run()
			{
				// Replaces the app-marked agent with a fixed mobile browser agent string;
				// applyUserAgent puts the marked one back.
				webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.141 Mobile Safari/537.36");
			}
		};

		runOnUiThread(proc);
	}

	public void applyUserAgent()
	{
		Runnable proc = new Runnable()
		{
			@Override
			public void run()
			{
				// The default agent captured in onCreate plus "/" and the app scheme; nothing
				// changes if onCreate has not stored it yet.
				if (app.defaultUserAgent != null)
				{
					webView.getSettings().setUserAgentString(app.defaultUserAgent + "/" + AppConfig.appScheme);
				}
			}
		};

		runOnUiThread(proc);
	}

	public void setAppLocale(String localeName) {

		// Changes both the JVM default and the base context's resource configuration; onCreate
		// calls this before setContentView so the layout and later getString calls use the chosen
		// language.
		Locale myLocale = new Locale(localeName);

		Locale.setDefault(myLocale);

		// We change the locale of the app here
		Resources res = getBaseContext().getResources();
		Configuration conf = res.getConfiguration();
		conf.setLocale(myLocale);
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}

	public void showAgentInfo()
	{
		Runnable proc = new Runnable()
		{
			@Override
			public void run()
			{
				// The page's showAgent() result is only written to the log.
				String resultScript = "showAgent()";

				webView.evaluateJavascript(resultScript, new ValueCallback<String>()
				{
					@Override
					public void onReceiveValue(String value)
					{
						Log.e("DAY", value);
					}
				});
			}
		};

		runOnUiThread(proc);
	}

	public void showBiometricRegistrationDialog()
	{
		if ((dialog != null) && dialog.isShowing())
		{
			return;
		}

		dialog = new AlertDialog.Builder(context)
				.setTitle(getString(R.string.alert))
				.setMessage(getString(R.string.bio_reg_message))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.regist), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Register starts silent biometric registration; handleWebCallback later
						// shows a toast when that succeeds.
						SmartQUtils.dispatchUri("smartq-dit://dit?action=registBiometric&mode=silent");

						SmartQMainActivity.this.dialog = null;
					}
				})
				.setNegativeButton(getString(R.string.never_show_again), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// The never-show-again choice is stored as isFirst=N on the current
						// account's row.
						SmartQUser currentUser = UserStore.currentUser;

						UserStore.putValue(currentUser.rowId, "isFirst", "N");

						SmartQMainActivity.this.dialog = null;
					}
				})
				.show();
	}

	public void confirmExit()
	{
		new AlertDialog.Builder(this).setMessage(getString(R.string.exit_message)).setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Session cookies are removed before the process ends, so the next launch starts
				// without them.
				CookieManager.getInstance().removeSessionCookie();

				exitApp();
			}
		}).setNegativeButton(getString(R.string.no), null).show();
	}

	KProgressHUD loadingHud = null;

	public void showLoadingHud()
	{
		if (loadingHud == null)
		{
			loadingHud = KProgressHUD.create(this);
			loadingHud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
			loadingHud.setCancellable(true);
			loadingHud.setAnimationSpeed(1);
			loadingHud.setDimAmount(0.1f);
			loadingHud.show();

			// 5초 후에도 남아 있으면 닫는다
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (loadingHud != null)
					{
						dismissLoadingHud();

						updateBackNavState();
					}
				}
			}, 5000);
		}
	}

	public void dismissLoadingHud()
	{
		if (loadingHud != null)
		{
			loadingHud.dismiss();
			loadingHud = null;
		}
	}

	public void exitApp() {
		// Ends the activity and then the whole process, so static state such as
		// SmartQApplication.initFlag starts fresh on the next launch.
		finish();
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void handleLoginResult(final String url)
	{
		// Acts only on main-page loads, where the login cookies for AppConfig.hostName are read.
		if (!url.contains(AppConfig.mainDefaultUrl))
		{
			return;
		}

		String domain = AppConfig.hostName;

		String userId = SmartQUtils.getCookieValue(domain, AppConfig.userIdKey);
		String userCode = SmartQUtils.getCookieValue(domain, AppConfig.userCodeKey);
		String autoLoginYn = SmartQUtils.getCookieValue(domain, AppConfig.autoLoginYnKey);

		if (userId != null)
		{
			SmartQApplication.initFlag = true;

			// When autoCheckEnabled is set, the user id is remembered only if the autoLoginYn
			// cookie is Y; a cookie of N leaves the last stored id in place for the next launch.
			if (AppConfig.autoCheckEnabled)
			{
				if ((autoLoginYn != null) && autoLoginYn.equals("Y"))
				{
					SmartQUtils.putStringPref(AppConfig.lastUserIdKey, userId);
				}
			}
			else
			{
				SmartQUtils.putStringPref(AppConfig.lastUserIdKey, userId);
			}

			SmartQUtils.doNothing();
			// Push messages are subscribed under a topic named after the user id, then the push
			// list opens if a new push was flagged.
			SmartQUtils.subscribeTopic(userId);
			loadPushListIfNewPush();
		}
		else
		{
			// No user cookie means no login, so both flags reset and loadHomePage will go to the
			// login page.
			SmartQApplication.initFlag = false;
			SmartQApplication.logoutPending = false;
		}

		// A token captured from the login page becomes the stored account's secret; pendingToken
		// is not cleared here, so each later main-page load with a user cookie saves the account
		// again with it.
		if ((userId != null) && (app.pendingToken != null))
		{
			SmartQUser user = new SmartQUser();

			user.loginName = userId;
			user.secret = app.pendingToken;

			UserStore.saveUser(user);
		}
		else
		{
			loginPending = true;

			updateBottomNav(-1);
		}

		return;
	}

	public void prepareLogin()
	{
		loginPending = true;

		updateBottomNav(-1);
	}

	public void loadAppContext()
	{
		Context context = SmartQApplication.appContext;
	}

	public void runJavascript(String script)
	{
		webView.evaluateJavascript(script, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String s) {
				Log.d("LogName", s);
			}
		});
	}

	public void loginOrLoadHome(String url) {
		// The account must have both a name and a secret before loginWithSavedAccount is used with
		// url as its return address; otherwise, or with no stored id, loadHomePage runs.
		String lastUserId = SmartQUtils.getStringPref("lastUserId", null);

		if (lastUserId != null) {

			SmartQUser user = UserStore.findByUserId(lastUserId);

			if ((user != null) && (user.loginName != null) && (user.secret != null)) {
				loginWithSavedAccount(url);
			} else {
				loadHomePage();
			}
		} else {
			loadHomePage();
		}
	}

	/**
	 * Time of the last back press in milliseconds, used to spot a second press within 500 ms.
	 */
	long lastBackPressTime = 0;

	public void noOp() { }

	@Override
	public void onBackPressed()
	{
		// 500ms 안에 다시 누르면 종료 확인
		if (System.currentTimeMillis() > lastBackPressTime + 500)
		{
			// For example, presses at 1000 and 1300 ms: the first is recorded, and for the second
			// 1300 is not above 1500, so the exit prompt appears.
			lastBackPressTime = System.currentTimeMillis();

			if (webView != null)
			{
				String currentUrl = webView.getUrl();

				// The main page without a fragment asks to exit; elsewhere the page is first asked
				// whether it defines its own onBackPressed.
				if (currentUrl.contains(AppConfig.mainDefaultUrl) && !currentUrl.contains("#"))
				{
					confirmExit();
				}
				else
				{
					String resultScript = "checkExistFunction('onBackPressed')";

					webView.evaluateJavascript(resultScript, new ValueCallback<String>()
					{
						@Override
						public void onReceiveValue(String value)
						{
							Log.d("LogName", value);

							// If the page handles back itself, it receives the current URL through
							// onBackPressed and onSmartQEvent, and the WebView history is not
							// touched.
							if ((value != null) && value.equals("true"))
							{
								// JSONObject.quote makes the URL a quoted JavaScript string with
								// quotes and backslashes escaped.
								String script = "onBackPressed(" + JSONObject.quote(currentUrl) + ")";

								runJavascript(script);

								script = "onSmartQEvent(" + JSONObject.quote(currentUrl) + ")";

								runJavascript(script);

								return;
							}

							// After one step back, the URL is checked against a few listed pages,
							// and one or two more history entries are skipped when it matches.
							webView.goBack();

							if (webView.getUrl().contains("/mobile/ezPortal/portalMain.do"))
							{
								webView.goBack();
							}

							if (webView.getUrl().contains("erp.univ-portal.example/com/SsoCtr/initExtPageWork.do"))
							{
								webView.goBack();
							}

							if (webView.getUrl().contains("vote.univ-portal.example/svy/main/Main.do"))
							{
								webView.goBackOrForward(-2); // 2 페이지 이전으로 가기
							}
						}
					});
				}
			}
		}
		else
		{
			confirmExit();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		String redirectUrl = null;

		if (savedInstanceState == null)
		{
			if ((getIntent().getAction() == Intent.ACTION_VIEW))
			{
				String rawUrl = getIntent().getDataString();

				if (rawUrl != null)
				{
					Log.e("ACTION", "Redirect Link:" + rawUrl);

					if (rawUrl.startsWith(AppConfig.deepLinkPrefix))
					{
						if (rawUrl.contains("action=goUrl") && rawUrl.contains("url="))
						{
							redirectUrl = rawUrl.substring(rawUrl.indexOf("url=") + 4);
						}
						else
						{
							if (rawUrl.contains("action=runApp&id="))
							{
								SmartQUtils.dispatchUri(rawUrl);

								// An activity must pass through super.onCreate even when it
								// finishes at once, or Android throws SuperNotCalledException.
								super.onCreate(savedInstanceState);
								finish();

								return;
							}
						}
					}
				}
			}
		}
		else
		{
			Log.e("ACTION", "Redirect None");
		}

		super.onCreate(savedInstanceState);

		// Small, normal and large screens are locked to portrait; extra-large screens keep their
		// orientation.
		if ((getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK) ==
				Configuration.SCREENLAYOUT_SIZE_LARGE) {

			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		} else if ((getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK) ==
				Configuration.SCREENLAYOUT_SIZE_NORMAL) {

			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		} else if ((getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK) ==
				Configuration.SCREENLAYOUT_SIZE_SMALL) {

			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		}

		// Set before setAppLocale and before the dialogs, bridge and clients that use it are
		// created.
		context = this;

		String localeString = SmartQUtils.getStringPref(AppConfig.localeKeyName, null);

		if (localeString != null)
		{
			setAppLocale(localeString);
		}

		setContentView(R.layout.smartqwebview);
		
		PackageManager pm = getApplicationContext().getPackageManager();

		try {
			String packageName = context.getPackageName();
			PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			// A hash of the signing certificate is computed from the package info and written to
			// the log.
			String keyHash = SmartQUtils.getKeyHash(packageInfo);
			
			Log.e("day", keyHash);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Starts in the pending-login state until handleLoginResult stores an account.
		loginPending = true;

		final View activityRootView = findViewById(R.id.container);
		registerKeyboardListener(activityRootView);

		SmartQUtils.setAppContext(this);
		

		// The window draws edge to edge; the listener pads the container by the system bars on the
		// left, top and right, leaving the bottom unpadded.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

		if (getSupportActionBar() != null)
		{
			getSupportActionBar().hide();
		}

		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.container), (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

			v.setPadding(insets.left, insets.top, insets.right, 0);

			return windowInsets;
		});

		// The posted task runs after onCreate returns, by which time introView has been assigned
		// below.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				introView.setVisibility(RelativeLayout.GONE);
			}
		}, 2000);

		app = (SmartQApplication)getApplicationContext();

		if (getSupportActionBar() != null)
		{
			getSupportActionBar().hide();
		}

		introView = findViewById(R.id.introView);

		// The subclass only logs the URL of each postUrl call and passes it on unchanged.
		webView = new WebView(this) {

			@Override
			public void postUrl(String url, byte[] postData) {
				System.out.println("postUrl can modified here:" + url);
				super.postUrl(url, postData);
			}
		};

		webView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		LinearLayout webViewLayout = findViewById(R.id.webViewLayout);
		webViewLayout.addView(webView);

		// The screen size lets GestureTouchListener judge swipes; a recognised gesture acts like
		// the back button.
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height= size.y;

		//제스처 추가
		webView.setOnTouchListener(new GestureTouchListener(this, width , height,
				new GestureCallback() {
					@Override
					public void onGesture() {
						onBackPressed();
					}
				}
		));

		bottomNav = findViewById(R.id.navigation);
		bottomNav.setOnNavigationItemSelectedListener(navItemListener);
		bottomNav.setElevation(0f);

		WebSettings webSettings = webView.getSettings();
		webSettings.setBuiltInZoomControls(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);

		// The untouched agent is kept before the app suffix is added, because applyUserAgent
		// rebuilds the marked agent from it.
		app.defaultUserAgent = webSettings.getUserAgentString();

		webSettings.setUserAgentString(app.defaultUserAgent + "/" + AppConfig.appScheme);

		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

		WebView.setWebContentsDebuggingEnabled(true);

		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setAllowFileAccess(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		webSettings.setLoadWithOverviewMode(true);

		webSettings.setUseWideViewPort(true);

		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setTextZoom(100);
		// Page script reaches JsBridge as window.Android.
		webView.addJavascriptInterface(new JsBridge(context), "Android");

		// webClient is assigned in the same statement so loadHomePage, reached from
		// loginOrLoadHome below, has it.
		webView.setWebViewClient(webClient = new WebClient());
		webView.setWebChromeClient(new ChromeClient(this));

		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {

				// The name comes from Content-Disposition when parsable, otherwise URLUtil guesses
				// it from the URL and MIME type.
				String fileName = SmartQUtils.parseFileName(contentDisposition);

				if (fileName == null) {

					fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
				}

				// The WebView's cookies for the URL go along so downloads that need the login
				// session still work; a few listed addresses open in an outside browser instead.
				String cookies = CookieManager.getInstance().getCookie(url);

				// 일부 다운로드 주소는 외부 브라우저로 연다
				if (url.contains("https://m.campus-files.example/class/fileDownloadProc.jsp"))
				{
					SmartQUtils.openUrlInBrowser(url);

					return;
				}

				if (url.contains("http://www.college-board.example/board/download.php"))
				{
					SmartQUtils.openUrlInBrowser(url);
					return;
				}

				SmartQUtils.downloadFile(cookies, url, fileName);
			}
		});

		CookieManager cookieManager = CookieManager.getInstance();
		// Third-party cookies are accepted for this WebView as well as first-party ones.
		cookieManager.setAcceptCookie(true);
		cookieManager.setAcceptThirdPartyCookies(webView, true);

		// Runs last, once the WebView, its settings and its clients exist; redirectUrl is null for
		// a plain launch.
		loginOrLoadHome(redirectUrl);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.actionbar_menu, menu);

		return  true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(final Intent newIntent) {

		super.onNewIntent(newIntent);

		// The running activity is reused, so a new deep link arrives here instead of onCreate and
		// is handed to SmartQUtils.dispatchIntent.
		SmartQUtils.setAppContext(this);
		

		if (newIntent != null)
		{
			SmartQUtils.dispatchIntent(newIntent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id=item.getItemId();

		if (id == R.id.zoomin) {
            webView.zoomIn();
			return  true;
		}
		else if (id == R.id.zoomout) {
            webView.zoomOut();
			return  true;
		}
		else if (id == R.id.refresh) {
            webView.reload();
			return  true;
		}

		return  super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Turns off the transition animation and stops the once-a-second network check.
		overridePendingTransition(0, 0);
		
		if (networkCheckTimer != null)
		{
			networkCheckTimer.cancel();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// A countdown of Long.MAX_VALUE ms with a 1000 ms tick acts as an endless one-second
		// timer; onFinish restarts it in case it ever ends.
		networkCheckTimer = new CountDownTimer(Long.MAX_VALUE, 1000)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{
				checkNetworkConnection();
			}

			@Override
			public void onFinish()
			{
				networkCheckTimer.start();
			}
		};
		networkCheckTimer.start();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	public void openAppSettings()
	{
		Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getPackageName()));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(intent);
	}

	public void handleWebCallback(final HashMap params)
	{
		// params describes a finished native action: cbfn names the page callback, mode silent
		// keeps the result on the native side, and errorCode holds the result code.
		final String callbackName = (String)params.get("cbfn");
		String action = (String)params.get("action");
		String mode = (String)params.get("mode");
		String errorCode = (String)params.get("errorCode");

		if (action != null) {

			// A silent biometric check that succeeded offers to register biometrics instead of
			// notifying the page.
			if(action.equals("checkBiometric") && mode!= null && mode.equals("silent") == true && errorCode.equals(ResultCode.SUCCESS.getCode()) == true) {

				// 생체인식 로그인을 사용할 것 인지 안내창 출력

				showBiometricRegistrationDialog();
			}

			if(action.equals("registBiometric") && mode!= null && mode.equals("silent") == true && errorCode.equals(ResultCode.SUCCESS.getCode()) == true) {

				// 생체인식 정보 등록됨

				SmartQUtils.showToast(SmartQUtils.isKoreanLocale() ? "생체인증정보를 등록했습니다." :  "You have registered your biometric authentication information.");
			}

			// A successful biometric check of this kind logs in with the stored account on the UI
			// thread.
			if(action.equals("goBiometric") && errorCode.equals(ResultCode.SUCCESS.getCode()) == true) {

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						autoLogin();
					}
				});
			}

			if(action.equals("goQR")) {

				HashMap userParams = (HashMap)params.get("json");

				if (userParams != null)
				{
					String userId = (String) userParams.get("userName");
					String authCode = (String) userParams.get("authcode");

					String url = null;

					if (userId != null)
					{
						url = "smartq-dit://dit?action=goBiometric&id=" + userId + "&mode=passive";
					}

					if ((url != null) && (authCode != null))
					{
						url += "&authcode=" + authCode;
					}

					if (url != null)
					{
						SmartQUtils.dispatchUri(url);
					}
				}
			}

			// silent 모드가 아니면 웹 콜백으로 결과 전달
			if(mode == null || mode.equals("silent") == false) {

				// Results without silent mode go to the page on the UI thread as one JSON string
				// argument.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						String json = SmartQUtils.toJson(params);

						// the result goes as a JavaScript string, to a callback given by its plain name
						if(callbackName != null && callbackName.matches("[\\w.$]+")) {

							// The name must match [\w.$]+, so app.onResult is called while
							// something like a();b falls back to smartQAppCallback.
							runJavascript(callbackName + "(" + JSONObject.quote(json) + ")");
						}
						else {
							runJavascript("smartQAppCallback(" + JSONObject.quote(json) + ")");
						}
					}
				});

				return;
			}
		}
	}

	/**
	 * Results are told apart by request code: Google sign-in, the Wi-Fi panel, QR scanning (101,
	 * with separate cancel and success blocks), the two file-chooser codes and the camera; super
	 * is called at the end unless an earlier branch returned.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		String callbackUrl;
		HashMap resultMap;

		Log.e("test", "requestCode : " + requestCode);

        if (requestCode == AppConfig.googleSignInRequestCode)
        {
			resultMap = app.pendingRequestParams;

			// The ID token and email are added to the pending request params and returned as
			// success; a sign-in error returns ResultCode.ERROR with the same params.
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

			try
			{
				GoogleSignInAccount account = task.getResult(ApiException.class);
				String idToken = account.getIdToken();
				String email = account.getEmail();

				resultMap.put("token", idToken);
				resultMap.put("email", email);

				SmartQUtils.returnSuccess(resultMap, app);
			}
			catch (ApiException e)
			{
				Log.w("SmarQMainActivity", "Sign-in failed", e);

				SmartQUtils.returnFailure(resultMap, ResultCode.ERROR, app);
			}

			return;
		}

        if (requestCode == AppConfig.wifiRequestCode)
        {
			// Success only when the current SSID equals the requested one; a missing SSID or a
			// different network is reported as CANCEL.
			final String ssid = SmartQUtils.getWifiSsid();

			HashMap wifiParams = app.pendingRequestParams;

			String targetSsid = (String)wifiParams.get("ssid");

			if ((ssid != null) && (targetSsid != null) && ssid.equals(targetSsid))
			{
				SmartQUtils.returnSuccess(wifiParams, app);
			}
			else
			{
				SmartQUtils.returnFailure(wifiParams, ResultCode.CANCEL, app);
			}
        }

		// QR이면 실행되어라. QR은 101이다.
		if (requestCode == 101)
		{
			if (resultCode == Activity.RESULT_CANCELED)
			{
				// A cancelled scan still gives the page a goQR result marked failed, and then the
				// callback URL if one was given.
				HashMap pendingRequestParams = app.pendingRequestParams;

				callbackUrl = (String)pendingRequestParams.get("returnUrl");
				String mode = (String)pendingRequestParams.get("mode");

				resultMap = new HashMap();

				resultMap.put("action", "goQR");
				resultMap.put("data", "");

				resultMap.put("isSuccess", "N");
				resultMap.put("errorCode", ResultCode.CANCEL.getCode());
				resultMap.put("errorMessage", ResultCode.CANCEL.getMessage());

				handleWebCallback(resultMap);

				if ((callbackUrl != null) && (webView != null))
				{
					String json = SmartQUtils.toJson(resultMap);

					// With a mode the callback URL opens outside the app with the JSON in
					// smartQData; without one it loads in the WebView only when it is a portal
					// URL.
					if(mode != null) {
						callbackUrl = SmartQUtils.replaceQueryParam(callbackUrl, "smartQData", json);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(callbackUrl));
						startActivity(intent);
					}
					else if (SmartQUtils.isPortalUrl(callbackUrl)) {
						callbackUrl = SmartQUtils.replaceQueryParam(callbackUrl, "smartQData", json);
						webView.loadUrl(callbackUrl);
					}
				}

				return;
			}
		}

			// QR이면 실행되어라. QR은 101이다.
			if (requestCode == 101)
			{
			if (resultCode == Activity.RESULT_OK)
			{
				if (data == null)
				{
					return;
				}

				if (webView != null)
				{
					String value = data.getStringExtra("result");
					HashMap userParams = app.pendingRequestParams;

					if (userParams == null)
					{
						return;
					}

					callbackUrl = (String)userParams.get("returnUrl");

					String mode = (String)app.pendingRequestParams.get("mode");

					// The pending params are cleared once read, so a later result cannot use them
					// again.
					app.pendingRequestParams = null;

					resultMap = new HashMap();

					resultMap.put("isSuccess", "Y");
					resultMap.put("errorCode", ResultCode.SUCCESS.getCode());
					resultMap.put("errorMessage", ResultCode.SUCCESS.getMessage());

					resultMap.put("action", "goQR");

					// The scanned text is tried as JSON first; if that yields nothing, the raw
					// text is kept as data too.
					HashMap valueMap = SmartQUtils.fromJson(value);

					if (valueMap.size() > 0)
					{
						resultMap.put("json", valueMap);
					}
					else {

						// 값 앞에 "qrcode" 가 붙은 경우 제거 후 다시 파싱
						if(value.contains("qrcode")) {
							// For example qrcode{'userName':'u1'} becomes {"userName":"u1"}, which
							// can then be parsed.
							String qrValue = value.replace("qrcode", "").replaceAll("'", "\"");
							HashMap qrValueMap = SmartQUtils.fromJson(qrValue);

							if (qrValueMap.size() > 0) {
								resultMap.put("json", qrValueMap);
							}
						}

						resultMap.put("data", value);
					}

					// With a mode the page callback is skipped and the result travels only in the
					// callback URL.
					if(mode == null) {
						handleWebCallback(resultMap);
					}

					if ((callbackUrl != null) && (webView != null))
					{
						String json = SmartQUtils.toJson(resultMap);

						if(mode != null) {
							callbackUrl = SmartQUtils.replaceQueryParam(callbackUrl, "smartQData", json);
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(callbackUrl));
							startActivity(intent);
						}
						else if (SmartQUtils.isPortalUrl(callbackUrl)) {
							callbackUrl = SmartQUtils.replaceQueryParam(callbackUrl, "smartQData", json);
							webView.loadUrl(callbackUrl);
						}
					}
				}
			}
		}

        if (requestCode == 1) {

			if (legacyFileCallback == null) {
                return;
            }

			// A cancelled or empty result is passed as null, which still answers the page's
			// request.
			Uri result = (data!=null && resultCode== RESULT_OK) ? data.getData() : null;

			legacyFileCallback.onReceiveValue(result);
			legacyFileCallback = null;
        }
        else if (requestCode == 2) {

			if (fileChooserCallback == null) {
                return;
            }
            // parseResult turns the result into the URI array the page expects, or null when the
            // pick was cancelled.
            fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            fileChooserCallback = null;
        }
		else if (requestCode == AppConfig.cameraRequestCode) {

			if (fileChooserCallback == null) {
                return;
            }
            // Camera apps given EXTRA_OUTPUT often return no data URI, so the prepared file URI is
            // put in; parseResult still reports null for a cancelled capture.
            if (data == null) data = new Intent();
            if (data.getData() == null) data.setData(cameraImageUri);
            fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            fileChooserCallback = null;
        }

		super.onActivityResult(requestCode, resultCode, data);
	}
}
