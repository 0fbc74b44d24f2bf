/*
 * Runs an in-app web browser whose job is to catch file downloads and pass them on. config()
 * builds the page and bridges, and getDownloadUrl() sets up the WebView and loads the first
 * address. The WebView's download listener or the long-press menu turns a link into a Descarga,
 * which addNewDownload() hands to Main. After each page loads, OilCanClient injects the scripts
 * that ScriptDatabase marks active for that URL, each stamped with a per-instance key. The
 * JavaScript bridges linkGrabber and intentHelper let page scripts queue links for MultiDownload
 * or start other activities.
 */
package com.dorderel.thedownloader.specific;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorderel.thedownloader.Main;
import com.dorderel.thedownloader.MultiDownload;
import com.dorderel.thedownloader.objects.ABConfig;
import com.dorderel.thedownloader.objects.Descarga;
import com.dorderel.thedownloader.objects.Downloader;
import com.dorderel.thedownloader.objects.FDActivity;
import com.dorderel.thedownloader.objects.MyWebView;
import com.dorderel.thedownloader.objects.Prefs;
import com.dorderel.thedownloader.utils.ScriptDatabase;
import com.dorderel.thedownloader.utils.Util;
import com.dorderel.thedownloader.utils.jdownloader.JDownloader;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view lookup goes through findViewById, so setContentView in config() must run before
 * getWebView() or any other view helper is called.
 */
public class Multipurpose extends FDActivity {

	public static final String TAG = "Multipurpose";
	public static final String LAST_VIEWED = "lastviewed";
	public static final String MATCH = "intentHelper.startActivity(";
	public static final String MATCH_RESULT = "intentHelper.startActivityForResult(";
	public static final String USERSCRIPT_EXTENSION = ".user.js";
	private static final int MENU_DOWNLOAD_ALL = 1;

	private static final int MENU_DISGUISE = 2;
	private static final int MENU_CLOSE = 0;
	/**
	 * Set by the mere presence of an "autoClose" extra; the extra's value is never read.
	 */
	protected boolean autoClose = false;
	/**
	 * When set, new downloads are created with their confirmation dialog off.
	 */
	private boolean noPrompt = false;
	/**
	 * URLs already sent on during this activity's life; a repeat is logged and dropped, and a
	 * failed hand-off removes its entry again.
	 */
	private final ArrayList<String> downloaded = new ArrayList<String>();
	/**
	 * Time in milliseconds of the last accepted download, used to drop a second request that comes
	 * within one second.
	 */
	long lastdownload = 0;
	/**
	 * Random per-instance value that prepareScript writes into injected scripts; intentHelper
	 * calls carrying any other value are refused.
	 */
	private final long magickey = new SecureRandom().nextLong();
	
	/**
	 * Starts with no permits, so startActivityForResult blocks on acquire() until onActivityResult
	 * releases one.
	 */
	private final Semaphore resultWait = new Semaphore(0);
	private int resultCode = 0;
	private Intent resultData = null;
	/**
	 * Stays null until config() opens it; onPageFinished checks for null before asking it for
	 * scripts.
	 */
	private ScriptDatabase scriptdb = null;

    
	/**
	 * Bridge exposed as "linkGrabber". It holds links between calls: addLink appends, and execute
	 * sends the batch and clears it.
	 */
	final class LinkGrabber {
		ArrayList<String> links = new ArrayList<String>();

		@JavascriptInterface
		public void addLink(String s) {
			links.add(s);
		}

