/*
 * Fetches web content and downloads files over HTTP, using Apache HttpClient and
 * HttpURLConnection. Text helpers return a response body as a String. Two long-running loops
 * stream binary data to disk for a Descarga record, using its URL, user agent, referer, form
 * params and cookies copied from the system CookieManager, and save progress back to the record at
 * timed intervals. A shared cancelled flag is reset at the start of each operation, set by
 * cancel() or by the record's own cancel or stop state, and polled by every read loop. The alive
 * timestamp is refreshed while work goes on so a caller can read it through getAlive.
 */
package com.dorderel.thedownloader.objects;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.actionbarsherlock.R;
import com.dorderel.thedownloader.services.FasterDownloadsService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Instance fields such as inputStream, content, readBytes and cancelled are shared by all instance
 * methods. One instance should run one operation at a time, because a second concurrent call would
 * overwrite the first call's stream, buffer and flag.
 */
public class Downloader {
	private static final int HTTP_STATUS_OK = 200;
	public static final String sUserAgentAndroid = "Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
	public static final String sUserAgentiPhone = "Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1A543 Safari/419.3";
	public static final String sUserAgentDesktop = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:6.0a2) Gecko/20110613 Firefox/6.0a2";
	private static String TAG = "Downloader";
	private ProgressDialog pd;
	private InputStream inputStream;
	public Activity activity;
	private ByteArrayOutputStream content;
	/**
	 * Buffer length used by every read loop and every BufferedInput/OutputStream in this class.
	 */
	public final static int size = 8192;
	private byte[] sBuffer = new byte[size];
	private int readBytes = 0;
	/**
	 * failed is cleared at the start of descargaNormal and set by it when a read throws.
	 * hasNewDialog starts true and is cleared by getNewDialog, destroyNewDialog, sp and sendPost.
	 * cancelled is reset at the start of each operation and checked by each loop.
	 */
	private boolean failed = false, hasNewDialog = true, cancelled = false;
	/**
	 * Wall-clock millis of the last sign of activity, set at construction and by setAlive, and
	 * zeroed when downloadBinaryNotification ends.
	 */
	private long alive;
	/**
	 * Copies inputStream into content in size-byte pieces. Callers must assign both fields first.
	 * It is invoked with run() directly, so it blocks the calling thread and starts no new one.
	 * The read happens before the cancelled test, so one more buffer can be written after
	 * cancel().
	 */
	private final Runnable descargaNormal = new Runnable() {
		public void run() {
			failed = false;
			try {
				while ((readBytes = inputStream.read(sBuffer)) != -1 && !cancelled) {
					// Only readBytes bytes are valid; the tail of sBuffer may hold data from an
					// earlier read.
					content.write(sBuffer, 0, readBytes);
				}
			} catch (IOException e) {
				// Error Connecting to Server
				failed = true;
			}
		}
	};

	/**
	 * Drops all references held by the instance. After this, any method that uses sBuffer, content
	 * or inputStream would hit null, so call it only when the instance is finished.
	 */
	public void clean() {
		sBuffer = null;
		pd = null;
		inputStream = null;
		content = null;
		activity = null;
	}
	
	public Downloader() {
		alive = System.currentTimeMillis();
	}
	
	/**
	 * The body is empty, so every dlog call is a no-op, though its message strings are still
	 * built.
	 */
	private void dlog(Descarga d, String message) {
	}
	
	/**
	 * Returns the dialog stored by getUrlContent and clears hasNewDialog, so a caller polling
	 * isHasNewDialog sees a given dialog only once.
	 */
	public ProgressDialog getNewDialog() {
		setHasNewDialog(false);
		return pd;
	}

	public String getRedirection(String url) {
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			HttpContext context = new BasicHttpContext();
			HttpResponse response = client.execute(httpget, context);
			// A non-200 final response is thrown as IOException, so it lands in the catch and the
			// input url is returned unchanged.
			if (response.getStatusLine().getStatusCode() != HTTP_STATUS_OK) {
				throw new IOException(response.getStatusLine().toString());
			}
			HttpUriRequest currentReq = (HttpUriRequest) context
					.getAttribute(ExecutionContext.HTTP_REQUEST);
			HttpHost currentHost = (HttpHost) context
					.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
			url = currentHost.toURI() + currentReq.getURI();
		} catch (Exception ex) {
			Log.e(TAG, "Error getRedirection: " + ex.getLocalizedMessage());
		}
		return url;
	}
	
	/**
	 * Performs a GET with the desktop user agent and reads the body through descargaNormal on this
	 * thread. It returns "" for a non-200 status, an IOException, a read failure or a cancel. The
	 * given dialog is only stored for getNewDialog and is not updated here.
	 */
	public String getUrlContent(String url, ProgressDialog prog, final Context context, final boolean silent) {
		pd = prog;
		// Cleared so that a cancel() from an earlier operation does not stop this read at once.
		this.cancelled = false;
		if (sUserAgentDesktop == null) {
			return "";
		}
		try {
			HttpClient client = new DefaultHttpClient();
			final HttpGet httpget = new HttpGet(url);
			httpget.setHeader("User-Agent", sUserAgentDesktop);
			try {
				HttpResponse response = client.execute(httpget);
				final StatusLine status = response.getStatusLine();
				if (status.getStatusCode() != HTTP_STATUS_OK) {
					return "";
				}
				HttpEntity entity = response.getEntity();
				inputStream = entity.getContent();
				content = new ByteArrayOutputStream();
				readBytes = 0;
				descargaNormal.run();
				if (!failed && !cancelled) {
					// Bytes are decoded with the platform default charset, since no charset from
					// the response is applied.
					return new String(content.toByteArray());
				} else {
					return "";
				}
			} catch (IOException e) {
				Log.e(TAG, "Error getUrlContent: " + e.getLocalizedMessage());
				return "";
			}
		} catch (Exception e) {
			Log.e(TAG, "Error creating client");
			return "";
		}
	}
	/**
	 * A timeout of 0 means HttpURLConnection waits for the connection without limit.
	 */
	public String download(String uri) {
		return download(uri, 0);
	}

	/**
	 * Only the connect timeout is set, so reading the body can block for as long as the server
	 * holds the stream. A non-200 response, an exception or a cancel during convertStreamToString
	 * all yield "".
	 */
	public String download(String uri, int timeout) {
		String resultado = "";
		cancelled = false;
		try {
			URL url = new URL(uri);
			URLConnection conexion = url.openConnection();
			// The cast assumes an http or https URL; any other scheme throws ClassCastException,
			// which the catch below logs.
			HttpURLConnection httpConnection = (HttpURLConnection) conexion;
			httpConnection.setConnectTimeout(timeout);
			int responseCode = httpConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream in = httpConnection.getInputStream();
				resultado = convertStreamToString(in);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error download: " + ex.getMessage());
		}
		if (cancelled) {
			resultado = "";
		}
		return resultado;
	}
	
	/**
	 * Turns on cookie acceptance in the system CookieManager when act is non-null, then streams
	 * fileUrl into the file at destino. Errors are swallowed, so callers get no signal of failure.
	 * On cancel the loop exits and the partial file is closed and left in place.
	 */
	public void downloadBinarySilent(Activity act, String fileUrl, String destino) {
		if (act != null) {
			CookieSyncManager.createInstance(act);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
		}
		this.cancelled = false;
		try {
			URL url = new URL(fileUrl);
			URLConnection ucon = url.openConnection();
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is, size);

			FileOutputStream fos = new FileOutputStream(destino);
			BufferedOutputStream bout = new BufferedOutputStream(fos, size);
			this.readBytes = 0;
			byte data[] = new byte[size];
			int count = 0;

			// count starts at 0 so the loop runs at least once. A read returning -1 ends the loop,
			// and the inner check keeps -1 from being passed to write.
			while (count >= 0 && !this.cancelled) {
				count = bis.read(data, 0, size);

				if (count != -1) {
					bout.write(data, 0, count);
				}
			}
			bout.close();
			fos.close();
			bis.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Issues a GET only to read the Content-Disposition header. It returns "" for a non-200
	 * status, a missing header, a parse error or an IOException, so "" means no name was found.
	 */
	public String getFileName(Uri url) {
		HttpClient client = new DefaultHttpClient();
		final HttpGet httpget = new HttpGet(url.toString());
		httpget.setHeader("User-Agent", sUserAgentDesktop);
		try {
			HttpResponse response = client.execute(httpget);
			final StatusLine status = response.getStatusLine();
			if (status.getStatusCode() != HTTP_STATUS_OK) {
				return "";
			}
			Header h = response.getFirstHeader("Content-Disposition");
			if (h != null) {
				try {
//					POSIBLES ENTRADAS
//					Content-Disposition: Attachment; filename=\"Re: Fwd: Fwd: Re: Music-1,2,4.mp3\"
//					attachment;filename=\"Re: Fwd: Fwd: Re: Music-1,2,4.mp3\"
					Log.i(TAG, "D: " + h.getValue());
					// Takes the text after the last "filename=", then the part after its last "/",
					// then strips quotes and turns '+' into spaces. For example, attachment;
					// filename="dir/My+Song.mp3" becomes My+Song.mp3" after both splits, and My
					// Song.mp3 after the replacements.
					String[] tmp = h.getValue().split("filename=");
					tmp = tmp[tmp.length - 1].split("/");
					return tmp[tmp.length - 1].replace("\"", "").replace("'", "").replace("+", " ");
				} catch (Exception e) {
					e.printStackTrace();
					return "";
				}
			}
		} catch (IOException e) {
			return "";
		}
		return "";
	}
	
	/**
	 * Uses the same header parsing as the instance method on a response the caller already holds.
	 * It falls back to the URI's last path segment for a non-200 status, a missing header or any
	 * exception, so it returns a name whenever the URI has a path.
	 */
	public static String getFileName(HttpResponse response, final Uri url) {
		try {
			final StatusLine status = response.getStatusLine();
			if (status.getStatusCode() != HTTP_STATUS_OK) {
				return url.getLastPathSegment();
			}
			Header h = response.getFirstHeader("Content-Disposition");
			if (h != null) {
				try {
					String[] tmp = h.getValue().split("filename=");
					tmp = tmp[tmp.length - 1].split("/");
					return tmp[tmp.length - 1].replace("\"", "").replace("'", "").replace("+", " ");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return url.getLastPathSegment();
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
			return url.getLastPathSegment();
		}
	}
	
	/**
	 * Requests the byte range from offset to offset+limit. It uses POST with the record's form
	 * params when it has any, and GET otherwise, and sends the record's user agent and optional
	 * referer. A 416 status marks the record with setErrorResume(true) but the response is still
	 * returned. It returns null on any exception.
	 */
	public static HttpResponse getChunkResponse(Descarga d, Context mContext,
			final long offset, final long limit) {
		try {
			CookieSyncManager.createInstance(mContext);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			String url = d.getUrlBuena();
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = null;
			if (d.hasParams()) {
				HttpPost request = new HttpPost(url);
				// The Range end is inclusive in HTTP, so offset 1000 and limit 500 send
				// "bytes=1000-1500", which is 501 bytes.
				request.setHeader("Range", "bytes=" + offset + "-"
						+ (offset + limit));
				request.setHeader("User-Agent", d.getUserAgent());
				if (d.getReferer() != null) {
					request.setHeader("Referer", d.getReferer());
				}
				if (d.hasParams()) {
					List<NameValuePair> params = d.getParamsList();
					final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							params.size());
					for (NameValuePair p : params) {
						nameValuePairs.add(new BasicNameValuePair(p.getName(),
								p.getValue()));
					}
					request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				}
				response = client.execute(request);
			} else {
				HttpGet request = new HttpGet(url);
				request.setHeader("Range", "bytes=" + offset + "-"
						+ (offset + limit));
				request.setHeader("User-Agent", d.getUserAgent());
				if (d.getReferer() != null) {
					request.setHeader("Referer", d.getReferer());
				}
				response = client.execute(request);
			}
			// Only 416 is acted on; downloadBinaryChunked checks isErrorResume right after opening
			// the stream to abandon the chunked download.
			switch (response.getStatusLine().getStatusCode()) {
			case 416:
				d.setErrorResume(true);
				break;
			default:
				break;
			}
			return response;
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Plain GET with default headers and no cookies. It returns null when execution throws, so
	 * callers must handle a null response.
	 */
	public static HttpResponse getResponse(String url) {
		HttpResponse response = null;
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			response = client.execute(request);
		} catch (Exception e) {
			Log.e(TAG, "Error getResponse: " + e.getLocalizedMessage());
			e.printStackTrace();
			Log.i(TAG, "/getResponse: null");
		}
		return response;
	}
	
	/**
	 * The client argument is not used; the call delegates to the cookie-aware overload, and the
	 * int is widened to long.
	 */
	public static HttpResponse getResponse(AndroidHttpClient client, Descarga d, Context applicationContext, int downloaded) {
		return getResponse(d, applicationContext, downloaded);
	}
	
	/**
	 * Builds a request that resumes at byte downloaded, carrying the cookies the system
	 * CookieManager holds for the record's URL. It returns null on any exception and does not
	 * check the status code.
	 */
	public static HttpResponse getResponse(Descarga d, Context mContext, long downloaded) {
		HttpResponse response = null;
		try {
			CookieSyncManager.createInstance(mContext);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			String url = d.getUrlBuena();
			// java.net.URI rejects raw square brackets in a path, and HttpGet/HttpPost build a URI
			// from the string, so "a[1].zip" is sent as "a%5B1%5D.zip".
			url = url.replace("[", "%5B").replace("]", "%5D");
			
			DefaultHttpClient client =  new DefaultHttpClient();
			CookieStore copia = new BasicCookieStore();
			// Transfer cookies from the system to the HttpClient
			try {
				// Looks up cookies with the unescaped URL. If there are none, getCookie returns
				// null and split throws; the catch logs this and the request goes out with an
				// empty store.
				String string_cookie = CookieManager.getInstance().getCookie(d.getUrlBuena());
				String[] keyValueSets = string_cookie.split(";");
				String domain = Uri.parse(url).getHost();
				for (String cookie : keyValueSets) {
					// A limit of 2 splits only at the first '=', so "t=a=b" gives key "t" and
					// value "a=b", and a bare "t" gives value "".
					String[] keyValue = cookie.split("=", 2);
					String key = keyValue[0];
					String value = "";
					if (keyValue.length > 1) {
						value = keyValue[1];
					}
					BasicClientCookie ck = new BasicClientCookie(key, value);
					// Every copied cookie is scoped to the request host and path "/", since the
					// system cookie string carries no domain or path.
					ck.setDomain(domain);
					ck.setPath("/");
					copia.addCookie(ck);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error: " + e.getLocalizedMessage());
				e.printStackTrace();
			}
			client.setCookieStore(copia);
			if (d.hasParams()) {
				HttpPost request = new HttpPost(url);
				// The POST branch always sends a Range, even "bytes=0-" for a fresh start. The GET
				// branch below adds one only when downloaded is greater than 0.
				request.setHeader("Range", "bytes=" + downloaded + "-");
				request.setHeader("User-Agent", d.getUserAgent());
				if (d.getReferer() != null) {
					request.setHeader("Referer", d.getReferer());
				}
				if (d.hasParams()) {
					List<NameValuePair> params = d.getParamsList();
					final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							params.size());
					for (NameValuePair p : params) {
						nameValuePairs.add(new BasicNameValuePair(p.getName(),
								p.getValue()));
					}
					request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				}
				Log.i(TAG, "Method: " + request.getMethod());
				response = client.execute(request);
			} else {
				HttpGet request = new HttpGet(url);
				if (downloaded > 0) {
					request.setHeader("Range", "bytes=" + downloaded + "-");
				}
				request.setHeader("User-Agent", d.getUserAgent());
				if (d.getReferer() != null) {
					request.setHeader("Referer", d.getReferer());
				}
				Log.i(TAG, "Method: " + request.getMethod());
				response = client.execute(request);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error getResponse: " + e.getLocalizedMessage());
			e.printStackTrace();
			Log.i(TAG, "/getResponse: null");
			response = null;
		}
		return response;
	}

	/**
	 * Opens a resumed stream through getResponse. If the response is null, the
	 * NullPointerException is caught and null is returned, so callers must null-check.
	 */
	public static InputStream getInputStream(Descarga d, Context mContext, long downloaded) {
		try {
			HttpResponse response = getResponse(d, mContext, downloaded);
			return response.getEntity().getContent();
		} catch (Exception e) {
			Log.e(TAG, "Error getInputStream: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same as getInputStream but for a bounded range, returning null when getChunkResponse failed
	 * or the response has no entity.
	 */
	public static InputStream getChunkedInputStream(Descarga d, Context mContext, long offset, long limit) {
		try {
			HttpResponse response = getChunkResponse(d, mContext, offset, limit);
			return response.getEntity().getContent();
		} catch (Exception e) {
			Log.e(TAG, "Error getInputStream: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns the entity's Content-Length, which is negative when the server did not state it, and
	 * -1 when the response or entity is null.
	 */
	public static long getFileSize(HttpResponse response) {
		try {
			HttpEntity entity = response.getEntity();
			return entity.getContentLength();
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		return -1;
	}

	public static long getFileSize(String url) {
		HttpResponse response = getResponse(url);
		return getFileSize(response);
	}

	/**
	 * Reads line by line with a buffer of size chars and adds "\n" after every line, including the
	 * last. CRLF endings therefore become LF and a final newline is always present. A cancel stops
	 * reading early and the stream is closed in finally either way.
	 */
	private String convertStreamToString(InputStream is) {
		/*
		 * To convert the InputStream to String we use the
		 * BufferedReader.readLine() method. We iterate until the BufferedReader
		 * return null which means there's no more data to read. Each line will
		 * appended to a StringBuilder and returned as String.
		 */
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), size);
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null && !cancelled) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	public void setHasNewDialog(boolean hasNewDialog) {
		this.hasNewDialog = hasNewDialog;
	}
	
	public boolean isHasNewDialog() {
		return hasNewDialog;
	}
	/**
	 * Dismisses and forgets the dialog if there is one, and clears the flag even when no dialog
	 * was held.
	 */
	public void destroyNewDialog() {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		hasNewDialog = false;
	}

	/**
	 * Only sets the flag; each running loop notices it at its next check, after its current read
	 * returns.
	 */
	public void cancel() {
		cancelled = true;
	}
	
	/**
	 * POSTs url-encoded params with the desktop user agent. Unlike sendPost, it returns "Status:
	 * <code>" for a non-200 response and "Error: <message>" on an exception. It returns the body
	 * even after a failed or cancelled read, decoded with the default charset.
	 */
	public String sp(String url, List<NameValuePair> parametros, Context context) {
		cancelled = false;
		hasNewDialog = false;
		if (sUserAgentDesktop == null) {
			return "";
		}
		HttpClient client = new DefaultHttpClient();
		final HttpPost httppost = new HttpPost(url);
		try {
			httppost.setEntity(new UrlEncodedFormEntity(parametros));
			httppost.setHeader("User-Agent", sUserAgentDesktop);
			HttpResponse response = client.execute(httppost);
			final StatusLine status = response.getStatusLine();
			if (status.getStatusCode() != HTTP_STATUS_OK) {
				return "Status: " + status.getStatusCode();
			}
			HttpEntity entity = response.getEntity();
			inputStream = entity.getContent();
			content = new ByteArrayOutputStream();
			readBytes = 0;
			descargaNormal.run();
			return content.toString();
		} catch (Exception e) {
			Log.e(TAG, "Error SP: " + e.getLocalizedMessage() + " :: " + url + " :: " + parametros);
			return "Error: " + e.getLocalizedMessage();
		}
	}

	/**
	 * Same POST as sp, but it returns "" on a non-200 status, an exception, a failed read or a
	 * cancel. It logs elapsed milliseconds for execute ("I"), entity setup ("T") and body read
	 * ("TF").
	 */
	public String sendPost(String url, List<NameValuePair> parametros, Activity act) {
		cancelled = false;
		hasNewDialog = false;
		if (sUserAgentDesktop == null) {
			return "";
		}

		// Timer for the three log lines; it is reset after each log so every figure is the time of
		// one step only.
		long tiempo = System.currentTimeMillis();
		HttpClient client = new DefaultHttpClient();
		final HttpPost httppost = new HttpPost(url);
		try {
			httppost.setEntity(new UrlEncodedFormEntity(parametros));
			httppost.setHeader("User-Agent", sUserAgentDesktop);
			HttpResponse response = client.execute(httppost);
			Log.i(TAG, "I:" + (System.currentTimeMillis() - tiempo));
			tiempo = System.currentTimeMillis();

			final StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();
			if (statusCode != HTTP_STATUS_OK) {
				Log.e(TAG, "Status: " + status.getStatusCode());
				return "";
			}

			HttpEntity entity = response.getEntity();
			inputStream = entity.getContent();
			content = new ByteArrayOutputStream();
			Log.i(TAG, "T:" + (System.currentTimeMillis() - tiempo));
			tiempo = System.currentTimeMillis();
			readBytes = 0;
			descargaNormal.run();
			Log.i(TAG, "TF:" + (System.currentTimeMillis() - tiempo));
			if (!failed && !cancelled) {
				return new String(content.toByteArray());
			} else {
				Log.e(TAG, "F:[" + failed + "]C:[" + cancelled + "]");
				return "";
			}
		} catch (Exception e) {
			Log.e(TAG, "Error sendPost: " + e.getLocalizedMessage());
			return "";
		}
	}

	/**
	 * This method creates the connection
	 */
	public static HttpURLConnection createConnection(String stringURL) {

		// Only opens and configures the connection; no network I/O happens until the caller uses
		// it. setDoOutput(true) lets the caller write a request body. A malformed URL returns
		// null.
		Log.i(TAG, "Creating Connection to " + stringURL);

		URL url;
		HttpURLConnection conn = null;
		try {
			url = new URL(stringURL);

			// create the actual connection
			conn = (HttpURLConnection) url.openConnection();

			// use both output and input stream
			conn.setDoOutput(true);
			conn.setDoInput(true);

			return conn;
		} catch (Exception exc) {
			Log.e(TAG, "Error creating Connection: " + exc.getLocalizedMessage());
			return conn;
		}

	}
	
	/**
	 * Downloads the byte range held by thread record h into a RandomAccessFile that other threads
	 * share. It opens a ranged stream, writes each read at h's current start position and retries
	 * on errors. It saves progress to d every 5 s, and finally turns h off and lets d.checkHilos
	 * react. It returns how far h got, or 0 when the server rejected the range.
	 */
	public long downloadBinaryChunked(Context mContext, Descarga d, Descarga.Hilo h, RandomAccessFile file, long offset, long limit, long fileDownloaded, String TAG, boolean create) {
		h.setState(1001);
		// The creating thread sizes the file to the full download so other threads can seek past
		// the end of data written so far, then sets and saves state 1003.
		if (create) {
			try {
				file.setLength(d.getSize());
			} catch (Exception e) {
				Log.e(TAG, "Error: " + e.getLocalizedMessage());
				e.printStackTrace();
			}
			d.setEstado(1003);
			d.save(mContext);
		} else {
			// Wait while the download is blocked
			while (d.getEstado() == 5) {
				// Polls every 2 s, reloading the record from storage each time, until its state is
				// no longer 5; DescargaContainer.updated(true) is called on each round.
				try {
					DescargaContainer.updated(true);
					try {Thread.sleep(2000);} catch (Exception e) {}
					d.reload(mContext);
				} catch (Exception e) {
					Log.e(TAG, "Error waiting while blocked: " + e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
			d.notify(mContext, true);
		}
		// downloadStartPosition is the file offset of the next write and moves forward with each
		// write. downloadCurrentPosition counts toward downloadTargetPosition, which ends the
		// loop.
		long downloadStartPosition = h.getStart();
		long downloadEndPosition = h.getFinish();
		long downloadCurrentPosition = h.getDownloaded();
		long downloadTargetPosition = h.getTarget();
		
		final int bufferSize = size;
		int readedBytes = 0;
		byte[] buffer = new byte[bufferSize];
		cancelled = false;
		long timeUI = 0, timeDB = 0;
		
		long ultimoReadBytes = 0;
		int errorCount = 0;
		final int maxErrorCount = 5;

		// An empty stored user agent is replaced by the desktop one and saved, so every later
		// request for this record sends it.
		if (d.getUserAgent().equals("")) {
			d.setUserAgent(sUserAgentDesktop);
			d.save(mContext);
		}
		
		try {
			// A bare file name is placed in the configured folder, e.g. "a.zip" becomes
			// "<folder>/a.zip". A destination ending in "/" gets " tmp_" plus the current millis
			// appended as a file name.
			if (!d.getDestino().contains("/")) {
				d.setDestino(getDownloadPath(mContext) + d.getDestino());
				dlog(d, "Destino: " + d.getDestino());
			}
			final String descargaPath = d.getDestino();
			if (descargaPath.endsWith("/")) {
				dlog(d, "Carpeta? [" + descargaPath + "]");
				d.setDestino(descargaPath + " tmp_" + System.currentTimeMillis());
				dlog(d, "Ahora: " + d.getDestino());
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error: " + ex.getLocalizedMessage());
			h.die();
			d.checkHilos(mContext);
			d.setEstado(3);
			d.notify(mContext, true);
			return downloadCurrentPosition;
		}

		try {
			h.setState(1002);
			d.setProgreso(mContext.getString(R.string.connecting));
			d.save(mContext);
			InputStream source = getChunkedInputStream(d, mContext, downloadStartPosition, downloadEndPosition);
			// A 416 from getChunkResponse means the range was refused. The record is set to one
			// chunk with state 1004 and an error note, the file is deleted, this thread dies and
			// the method returns 0.
			if (d.isErrorResume()) {
				Log.e(TAG, "ErrorResume: " + d.isErrorResume());
				d.setChunks(1);
				d.setEstado(1004);
				d.setExtraData(mContext.getString(R.string.error_downloading_thread));
				d.save(mContext);
				try {
					d.getFile().delete();
				} catch (Exception e) {}
				h.die();
				d.checkHilos(mContext);
				d.setEstado(3);
				return 0;
			}
			readBytes = 0;
			d.setProgreso(mContext.getString(R.string.starting_download));
			d.save(mContext);
			dlog(d, "Comenzando descarga de " + d.getFile());
			h.setState(1003);
			// Each pass of this loop reads one buffer, through the inner retry loop, then handles
			// timed UI and save updates and cancel checks.
			while (downloadCurrentPosition < downloadTargetPosition && !cancelled) {
				int reintentosPorDescarga = 0;
				int reintentosMaximos = 10;
				boolean conexion = false;
				while (reintentosPorDescarga <= reintentosMaximos && !conexion) {
					long faltaHilo = downloadTargetPosition - downloadCurrentPosition;
					// The read never goes past the target, e.g. a target of 20000 and current of
					// 15000 leave 5000, which is less than 8192, so at most 5000 bytes are read.
					int restante = faltaHilo < buffer.length ? (int) faltaHilo : buffer.length;
					try {
						readedBytes = source.read(buffer, 0, restante);
						if (readedBytes > -1) {
							conexion = true;
						} else {
							conexion = false;
						}
						if (conexion) {
							long escritos;
							// seek and write are done under the file's lock, because other threads
							// share this RandomAccessFile; otherwise a different thread's seek
							// could move the pointer between them.
							synchronized (file) {
								file.seek(downloadStartPosition);
								file.write(buffer, 0, readedBytes);
								downloadStartPosition += readedBytes;
								downloadCurrentPosition += readedBytes;
								escritos = readedBytes;
							}
							h.addDownloaded(escritos);
						}
					} catch (Exception ex) {
						Log.e(TAG, "Error descargando: " + ex.getLocalizedMessage());
						if (source == null) {
							source = getChunkedInputStream(d, mContext, downloadStartPosition, downloadEndPosition);
						}
						reintentosPorDescarga++;
					}
					// End of stream or an exception leads to a 2 s pause and a new range request
					// from downloadStartPosition, so the retry resumes where the last write
					// stopped.
					if (!conexion) {
						reintentosPorDescarga++;
						try {
							Thread.sleep(2000);
							source = getChunkedInputStream(d, mContext, downloadStartPosition, downloadEndPosition);
						} catch (Exception ex) {
							Log.e(TAG, "Error downloadBinaryNotification: " + ex.getLocalizedMessage());
						}
					}
					// Setting the counter to 50, above the limit of 10, is how the retry loop
					// exits once the target is reached or the stream ended.
					if (downloadCurrentPosition >= downloadTargetPosition || readedBytes == -1) {
						Log.i(TAG, "Completado!");
						conexion = false;
						reintentosPorDescarga = 50;
					}
				}
				
				// timeUI and timeDB start at 0, so the first pass always updates speed and saves;
				// after that, speed updates every 800 ms and saves every 5000 ms.
				if (System.currentTimeMillis() - timeUI >= 800) {
					dlog(d,  "UI: " + d);
					h.procesa(System.currentTimeMillis() - timeUI, ultimoReadBytes);
					ultimoReadBytes = h.getDownloaded();
					timeUI = System.currentTimeMillis();
				}
				if (System.currentTimeMillis() - timeDB >= 5000) {
					dlog(d, "DB: " + d);
					d.save(mContext);
					timeDB = System.currentTimeMillis();
					d.notify(mContext, false);
					setAlive();
					dlog(d, "DBC");
				}
				try {
					// The record's cancel and stop states also end the loop. errorCount is never
					// reset, so five failed checks in total, not in a row, trigger cancel().
					cancelled = cancelled || d.isCancelled() || d.isStopped();
				} catch (Exception ex) {
					Log.e(TAG, "Error consultando descarga: " + ex.getLocalizedMessage());
					errorCount++;
					if (errorCount >= maxErrorCount) {
						cancel();
					}
				}
				if (cancelled) {
					h.setState(1004);
					h.die();
				}
				dlog(d, "LoopEnd[" + d.getId() + "," + readedBytes + "]");
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error Download Binary Notification: " + ex.getLocalizedMessage());
			d.setEstado(3);
			d.setProgreso(d.getId() + ": " + mContext.getString(R.string.error_downloading) + " " + ex.getLocalizedMessage() + " (" + ex.getCause() + ")");
			d.save(mContext);
			ex.printStackTrace();
		}
		dlog(d, "/DBC");
		h.setState(1004);
		d.save(mContext);
		// falta uses the record's totals over all threads, so only the thread that sees nothing
		// left clears the thread list and marks the download complete.
		long falta =  d.getSize() - d.getDownloaded();
		dlog(d, "Descarga: " + d.getUrlBuena() + " - Completada: " + d.getEstado() + " != 1004"
				+ " - Downloaded: " + downloadCurrentPosition + "/" + downloadEndPosition + " | Falta: " + falta + " de " + d.getSize());
		if (falta == 0) {
			d.getHilos().clear();
			d.setComplete(1);
			d.save(mContext);
		}
		// These steps run on every path past setup, including errors and cancels, so h is always
		// turned off and checkHilos is told.
		h.setOff();
		dlog(d, "Removed: " + h);
		dlog(d, "Threads: " + d.getHilosOn());
		d.checkHilos(mContext);
		return downloadCurrentPosition;
	}
		
	/**
	 * Downloads the record as one stream, resuming from the current size of the local file through
	 * FileWrapper. It saves progress and informs the service every 500 ms. At the end it sets the
	 * final state, or deletes the file and record if they were cancelled. Any uncaught error is
	 * logged and the method still ends with alive set to 0.
	 */
	public void downloadBinaryNotification(Context mContext, Descarga d, FasterDownloadsService service) {
		try {
			Log.d(TAG, "DownloadBinaryNotification: " + d.getUrl());
			setAlive();
			
			final int bufferSize = size;
			int count = 0;
			byte data[] = new byte[bufferSize];
			cancelled = false;
			long downloadedSize = 0, timeUI = 0;
			Stack<TimeSpeed> velocidades = new Stack<TimeSpeed>();

			d.notify(mContext, true);
			
			setAlive();

			if (d.getUserAgent().equals("")) {
				d.setUserAgent(sUserAgentDesktop);
				d.save(mContext);
			}
			
			try {
				if (d.getDestino().contains("/")) {
					Log.i(TAG, "Destino: " + d.getDestino());
				} else {
					d.setDestino(getDownloadPath(mContext) + d.getDestino());
					Log.i(TAG, "Destino: " + d.getDestino());
				}
				final String descargaPath = d.getDestino();
				if (descargaPath.endsWith("/")) {
					Log.i(TAG, "Carpeta? [" + descargaPath + "]");
					d.setDestino(descargaPath + " tmp_" + System.currentTimeMillis());
					Log.i(TAG, "Ahora: " + d.getDestino());
				}
			} catch (Exception ex) {
				Log.e(TAG, "Error: " + ex.getLocalizedMessage());
				return;
			}
			long fileSize = d.getSize();
			FileWrapper fw;
			long rSize;
			
			try {
				
				setAlive();
				d.setProgreso(mContext.getString(R.string.connecting));
				d.save(mContext);
				service.update(d);
				fw = new FileWrapper(d);
				// The resume offset is the length already on disk, so a restart asks only for the
				// missing bytes.
				HttpResponse response = getResponse(d, mContext, fw.getFileSize());
				if (fileSize <= 0) {
					fileSize = getFileSize(response);
					Log.i(TAG, "ContentLength: " + fileSize);
				}
				InputStream source = response.getEntity().getContent();
				// Unless the URL contains one of three listed host substrings, a still-unknown
				// size is read again from the response and kept only if it is positive.
				if (!d.getUrl().contains("megaupload") && fileSize <= 0 && !d.getUrl().contains("filesonic") && !d.getUrl().contains("fileserve")) {
					long realFileSize = getFileSize(response);
					Log.i(TAG, "FileSize: " + realFileSize);
					if (realFileSize > 0) {
						fileSize = realFileSize;
					}
				}
				
				setAlive();
				
				readBytes = 0;
				long ultimoReadBytes = 0;
				
				int errorCount = 0;
				final int maxErrorCount = 5;
				
				d.setSize(fileSize);
				d.setDownloaded(fw.getFileSize());
				d.setProgreso(mContext.getString(R.string.starting_download));
				d.save(mContext);
				while (count >= 0 && !cancelled && !d.isStopped()) {
					setAlive();
					if (source == null) {
						source = getInputStream(d, mContext, fw.getFileSize());
					}
					// Local file already bigger than the expected size: size unknown
					if (fw.getFileSize() > fileSize) {
						fileSize = -1;
						// The size is saved as unknown only when the record held a real one, so
						// the save is skipped once it is already unknown.
						if (d.getSize() > 1) {
							d.setSize(fileSize);
							d.save(mContext);
						}
					}
					int reintentosPorDescarga = 0;
					int reintentosMaximos = 30;
					boolean conexion = false;
					// Up to 30 tries per buffer. A read of -1 or an exception leaves conexion
					// false, which keeps this loop going.
					while (reintentosPorDescarga <= reintentosMaximos && !conexion) {
						setAlive();
						try {
							count = source.read(data, 0, bufferSize);
							if (count > -1) {
								conexion = true;
							} else {
								conexion = false;
							}
						} catch (Exception ex) {
							Log.e(TAG, "Error descargando: " + ex.getLocalizedMessage());
							// Nothing was read, so the buffer from an earlier read is not written again.
							count = 0;
							if (source == null) {
								source = getInputStream(d, mContext, fw.getFileSize());
							}
							reintentosPorDescarga++;
						}
						// Reconnects only when the file is shorter than the expected size. With an
						// unknown size of -1 this is never true, so end of stream ends the
						// download.
						if (fw.getFileSize() < fileSize && !conexion) {
							reintentosPorDescarga++;
							try {
								Thread.sleep(2000);
								source = getInputStream(d, mContext, fw.getFileSize());
							} catch (Exception ex) {
								Log.e(TAG, "Error downloadBinaryNotification: " + ex.getLocalizedMessage());
							}
						}
						// This groups as (reached size and size known) or end of stream, so an
						// unknown size ends only when the stream returns -1.
						if (fw.getFileSize() >= fileSize && fileSize > 0 || count == -1) {
							Log.i(TAG, "Completado!");
							conexion = false;
							reintentosPorDescarga = 50;
						}
					}
					// count is -1 only at end of stream, which is never written; any other count,
					// including 0, is passed on.
					if (count != -1) {
						fw.write(data, count);
					}

					downloadedSize = fw.getFileSize();
					d.setDownloaded(downloadedSize);
					try {
						cancelled = cancelled || d.isCancelled();
					} catch (Exception ex) {
						Log.e(TAG, "Error consultando descarga: " + ex.getLocalizedMessage());
						errorCount++;
						if (errorCount >= maxErrorCount) {
							cancel();
						}
					}
					if (!cancelled && !d.isStopped()) {
						// Every 500 ms the record is reloaded, speed is computed, state is set to
						// 1003 unless it is 1004, and the record is saved and pushed to the
						// container and the service. If the container no longer holds the record,
						// the loop is cancelled.
						if (System.currentTimeMillis() - timeUI >= 500) {
							d.reload(mContext);
							d.procesa(velocidades, downloadedSize, fileSize, System.currentTimeMillis() - timeUI, ultimoReadBytes);
							ultimoReadBytes = downloadedSize;
							if (d.getEstado() != 1004) {
								d.setEstado(1003);
							}
							d.setDownloaded(downloadedSize);
							timeUI = System.currentTimeMillis();
							d.save(mContext);
							DescargaContainer.update(mContext, d);
							service.update(d);
							if (!DescargaContainer.exists(mContext, d)) {
								cancelled = true;
								Log.w(TAG, "Ghost busted! " + d.getId());
							}
						}
					}
					d.setTime(timeUI);
				}
				Log.i(TAG, "/DBN");
				service.update(d);
				
				rSize = fw.getFileSize();
				d.reload(mContext);
				d.setDownloaded(rSize);
				d.procesa(velocidades, rSize, fileSize, System.currentTimeMillis() - timeUI, ultimoReadBytes);
				d.setExtraData("");
				d.setAverageSpeed("");
				setAlive();
				
				service.update(d);
				fw.finish();
				
				// The stream is closed on a separate thread so a slow or blocking close does not
				// hold up the rest of this method.
				final InputStream fin = source;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							fin.close();
						} catch (Exception e) {
							Log.e(TAG, "Error cerrando InputStream: " + e.getLocalizedMessage());
							e.printStackTrace();
						}
					}
				}).start();
				
				setAlive();
				
				// A cancelled download loses both its partial file and its stored record.
				if (d.isCancelled()) {
					fw.delete();
					
					if (d != null && d.isCancelled()) {
						d.save(mContext);
						d.eliminaDescarga(mContext);
					}
				} else {
					// With an unknown size, the bytes received become the size used by the
					// completion check below.
					if (fileSize <= 0) {
						fileSize = d.getDownloaded();
					} else {
						d.setDownloaded(100 * rSize / fileSize);
					}
					d.save(mContext);
				}
			} catch (Exception ex) {
				Log.e(TAG, "Error Download Binary Notification: " + ex.getLocalizedMessage());
				d.setEstado(3);
				d.setProgreso(d.getId() + ": " + mContext.getString(R.string.error_downloading) + " " + ex.getLocalizedMessage() + " (" + ex.getCause() + ")");
				d.save(mContext);
				ex.printStackTrace();
				return;
			}
			Log.i(TAG, "Fin de la descarga: " + d.getUrl());
			try {
				rSize = fw.getFileSize();
				Log.i(TAG, "Descarga: " + d.getUrlBuena() + " - Completada: " + d.getEstado() + " != 1004"
						+ " - Downloaded: " + rSize + "/" + fileSize);
				// A stopped or short download is saved with state 1004 and the waiting text;
				// otherwise it gets state 2 and is marked complete. With an unknown size, fileSize
				// equals the bytes received, so it always counts as complete.
				if (d.isStopped() || rSize < fileSize) {
					d.setDownloaded(rSize);
					d.setSize(fileSize);
					d.setProgreso(mContext.getString(R.string.esperando));
					d.setEstado(1004);
					d.save(mContext);
				} else {
					d.setEstado(2);
					d.setDownloaded(fileSize);
					d.setProgreso(mContext.getString(R.string.download_complete));
					d.setComplete(1);
					d.save(mContext);
				}
			} catch (Exception ex) {
				Log.e(TAG, "Error: " + ex.getLocalizedMessage());
			}
		} catch (Exception e1) {
			Log.e(TAG, "Critical error: " + e1.getLocalizedMessage());
			e1.printStackTrace();
		}
		// Zero tells anyone reading getAlive that no download is running on this instance.
		alive = 0;
	}

	/**
	 * Reads the "folder" preference, defaulting to the download folder on external storage, and
	 * always adds a trailing "/" so a file name can be appended directly.
	 */
	public static String getDownloadPath(Context c) {
		String path = Prefs.getString(c, "folder", Environment
		.getExternalStorageDirectory().getAbsolutePath()
		+ "/download");
		if (!path.contains("/")) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + path;
		}
		return path + "/";
	}
	
	/**
	 * Same folder as getDownloadPath without the trailing slash. A preference with no "/" in it,
	 * such as "Music", is placed under external storage as "<storage>/Music".
	 */
	public static String getDownloadPathDirectory(Context c) {
		String path = Prefs.getString(c, "folder", Environment
		.getExternalStorageDirectory().getAbsolutePath()
		+ "/download");
		if (!path.contains("/")) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + path;
		}
		return path;
	}
	
	/**
	 * Returns true whenever there is a connected active network, including while roaming; false
	 * when there is no active network or it is not connected.
	 */
	public static boolean haveInternet(Context ctx) {

	    NetworkInfo info = ((ConnectivityManager) ctx
	            .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

	    if (info == null || !info.isConnected()) {
	        return false;
	    }
	    if (info.isRoaming()) {
	        // Roaming is allowed; return false here to disable internet while roaming
	        return true;
	    }
	    return true;
	}

	public long getAlive() {
		return alive;
	}
	
	/**
	 * Called throughout the download loops so that a stale value in getAlive shows the work has
	 * stopped making progress.
	 */
	public void setAlive() {
		this.alive = System.currentTimeMillis();
	}
}
