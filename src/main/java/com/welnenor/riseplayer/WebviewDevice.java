/*
 * Runs a full-screen kiosk activity that shows a remote viewer page in a WebView built in code,
 * and restarts or reboots the device on request. onCreate configures the WebView, reads stored
 * settings, measures the screen and builds the viewer URL that loadRise loads. loadRise waits for
 * a network, then starts a background thread that polls the static RESTART and REBOOT flags on
 * ServerThread and calls restartnow or rebootnow. Both schedule a relaunch through AlarmManager
 * and exit the process. Pressing back leaves for WelcomeMenu, behind a PIN dialog when a secure
 * code is stored.
 */
package com.welnenor.riseplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

public class WebviewDevice extends Activity {


	public String url;
	public String error = "Incorrect Pin";
	/**
	 * Static so a wrong-PIN state set by one dialog is still seen when securecheck builds the next
	 * dialog.
	 */
	static boolean secerror;
	static WebView mWebView;
	public static Context context;
	/**
	 * Counts how often the offline Loading.html page was shown; it is static, so the page is shown
	 * at most once per process.
	 */
	public static int loadingShown;
	static WebView thisview;
	AlertDialog securityDialog;
	/**
	 * Screen size in pixels reported in the viewer URL; hei may include the navigation bar height
	 * (see onCreate).
	 */
	public static int wid;
	public static int hei;
	public static File cache;
	public static String compname;
	/**
	 * Sent as the pv value in the sysinfo part of the viewer URL.
	 */
	double build = 6.7;
	String release = android.os.Build.VERSION.RELEASE;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview_device);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.right);
		mWebView = new WebView(this);
		mWebView.setLayoutParams(new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT));
		mRelativeLayout.addView(mWebView);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().acceptCookie();
		CookieManager.getInstance().hasCookies();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView,
					true);
			mWebView.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.getSettings()
				.setUserAgentString(
						"Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.2228.0 Safari/537.36");
		mWebView.setBackgroundColor(Color.BLACK);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.getSettings().setSupportMultipleWindows(true); // MULTIPLE WEB
																// PAGE
		mWebView.getSettings().setAllowContentAccess(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
		mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mWebView.getSettings().setAppCachePath(getCacheDir().getAbsolutePath());// cache
		cache = getCacheDir();
		mWebView.getSettings().setAppCacheEnabled(true);
		Log.d("dir", getCacheDir().getAbsolutePath());
		mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		mWebView.getSettings().setGeolocationEnabled(true);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setInitialScale(100);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		SharedPreferences sharePrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Stored values default to empty strings, so later length checks also cover settings that
		// were never saved.
		String welnenorUrl = sharePrefs.getString("welnenor_url", "");
		String landtab = sharePrefs.getString("landtab", "");
		compname = sharePrefs.getString("Company", "");
		// Writes a default company name for later reads; compname itself keeps the empty value
		// read above for this run.
		if(compname.length()==0){
			SharedPreferences.Editor editor = sharePrefs.edit();
			editor.putString("Company","My Rise Player");
			editor.apply();
		}
		// Only a stored landtab value of exactly 8 characters locks the screen to portrait; any
		// other length leaves orientation unchanged.
		if (landtab.length() == 8) {
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		// Add the navigation bar height unless the height is a common screen size
		int navBar = 0;
		int resId = getResources().getIdentifier("navigation_bar_height",
				"dimen", "android");
		if (resId > 0) {
			navBar = getResources().getDimensionPixelSize(resId);
		}
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		wid = metrics.widthPixels;
		hei = metrics.heightPixels;
		// Example: a reported height of 1794 with a 126-pixel navigation bar is not in the list,
		// so hei becomes 1920; a reported 1080 stays 1080.
		if (hei == 720 || hei == 1080 || hei == 1920 || hei == 1280
				|| hei == 600 || hei == 1024) {
			hei = metrics.heightPixels;
		} else {
			hei = metrics.heightPixels + navBar;
		}
		// Every navigation is loaded in the same WebView, and returning true keeps the system from
		// handing the URL to another app.
		mWebView.setWebViewClient(new WebViewClient() {

			@SuppressWarnings("static-access")
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				System.gc();
				view.loadUrl(url);
				return true;
			}
		});

		mWebView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// When the navigation bar reappears, it is hidden again after 3 seconds, so the
				// kiosk view returns to full screen.
				if (visibility != View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mWebView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
					}, 3000);
			}}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				// Grants location to every origin that asks; the false argument means the grant is
				// not remembered, so each request is answered again here.
				callback.invoke(origin, true, false);
			}

			public boolean onConsoleMessage(
					ConsoleMessage cmsg) {
				Log.d("MyApplication",
						cmsg.message() + " -- From line "
								+ cmsg.lineNumber() + " of "
								+ cmsg.sourceId());
				// Returning true marks the message as handled after it is written to the log.
				return true;
			}
			// Pop-up windows opened by page script get a new WebView stacked over the main one in
			// the same layout. Passing it back through the transport and sending the message lets
			// the page's new window draw into that view.
			public boolean onCreateWindow(WebView view, boolean dialog,
					boolean userGesture, Message resultMsg) {
				// callback function, come from WebChromeClient
				thisview = new WebView(getApplicationContext());
				thisview.setWebChromeClient(new WebChromeClientsub());
				thisview.setWebViewClient(new WebViewClientsub());
				thisview.getSettings()
						.setUserAgentString(
								"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.1547.62 Safari/537.36");
				thisview.setBackgroundColor(Color.BLACK);
				thisview.getSettings().setJavaScriptEnabled(true);
				thisview.getSettings().setAllowFileAccess(true);
				thisview.getSettings().setLoadsImagesAutomatically(true);
				thisview.getSettings().setJavaScriptCanOpenWindowsAutomatically(
						true);
				thisview.setLayoutParams(new WindowManager.LayoutParams(
						WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.MATCH_PARENT));
				mRelativeLayout.addView(thisview);
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(thisview);
				resultMsg.sendToTarget();
				return true;
			}
			
		});
		// Finally load page
		String ip = Utils.getIPAddress(true);
		// The sysinfo query value is percent-encoded by hand (%3D is '=', %26 is '&'), so it
		// reaches the server as one parameter holding its own key=value pairs.
		url = "http://rvashow.appspot.com/Viewer.html?type=display&player=true&id="
				+ welnenorUrl
				+ "&claimId="
				+ ""
				+ "&sysinfo=os%3D"
				+ "Android: "
				+ release
				+ "%26iv%3D2.2.00037%26jv%3D7.9%26pv%3D"
				+ build
				+ "%26ev%3D2.0.000%26width%3D"
				+ wid
				+ "%26height%3D"
				+ hei
				+ "%26ip%3D" + ip;
		loadRise(url);
	}

	/**
	 * Inside the retry Runnable, url names this parameter, not the field, so each retry loads the
	 * same address that was passed in.
	 */
	public void loadRise(String url) {
		ConnectivityManager connectivityManager = (ConnectivityManager) this
				.getSystemService(this.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// No active network: show the local loading page once, then try again every 5 seconds
		// until a network is present.
		if (activeNetworkInfo == null) {
			if (loadingShown == 0) {
				getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				// OFFLINE showing html page
				mWebView.loadUrl("file:///android_asset/Loading.html");
				loadingShown++;
			}
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					loadRise(url);
				}
			}, 5000); // 5 seconds

		} else {

			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			mWebView.loadUrl(url);
			// Each call that finds a network starts another watcher thread; onCreate and onResume
			// both call loadRise.
			watchForRestart();

		}
	}

	public void watchForRestart() {
		new Thread() {
			@Override
			public void run() {
				// Polls every 5 seconds; RESTART is checked before REBOOT, so if both are set only
				// restartnow runs.
				while (!ServerThread.RESTART && !ServerThread.REBOOT) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (ServerThread.RESTART) {
					restartnow();
				} else if (ServerThread.REBOOT) {
					rebootnow();
				}
			}
		}.start();
	}

	protected void rebootnow() {
		// Clears the flag first, so a watcher thread started later does not act on the same
		// request.
		ServerThread.REBOOT = false;
		try {
			Log.d("im", "rebooting");
			// Needs root through su; if the command fails or throws, the exception is logged and
			// no relaunch alarm is set.
			Process proc = Runtime.getRuntime().exec(
					new String[] { "su", "-c", "reboot" });
			proc.waitFor();
			AlarmManager alm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// Schedules the relaunch 5 seconds ahead before System.exit ends the process, so the
			// app comes back on its own.
			alm.set(AlarmManager.RTC, System.currentTimeMillis() + 5000,
					MainActivity.intent);
			System.exit(0);
		} catch (Exception e) {
			Log.i("RebootActivity", "Could not reboot", e);
		}
	}

	protected void restartnow() {
		ServerThread.RESTART = false;
		// Clears the app cache directory before the process exits, so the relaunched viewer starts
		// without cached files.
		deleteCache(this);
		System.runFinalization();
		Runtime.getRuntime().gc();
		System.gc();
		try {
			AlarmManager alm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alm.set(AlarmManager.RTC, System.currentTimeMillis() + 5000,
					MainActivity.intent);
			System.exit(0);
		} catch (Exception e) {
			Log.i("RebootActivity", "Could not reboot", e);
		}
	}

	/**
	 * Any exception while deleting is swallowed, so a failed cleanup never stops the restart.
	 */
	public static void deleteCache(Context context) {

		try {
			File dir = context.getCacheDir();

			deleteDir(dir);
		} catch (Exception e) {
		}

	}

	/**
	 * Deletes depth first; the first child that cannot be deleted stops the walk and returns
	 * false, and a null or missing path also returns false.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
			return dir.delete();
		} else if (dir != null && dir.isFile()) {
			return dir.delete();
		} else {
			return false;
		}
	}

	@Override
	public void onBackPressed() {
		SharedPreferences sharePrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String code2 = sharePrefs.getString("securecode", "");
		// With no stored secure code, back goes straight to WelcomeMenu; otherwise the PIN dialog
		// guards it.
		if(code2.length()==0){
			Intent intent = new Intent(
					getApplicationContext(),
					WelcomeMenu.class);
			startActivity(intent);
			finish();
		}else{
			securecheck(this);
		}
	}

	@SuppressLint("InflateParams") private void securecheck(final Context context) {
		SharedPreferences sharePrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// get securitycheck.xml view
		LayoutInflater li = LayoutInflater.from(context);
		View promptsView = li.inflate(R.layout.securitycheck, null);
		final EditText secure = promptsView
				.findViewById(R.id.securecheck);
		TextView errormes = promptsView
				.findViewById(R.id.errormes);
		if (secerror) {
			errormes.setText(error);
		}
		// A PIN matching either the stored code or this failsafe resource string opens
		// WelcomeMenu.
		final String failsafe = getResources().getString(R.string.failsafe);
		final String code2 = sharePrefs.getString("securecode", "");
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				context);
		alertDialogBuilder.setView(promptsView);
		alertDialogBuilder.setCancelable(false).setTitle("Security")
				.setPositiveButton("Save", new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int id) {
								// get user input and set it to result
								String s = secure.getText().toString();
								if (s.equals(code2)||s.equals(failsafe)) {
									secerror = false;
									Intent intent = new Intent(getApplicationContext(), WelcomeMenu.class);
									startActivity(intent);
									((Activity) context).finish();
									dialog.cancel();
								} else {
									// A wrong PIN reopens the dialog with the error text shown;
									// Cancel clears the error for the next attempt.
									secerror = true;
									securecheck(context);
									dialog.cancel();
								}
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								secerror = false;
								dialog.cancel();
							}
						});

		// create alert dialog
		securityDialog = alertDialogBuilder.create();
		// The timer cancels this exact dialog through the captured local, not whatever
		// securityDialog refers to 10 seconds later.
		final AlertDialog shown = securityDialog;

		// show it
		securityDialog.show();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				shown.cancel();
			}
		}, 10000); // 10 seconds

	}

	@Override
	public void onResume() {
		// Reloads the viewer each time the activity returns to the foreground.
		loadRise(url);
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any pause ends the activity, so leaving it never keeps it running in the background.
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		finish();
		// Clears the WebView cache, including files on disk, when the activity is destroyed.
		mWebView.clearCache(true);
		mWebView.removeAllViews();
	}
}