		@JavascriptInterface
		public void execute() {
			// Copies the queued links to an array for the intent extra, then clears the list so
			// the next batch starts empty.
			String[] l = new String[links.size()];
			int i = 0;
			for (String s : links) {
				l[i] = s;
				i++;
			}
			links.clear();

			// MultiDownload gets the links, the cookie captured for the current page and the first
			// URL this activity opened, to use as origin.
			final Intent intent = new Intent(Multipurpose.this, MultiDownload.class);
			intent.putExtra("com.dorderel.thedownloader.descarga", l);
			intent.putExtra("com.dorderel.thedownloader.cookie", cookie);
			intent.putExtra("com.dorderel.thedownloader.origin", urlOriginal);
			startActivity(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Back walks the WebView history while there is one; a held key (repeat count above zero)
		// and an empty history fall through to the default, which leaves the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && getWebView().canGoBack()) {
			getWebView().goBack();
			calcBackForward();
			handled = true;
		} else
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	@Override
	public void onNewIntent(final Intent intent) {
		// An address comes from the intent data or, failing that, from shared plain text; a
		// missing extras bundle throws here, which is logged and leaves uri null.
		Uri uri = intent.getData();
		if (uri == null)
			try {
				uri = Uri.parse(intent.getExtras().getString(Intent.EXTRA_TEXT));
			} catch (final Exception e) {
				Log.e(TAG, "Error: " + e.getLocalizedMessage());
			}
		if (uri != null) {
			goTo(uri.toString());
		}
		Bundle extras = intent.getExtras();
		// Flags are set again from each new intent, so an intent without "autoClose" turns
		// auto-closing off.
		if (extras != null) {
			autoClose = extras.containsKey("autoClose");
			noPrompt = extras.containsKey("noPrompt");

		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		menu.add(0, MENU_DISGUISE, 0, com.dorderel.thedownloader.R.string.select_user_agent).setIcon(com.dorderel.thedownloader.R.drawable.ic_action_disguise)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menu.add(0, MENU_DOWNLOAD_ALL, 0, com.dorderel.thedownloader.R.string.download_all_links).setIcon(com.dorderel.thedownloader.R.drawable.ic_download_everything)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menu.add(0, MENU_CLOSE, 0, com.dorderel.thedownloader.R.string.close).setIcon(com.dorderel.thedownloader.R.drawable.ic_action_cancel)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Each case still returns the superclass result below, including after finish().
		switch (item.getItemId()) {
		case MENU_DOWNLOAD_ALL:
			download_all_links();
			break;
		case MENU_CLOSE:
			finish();
			break;
		case MENU_DISGUISE:
			change_user_agent();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void download_all_links() {
		// The first injected script queues every document link through addLink; the second sends
		// the queue, so the two loads must run in this order.
		getWebView().loadUrl("javascript:var allLinks=document.links; for(var i=0; i<allLinks.length; i++){linkGrabber.addLink(allLinks[i].href);}");
		getWebView().loadUrl("javascript:linkGrabber.execute();");
	}

	public String urlOriginal;
	/**
	 * lastUrl and antUrl are read in both addNewDownload methods; a download matching lastUrl sets
	 * lastUrl to antUrl.
	 */
	String lastUrl = "";
	String antUrl = "";
	/**
	 * Cookie string for the page last started or the download last caught; it is sent with every
	 * new Descarga and link batch.
	 */
	String cookie = "";
	/**
	 * Optional "filename" extra; when present it replaces every name taken from a URL or
	 * Content-Disposition.
	 */
	private String filename;

	protected void config() {

		final Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			autoClose = extras.containsKey("autoClose");
			noPrompt = extras.containsKey("noPrompt");
			filename = extras.getString("filename");
		}
		Uri uri = intent.getData();
		if (uri == null)
			try {
				uri = Uri.parse(intent.getExtras().getString(Intent.EXTRA_TEXT));
			} catch (final Exception e) {
				Log.e(TAG, "Error: " + e.getLocalizedMessage());
			}
    // Must come before getDownloadUrl and the findViewById calls below, which all read views from
    // this layout.
    setContentView(R.layout.webview);

    ABConfig.config(this);

		// Opened before the first page loads so that onPageFinished can look up active scripts.
		scriptdb = new ScriptDatabase(this);
    SQLiteDatabase db = scriptdb.getWritableDatabase();
    scriptdb.onUpgrade(db, -10, 10);

		// With no address given, the browser opens a search home page.
		if (uri == null) {
			getDownloadUrl("http://www.google.com");
		} else
			try {
				getDownloadUrl(uri.toString());
			} catch (final Exception e) {
				Log.e(TAG, "Error: " + e.getLocalizedMessage());
				e.printStackTrace();
			}

		final EditText url = (EditText) findViewById(com.dorderel.thedownloader.R.id.url);
		final Button go = (Button) findViewById(com.dorderel.thedownloader.R.id.go);
		final Button back = (Button) findViewById(com.dorderel.thedownloader.R.id.back);
		final Button forward = (Button) findViewById(com.dorderel.thedownloader.R.id.forward);

		url.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				url.selectAll();
			}
		});

		getWebView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				Log.i(TAG, "Click webview");
				escondeTeclado(url);
			}
		});

		final WebView webview = getWebView();
		webview.requestFocus(View.FOCUS_DOWN);
		webview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
		// Registered under the name used by the scripts in download_all_links.
		webview.addJavascriptInterface(new LinkGrabber(), "linkGrabber");

		url.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				goTo(v.getText().toString());
				return true;
			}
		});
		go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				goTo(url.getText().toString());
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				getWebView().goBack();
				calcBackForward();
			}
		});
		forward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				getWebView().goForward();
				calcBackForward();
			}
		});
		findViewById(R.id.jd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				jd();
			}
		});
		getWebView().setMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(android.view.MenuItem item) {
				// The hit test gives the URL of the element that opened the context menu.
				final WebView.HitTestResult result = getWebView().getHitTestResult();
				final String url = result.getExtra();
				switch (item.getItemId()) {
				case MyWebView.MENU_DOWNLOAD:
					// The file size lookup in addNewDownload goes over the network, so it runs on
					// a worker thread while this dialog shows, and is dismissed back on the UI
					// thread.
					final ProgressDialog pd = new ProgressDialog(Multipurpose.this);
						pd.setTitle(R.string.espere);
						pd.setMessage(getString(R.string.connecting));
						pd.show();
						new Thread(new Runnable() {
							public void run() {
								addNewDownload(url, true);
								runOnUiThread(new Runnable() {
									public void run() {
										if (pd != null) {
											pd.dismiss();
										}
									}
								});
							}
						}).start();

					break;
				case MyWebView.MENU_JDOWNLOADER:
					JDownloader.jd(Multipurpose.this, url);
				}
				return true;
			}
		});
	}

	private void change_user_agent() {
		try {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(com.dorderel.thedownloader.R.string.select_user_agent).setItems(com.dorderel.thedownloader.R.array.useragents, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// Dialog rows map in order to the Android, iPhone and desktop agent strings;
					// any other index does nothing.
					if (which == 0) {
						set_user_agent(Downloader.sUserAgentAndroid);
					} else if (which == 1) {
						set_user_agent(Downloader.sUserAgentiPhone);
					} else if (which == 2) {
						set_user_agent(Downloader.sUserAgentDesktop);
					}
				}
			});
			final Dialog dialog = builder.create();
			dialog.show();
		} catch (final Exception e) {
			Log.e(TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	private void escondeTeclado(final View myEditText) {
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
		myEditText.clearFocus();
	}

	/**
	 * The saved "idioma" language is applied before super.onCreate so that resources load in that
	 * locale; with no saved value the system locale stays.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		// Cargar idioma en el inicio
		final String loc = Prefs.getString(getBaseContext(), "idioma", null);
		if (loc != null) {

			String dloc = Locale.getDefault().getLanguage();
			if (loc != null) {
				dloc = loc;
			}
			final Locale locale = new Locale(dloc);
			Locale.setDefault(locale);
			final Configuration config = new Configuration();
			config.locale = locale;
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
			onConfigurationChanged(config);
		}

		super.onCreate(savedInstanceState);
		config();
	}

	/**
	 * The reload makes the current page be fetched again with the new agent string.
	 */
	private void set_user_agent(final String useragent) {
		getWebView().getSettings().setUserAgentString(useragent);
		getWebView().reload();
	}

	/**
	 * Back and forward show only when the WebView has history in that direction; the result is
	 * stored, but applied to the buttons only while the URL bar is visible.
	 */
	private void calcBackForward() {
		if (getWebView().canGoBack()) {
			visibility_back = View.VISIBLE;
		} else {
			visibility_back = View.GONE;
		}
		if (getWebView().canGoForward()) {
			visibility_forward = View.VISIBLE;
		} else {
			visibility_forward = View.GONE;
		}
		if (findViewById(com.dorderel.thedownloader.R.id.url).getVisibility() == View.VISIBLE) {
			findViewById(com.dorderel.thedownloader.R.id.back).setVisibility(visibility_back);
			findViewById(com.dorderel.thedownloader.R.id.forward).setVisibility(visibility_forward);
		}
	}

	private int visibility_back = View.GONE;
	private int visibility_forward = View.GONE;

	/**
	 * Keeps every navigation inside this WebView and ties page events to the URL bar, title,
	 * progress bar and userscripts.
	 */
	final class OilCanClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			return false;
		}

		@Override
		public void onPageStarted(final WebView webView, final String url, final Bitmap favicon) {
			Log.i(TAG, "PageStarted: " + url);
			// The cookie is refreshed on every page start so that later downloads carry the
			// session of the page that linked to them.
			cookie = CookieManager.getInstance().getCookie(url);

			// The blank page does not overwrite what the user typed into the URL bar.
			if (!"about:blank".equals(url)) {
				((EditText) findViewById(com.dorderel.thedownloader.R.id.url)).setText(url);
				escondeTeclado(findViewById(com.dorderel.thedownloader.R.id.url));
			}
			calcBackForward();
			getWebView().requestFocus();
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			progressVisible(false);
			setMessage(com.dorderel.thedownloader.R.string.buscandoEnlace);

			Log.i(TAG, "PageFinished: " + url);
			getSupportActionBar().setTitle(view.getTitle());
			
			if (scriptdb == null) {
				Log.e(TAG, "ScriptDatabase wasn't ready for finished page");
				return;
			}
			// Each active script for this URL is wrapped by prepareScript and run through a
			// javascript: URL; no scripts means nothing more to do.
			List<String> active = scriptdb.getActive(url);
			Log.d(TAG, String.format("Found %d active scripts on url=%s", active.size(), url));
			if (active.size() == 0) {
				return;
			}
			for (String script : active) {
				script = prepareScript(script);
				getWebView().loadUrl(script);
			}
		}
	}

	/**
	 * Builds one javascript: URL that runs the bundled json2 library and then the script inside a
	 * single function. If the library can't be read, an empty string takes its place. Each
	 * intentHelper.startActivity( or intentHelper.startActivityForResult( call gets the key as a
	 * quoted first argument: startActivity(x) becomes startActivity('<key>',x). The first pattern
	 * ends in "(", so it never matches inside the longer startActivityForResult name.
	 */
	private String prepareScript(String script) {
		// add the lib before the script
		String jsonlib = "";
		try {
			jsonlib = Util.getRawString(getResources(), R.raw.json2);
		} catch (Exception e) {
			Log.e(TAG, "Problem loading raw json library", e);
		}
		script = String.format("javascript:(function() { %s %s })();", jsonlib, script);

		// prepend the magic key as first argument of the intentHelper calls
		script = script.replace(MATCH, 
				String.format("%s'%d',", MATCH, magickey));
		script = script.replace(MATCH_RESULT, 
				String.format("%s'%d',", MATCH_RESULT, magickey));
		return script;
	}

	private TextView getMessage() {
		return (TextView) findViewById(R.id.tvEstado);
	}

	final class OilCanChrome extends WebChromeClient {

		/**
		 * Shows the message in a native dialog and confirms at once, so the page script goes on
		 * without waiting for the user.
		 */
		@Override
		public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
			new AlertDialog.Builder(Multipurpose.this).setMessage(message).setPositiveButton(android.R.string.ok, null).create().show();
			result.confirm();
			return true;
		}

		@Override
		public void onProgressChanged(final WebView view, final int newProgress) {
			// Progress below 100 shows the bar; 100 hides it, see setWebProgress.
			setWebProgress(newProgress);
		}

		@Override
		public void onReceivedTitle(final WebView view, final String title) {
		}

		@Override
		public boolean onCreateWindow(final WebView view, final boolean dialog, final boolean userGesture, final Message resultMsg) {
			Log.i(TAG, "CreateWindow: " + view + ", " + dialog + ", " + userGesture + ", " + resultMsg.toString());
			Log.i(TAG, view.getUrl());
			// Sends the new-window message back to its target and reports that the request was
			// handled.
			resultMsg.sendToTarget();

			return true;
		}
	}

	void setMessage(final int s) {
		getMessage().setText(s);
	}

	/**
	 * Text without "://" goes to a web search, so "example.com" or "cats dogs" becomes a search
	 * query rather than an address.
	 */
	private void goTo(String url) {
		if (!url.contains("://")) {
			url = googlify(url);
		}
		Log.i(TAG, "GoTo: " + url);
		getWebView().loadUrl(url);
	}

	private String googlify(final String url) {
		// Uri.encode escapes spaces and reserved characters, so "cats dogs" becomes "cats%20dogs"
		// in the query.
		return "http://www.google.com/m?q="+ Uri.encode(url);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	private void getDownloadUrl(final String urlOriginal) {
		// Saved as the origin for MultiDownload batches and, on the long-press path, the referer
		// of new downloads.
		this.urlOriginal = urlOriginal;

		CookieSyncManager.createInstance(this);
		final CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		final WebView webView = getWebView();
		webView.setMapTrackballToArrowKeys(true);
		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setPluginsEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setUserAgentString(Downloader.sUserAgentAndroid);
		webView.requestFocus(View.FOCUS_DOWN);
		// The cache is cleared on every setup, so the first page is always fetched from the
		// network.
		webView.clearCache(true);

		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebViewClient(new OilCanClient());
		webView.setWebChromeClient(new OilCanChrome());

		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(final String laUrl, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
				try {
					setMessage(R.string.starting_download);
					// Takes the cookie for the download URL itself, which may differ from the page
					// cookie stored on page start.
					cookie = cookieManager.getCookie(laUrl);
					final Uri uri = Uri.parse(laUrl);
					String fileName = "download";
					try {
						// Starts from the last path segment with "[", "]" and "*" removed, then
						// lets Content-Disposition replace it. A URL with no path segment throws
						// here, and the catch uses the "download" default with the header instead.
						fileName = uri.getLastPathSegment().replace("[", "").replace("]", "").replace("*", "");
						fileName = sacaFileName(contentDisposition, fileName);
					} catch (Exception e) {
						Log.e(TAG, "Error: " + e.getLocalizedMessage());
						e.printStackTrace();
						fileName = sacaFileName(contentDisposition, fileName);
					}
					if (laUrl.equals(lastUrl)) {
						lastUrl = antUrl;
					}

					if (filename != null)
						fileName = filename;
					addNewDownload(laUrl, fileName, contentLength, urlOriginal);

				} catch (Exception e) {
					Log.e(TAG, "Error: " + e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
		});

		// Scripts call this bridge as "intentHelper"; prepareScript supplies the key argument its
		// methods check.
		webView.addJavascriptInterface(new IntentHelper(), "intentHelper");

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
	    webView.getSettings().setSupportMultipleWindows(true);
		webView.loadUrl(urlOriginal);
		webView.requestFocus(View.FOCUS_DOWN);
		setMessage(R.string.opening_url);
	}

	/**
	 * Pulls a file name from a Content-Disposition value, else returns fn. The regex drops a
	 * leading "word; filename=" or "filename*=", then quotes, "UTF-8" and newlines are stripped.
	 * Example: attachment; filename="report.pdf" gives report.pdf, and filename*=UTF-8''a.txt
	 * gives UTF-8a.txt after quotes are removed, then a.txt. A bare "attachment" or "inline", or a
	 * result of three characters or fewer, keeps fn. A null header returns fn as it is.
	 */
	String sacaFileName(final String datos, String fn) {
		if (datos != null)
			try {
				String tmp = datos.replaceFirst("^\\s*\\w+\\s*;\\s*filename\\*?=", "").replace("\"", "").replace("'", "").replace("UTF-8", "")
						.replace("\n", "").trim();
				if (!tmp.equals("attachment") && !tmp.equals("inline") && tmp.length() > 3) {
					fn = tmp;
				}
			} catch (final Exception ex) {
				Log.e(TAG, "Error: " + ex.getLocalizedMessage());
			}
		return fn;
	}

	private void progressVisible(final boolean vis) {
		if (vis) {
			findViewById(R.id.progressBarWebView).setVisibility(View.VISIBLE);
			findViewById(R.id.linearLayout1).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.progressBarWebView).setVisibility(View.GONE);
			findViewById(R.id.linearLayout1).setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the bar and its layout once progress hits 100, so a page at 100 shows neither.
	 */
	private void setWebProgress(final int p) {
		((ProgressBar) findViewById(R.id.progressBarWebView)).setProgress(p);
		progressVisible(p < 100);
	}

	/**
	 * Runs on a worker thread: it works out the name and, when asked, the size, then posts the
	 * four-argument overload to the UI thread, since that one starts activities and touches the
	 * WebView. A size of -1 means it was not looked up.
	 */
	void addNewDownload(final String url, final boolean getFileSize) {
		final AndroidHttpClient client = AndroidHttpClient.newInstance(Downloader.sUserAgentDesktop);
		try {
			final Uri uri = Uri.parse(url);
			String fileName = uri.getLastPathSegment() == null ? "download" : uri.getLastPathSegment().replace("[", "").replace("]", "").replace("*", "");
			// With a null header sacaFileName returns the name unchanged, so the URL's last
			// segment or "download" is kept unless the filename extra overrides it.
			fileName = sacaFileName(null, fileName);
			if (filename != null)
				fileName = filename;
			if (url.equals(lastUrl)) {
				lastUrl = antUrl;
			}
			long fileSize = -1;
			if (getFileSize) {
				fileSize = Downloader.getFileSize(url);
			}

			final String name = fileName;
			final long size = fileSize;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					addNewDownload(url, name, size, urlOriginal);
				}
			});

		} catch (final Exception e) {
			Log.e(TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
			// Any failure, including the network size lookup, is shown as a toast on the UI thread
			// rather than from this worker thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(Multipurpose.this, "Error: " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
				}
			});
		}
		if (client != null) {
			client.close();
		}
	}

	/**
	 * Creates the Descarga and leaves the browser. A call within 1000 ms of the last accepted one
	 * finishes the activity instead: two events 400 ms apart send only the first. A URL already in
	 * downloaded is ignored.
	 */
	void addNewDownload(final String url, final String destino, final long contentLength, final String origin) {
		if (System.currentTimeMillis() - lastdownload <= 1000) {
			Log.i(TAG, "Loop broken");
			finish();
			return;
		}
		lastdownload = System.currentTimeMillis();
		try {
			if (downloaded.contains(url)) {
				Log.i(TAG, "Dupe: " + url);
				return;
			} else {
				Log.i(TAG, "New: " + url);
				downloaded.add(url);
				String params = null;
				Descarga d = new Descarga(0, url, destino, 0, "", contentLength, 0, 0, getWebView().getSettings().getUserAgentString(), cookie, null, null, -1);
				// The dialog is skipped when noPrompt is set or calcInstant matches the URL;
				// autoClose below forces it off too.
				d.setShow_dialog(!noPrompt && !calcInstant(url));
				if (origin != null) {
					d.setReferer(origin);
				}
				if (autoClose) {
					d.setShow_dialog(false);
					d.setIsConfig(1);
				}
				d.setParams(params);

				final Intent intent = new Intent(this, Main.class);
				intent.putExtra("com.dorderel.thedownloader.descarga", d);
				// Loading stops before navigation so the page that triggered the download is left.
				// With history, the WebView steps back and stays open unless autoClose is set.
				// With none, the activity finishes after starting Main. With autoClose set, the
				// activity finishes in both branches.
				getWebView().stopLoading();
				if (getWebView().canGoBack()) {
					getWebView().goBack();
				
					if (autoClose) {
						finish();
					} else {
						startActivity(intent);
					}

				} else {
					if (!autoClose) {
						startActivity(intent);
					}
					finish();
				}
			}
		} catch (final Exception ex) {
			Log.e(TAG, "Error adding download: " + ex.getLocalizedMessage());
			// Taking the URL out of downloaded again lets a later attempt for the same URL go
			// through.
			downloaded.remove(url);
		}
	}

	private boolean calcInstant(final String e) {
		// A fixed substring match on the URL; a match turns off the download dialog.
		return (e.contains("filesonic"));
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		outState.putString(LAST_VIEWED, getWebView().getUrl());
	}

	protected MyWebView getWebView() {
		return (MyWebView) findViewById(com.dorderel.thedownloader.R.id.webview);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the database that config() opened; the activity relies on config() having run
		// from onCreate.
		scriptdb.close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		this.resultCode = resultCode;
		resultData = data;
		resultWait.release();
	}
	/**
	 * Bridge for injected scripts. Submit and Finished build and show a list of page choices, and
	 * the startActivity methods turn JSON into intents once the key matches.
	 */
	final class IntentHelper {
		ArrayList<String> elemNames = new ArrayList<String>();
		ArrayList<String> elemValues = new ArrayList<String>();

		private String[] toStringArray(ArrayList<String> arrayList) {
			String[] array = new String[arrayList.size()];
			for (int i = 0; i<arrayList.size(); i++) {
				array[i] = arrayList.get(i);
			}
			return array;
		}

		@JavascriptInterface
		public void Log(String cadena) {
			android.util.Log.i(TAG, cadena);
		}

		@JavascriptInterface
		public void Submit(String elem) {
			try {
				String[] parts = elem.split("---");
				elemValues.add(parts[0]);
				elemNames.add(parts[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@JavascriptInterface
		public void Finished(String title) {
			// Labels show in the order submitted; choosing row n loads elemValues at index n. The
			// lists are never cleared, so later calls show earlier entries too.
			new AlertDialog.Builder(Multipurpose.this)
			.setTitle(title)
			.setItems(toStringArray(elemNames), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					getWebView().loadUrl(elemValues.get(which));
				}
			})
			.create().show();
		}

		/**
		 * Uses reflection to return the value of a public static field on Intent with this name,
		 * such as "ACTION_VIEW"; any name that isn't such a field is returned unchanged and used
		 * as a literal string.
		 */
		private String getConstant(String key) {
			try {
				Field f = Intent.class.getField(key);
				return (String) f.get(null);
			} catch (Exception nofield) {
			}
			return key;
		}

		/**
		 * Maps "action", "category" (an array), "type", "data" and "class" onto the intent. Every
		 * other key becomes an extra: Integer values as int, Double values as float, anything else
		 * as a string. Malformed JSON is logged and gives null. The class name is resolved against
		 * this app's package.
		 */
		private Intent parse(String jsonraw) {
			Intent intent = new Intent();
			Log.d(TAG, String.format("parse(jsonraw=%s)", jsonraw));

			try {
				JSONObject json = new JSONObject(jsonraw);
				Iterator<?> iter = json.keys();

				while (iter.hasNext()) {
					String key = (String) iter.next();
					if ("action".equals(key)) {
						intent.setAction(getConstant(json.optString(key)));
						continue;
					}
					if ("category".equals(key)) {
						JSONArray categ = json.optJSONArray(key);
						for (int i = 0; i < categ.length(); i++) {
							intent.addCategory(getConstant(categ.optString(i)));
						}
						continue;
					}
					if ("type".equals(key)) {
						intent.setType(json.optString(key));
						continue;
					}
					if ("data".equals(key)) {
						intent.setData(Uri.parse(json.optString(key)));
						continue;
					}
					if ("class".equals(key)) {
						intent.setClassName(Multipurpose.this, json.optString(key));
						continue;
					}
					Object obj = json.get(key);
					if (obj instanceof Integer) {
						intent.putExtra(getConstant(key), json.optInt(key));
						continue;
					}
					if (obj instanceof Double) {
						intent.putExtra(getConstant(key), (float) json.optDouble(key));
						continue;
					}
					intent.putExtra(getConstant(key), json.optString(key));
				}
				return intent;
			} catch (Exception e) {
				Log.e(TAG, "Problem while parsing JSON into Intent", e);
			}
			return null;
		}

		@JavascriptInterface
		public void startActivity(String trykey, String json) {
			// Calls must pass the key that prepareScript wrote into the script.
			if (magickey != Long.parseLong(trykey)) {
				Log.e(TAG, "Magic key from caller doesn't match, so we might have a malicious caller.");
				return;
			}
			Intent i = parse(json);
			if (i == null)
				return;
			try {
				Multipurpose.this.startActivity(i);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "Couldn't find activity to handle the requested intent", e);
			}
		}

		/**
		 * Blocks the JavaScript bridge thread until onActivityResult releases the semaphore. It
		 * then returns JSON with "resultCode", plus "extras" and the first row of the returned
		 * data URI as "data" when the result is RESULT_OK.
		 */
		@JavascriptInterface
		public String startActivityForResult(String trykey, String json) {
			if (magickey != Long.parseLong(trykey)) {
				Log.e(TAG, "Magic key from caller doesn't match, so we might have a malicous caller.");
				return null;
			}
			Intent i = parse(json);
			if (i == null)
				return null;
			// Preset so that when no activity matches, no wait happens and the script gets
			// RESULT_CANCELED.
			resultCode = RESULT_CANCELED;
			// Only one call at a time can start an activity and wait on the single-permit handoff,
			// so concurrent script calls can't take each other's result.
			synchronized (this) {
				try {
					Multipurpose.this.startActivityForResult(i, 1);
					resultWait.acquire();
				} catch (ActivityNotFoundException e) {
					Log.e(TAG, "Couldn't find activity to handle the requested intent", e);
				} catch (Exception e) {
					Log.e(TAG, "Problem while waiting for activity result", e);
				}
			}

			JSONObject result = new JSONObject();
			try {
				result.put("resultCode", resultCode);
			} catch (JSONException e) {
				Log.e(TAG, "Problem while storing result code", e);
			}

			if (resultCode == RESULT_OK && resultData != null) {
				if (resultData.getExtras() != null) {
					try {
						JSONObject extras = new JSONObject();
						for (String key : resultData.getExtras().keySet()) {
							extras.put(key, resultData.getExtras().get(key));
						}
						result.put("extras", extras);
					} catch (JSONException e) {
						Log.e(TAG, "Problem while parsing extras", e);
					}
				}
				if (resultData.getData() != null) {
					try {
						// Each column of the first row becomes a string field named after the
						// column; a failed query or empty cursor is logged and leaves "data" out.
						Cursor cur = managedQuery(resultData.getData(), null, null, null, null);
						cur.moveToFirst();
						JSONObject data = new JSONObject();

						for (int i1 = 0; i1 < cur.getColumnCount(); i1++) {
							data.put(cur.getColumnName(i1), cur.getString(i1));
						}
						result.put("data", data);
					} catch (Exception e) {
						Log.e(TAG, "Problem while parsing data result", e);
					}
				}
			}

			Log.d(TAG, String.format("startActivityForResult() result=%s", result));
			return result.toString();
		}
	}
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Sets the window to a 32-bit RGBA pixel format.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}


	protected void jd() {
		// Passes the URL the WebView first requested for the current page, before any redirects,
		// to JDownloader.jd.
		JDownloader.jd(this, getWebView().getOriginalUrl());
	}

}
