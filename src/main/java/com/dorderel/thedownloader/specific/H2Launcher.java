/*
 * Opens the URL from the launching intent in an embedded web view and waits for a page to start a
 * download. Before loading, it sets a cookie saved from an earlier download. While pages load, the
 * client callbacks update the status message and progress bar and keep the current and previous
 * page URLs in lastUrl and antUrl. When a download starts, addNewDownload schedules a broadcast to
 * Constants with the download details, opens Main and closes this activity.
 */
package com.dorderel.thedownloader.specific;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.dorderel.thedownloader.Main;
import com.dorderel.thedownloader.objects.Constants;
import com.dorderel.thedownloader.objects.MyWebView;
import com.dorderel.thedownloader.objects.Prefs;

import java.util.Locale;

public class H2Launcher extends Multipurpose {

	public static final String TAG = "H2Launcher";
	/**
	 * Preferences key for the cookies of the last started download; getCookie returns an empty
	 * string when nothing is stored.
	 */
	private static final String COOKIE = "h2cookie";

	/**
	 * URL of the page most recently started; antUrl holds the one before it, so a download fired
	 * by the current page can be credited to the page that led there.
	 */
	private String lastUrl = "";
	private String antUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// A saved language code replaces the system locale before the layout is inflated; with no
		// saved value the configuration is left alone.
		String loc = Prefs.getString(getBaseContext(), "idioma", null);

		if (loc != null) {
			String dloc = Locale.getDefault().getLanguage();

			dloc = loc != null ? loc : dloc;

			Locale locale = new Locale(dloc);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());

			onConfigurationChanged(config);
		}

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Uri uri = intent.getData();

		String url;

		setContentView(R.layout.webview);
		// The launching intent must carry a data URI, whose string form is the page to open.
		url = uri.toString();
		getDownloadUrl(url);

	}

	@SuppressLint("SetJavaScriptEnabled")
	private void getDownloadUrl(String url) {
		CookieSyncManager.createInstance(this);

		final CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		final MyWebView webView = getWebView();
		webView.setMapTrackballToArrowKeys(true); // use trackball directly

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginsEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setLightTouchEnabled(true);
		webView.requestFocus(View.FOCUS_DOWN);
		webView.clearCache(true); // clear the cache

		webView.setTag(url);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				setMessage(R.string.esperando);
				progressVisible(false);
				super.onPageFinished(view, url);
			};
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				setMessage(R.string.descargando);
				progressVisible(true);
				// Each page start shifts the history by one, e.g. pages A then B leave antUrl=A
				// and lastUrl=B.
				antUrl = lastUrl;
				lastUrl = url;
				super.onPageStarted(view, url, favicon);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				setWebProgress(progress);
			}
		});

		// The cookie is set for this URL before loadUrl, so the first request already sends it.
		String cookie = getCookie();

		if (cookie.length() > 0) {
			cookieManager.setCookie(url, cookie);
		}

		webView.loadUrl(url);
		webView.requestFocus(View.FOCUS_DOWN);

		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String laUrl, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			setMessage(R.string.starting_download);
			webView.setVisibility(View.GONE);

			Uri uri = Uri.parse(laUrl);
			// Brackets are stripped from the last path segment, e.g. .../[x]file.zip gives
			// xfile.zip; a URL with no path segment falls back to download.
			String fileName = uri.getLastPathSegment() == null ? "download" : uri.getLastPathSegment().replace("[", "").replace("]", "");
			fileName = sacaFileName(contentDisposition, fileName);
			fileName = baseName(fileName);

			// Must run before addNewDownload, which reads this value back through getCookie into
			// the intent.
			Prefs.put(H2Launcher.this, COOKIE, cookieManager.getCookie(laUrl));
			// A download started by the current page: use the page before it as origin
			if (laUrl.equals(lastUrl)) {
				lastUrl = antUrl;
			}
			addNewDownload(laUrl, fileName, userAgent, contentLength, lastUrl);
			}
		});
		setMessage(R.string.opening_url);
	}

	private String getCookie() {
		return Prefs.getString(getBaseContext(), COOKIE, "");
	}

	/**
	 * Keeps what follows the last slash, e.g. a/b/c.zip gives c.zip, and with no slash the whole
	 * name; . becomes _ and .. becomes __.
	 */
	private static String baseName(String name) {
		if (name == null) {
			return null;
		}
		String base = name.substring(name.lastIndexOf('/') + 1);
		if (base.equals(".") || base.equals("..")) {
			base = base.replace('.', '_');
		}
		return base;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	private void progressVisible(boolean vis) {
		if (vis) {
			findViewById(R.id.progressBarWebView).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.progressBarWebView).setVisibility(View.GONE);
		}
	}

	private void setWebProgress(int progress) {
		((ProgressBar)findViewById(R.id.progressBarWebView)).setProgress(progress);
	}

	private void addNewDownload(String url, String destino, String userAgent, long contentLength, String origin) {
		try {
			AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			final Intent intent = new Intent(H2Launcher.this, Constants.class);
			intent.putExtra(Constants.ACTION, Constants.ADD_DOWNLOAD);
			intent.putExtra("com.dorderel.thedownloader.url", url);
			intent.putExtra("com.dorderel.thedownloader.destino", destino);
			intent.putExtra("com.dorderel.thedownloader.cookie", getCookie());
			intent.putExtra("com.dorderel.thedownloader.useragent", userAgent);
			intent.putExtra("com.dorderel.thedownloader.contentlength", contentLength);
			intent.putExtra("com.dorderel.thedownloader.origin", origin);
			// A distinct action per call stops getBroadcast, with request code 0 and no flags,
			// from returning an earlier matching PendingIntent that still carries the old
			// download's extras, since extras play no part in intent matching.
			intent.setAction("actionstring" + System.currentTimeMillis());
			PendingIntent pendingIntent = PendingIntent.getBroadcast(H2Launcher.this, 0, intent, 0);
			// Fires about half a second later and wakes the device if it is asleep.
			mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 500, pendingIntent);

			startActivity(new Intent(H2Launcher.this, Main.class));
			finish();
		} catch (Exception ex) {
			// On failure the web view hidden when the download began is shown again and the error
			// is reported.
			Log.e(TAG, "Error adding download: "+ex.getLocalizedMessage());
			getWebView().setVisibility(View.VISIBLE);
			Toast.makeText(this, "Error: " + ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}
	}

}
