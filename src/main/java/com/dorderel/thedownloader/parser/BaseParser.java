/*
 * Downloads a page through Downloader, optionally trims the HTML to the span between a start
 * marker and an end marker, and parses the rest with Jsoup. While it works it keeps a
 * ProgressDialog in the static alert field and updates it on the UI thread, so one dialog and the
 * hasNewDialog flag are shared by every parser instance. Parsers built from a plain Context have a
 * null activity, and they skip all of the dialog steps.
 */
package com.dorderel.thedownloader.parser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.actionbarsherlock.R;
import com.dorderel.thedownloader.objects.Downloader;

import java.io.IOException;
import java.net.MalformedURLException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class BaseParser
{

	public static final String TAG = "BaseParser";

	protected Activity activity;
	protected Context context;
	/**
	 * Static, so it is shared across all parsers; hasNewDialog is true when this class put up its
	 * own dialog in place of the downloader's.
	 */
	protected static String descripcion;
	protected static ProgressDialog alert;
	protected static boolean hasNewDialog = false;
	protected Downloader downloader;
	
	public static boolean hasNewDialog()
	{
		return hasNewDialog;
	}
	
	public static ProgressDialog getNewDialog()
	{
		return alert;
	}
	
	public BaseParser(Activity activity)
	{
		this.activity = activity;
		this.context = activity;
		downloader = new Downloader();
		// Only the Activity constructor hands the activity to the downloader; the Context
		// constructor leaves it unset.
		downloader.activity = this.activity;
	}

	public BaseParser(Context context)
	{
		activity = null;
		this.context = context;
		downloader = new Downloader();
	}

	/**
	 * Untrimmed, silent fetch with no dialog; any exception is logged and turned into a null
	 * return.
	 */
	public Document getDocument(String uri)
	{
		try
		{
			return getDocument(uri, null, null, null, true);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Must run on the UI thread. It dismisses and clears alert and resets the flag, so
	 * getNewDialog returns null afterwards.
	 */
	private static Runnable dismissDialog = new Runnable()
	{
		@Override
		public void run()
		{
			if (alert != null)
			{
				alert.dismiss();
				alert = null;
			}
			BaseParser.hasNewDialog = false;
		}
	};

	protected Document getDocument(String uri, ProgressDialog pd, String inicio, String fin, boolean silent) throws MalformedURLException, IOException
	{
		String html = null;

		try
		{
			// A failed download returns null here rather than throwing, so callers must null-check
			// the result despite the throws clause.
			html = downloader.getUrlContent(uri, pd, context, silent);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Error descargando contenido: " + ex.getLocalizedMessage() + " :: " + uri + " :: " + pd + " :: " + context);
			return null;
		}
		
		if (downloader.isHasNewDialog() && activity != null)
		{
			try
			{
				activity.runOnUiThread(dismissDialog);
				downloader.destroyNewDialog();
			}
			catch (Exception ex)
			{
				Log.e(TAG, "Error destruyendo dialog: " + ex.getLocalizedMessage());
			}
			
			// Set on the UI thread after the dismiss posted above, which clears it
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					hasNewDialog = true;
				}
			});
		}
		
		// Throws NullPointerException when the downloader returned null content; the one-argument
		// getDocument catches it and returns null.
		html.length();

		if (pd != null && activity != null)
		{
			try
			{
				// The caller's dialog is reused unless hasNewDialog is set, because in that case
				// the downloader's dialog was dismissed and a fresh one is built.
				alert = pd;
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							if (BaseParser.hasNewDialog)
							{
								alert = new ProgressDialog(activity);
								alert.setTitle(R.string.espere);
							}
							alert.setMessage(activity.getString(R.string.parseando));
							
							if (BaseParser.hasNewDialog)
							{
								alert.show();
							}
						}
						catch (Exception ex)
						{
							Log.e(TAG, "Error cambiando dialog: " + ex.getLocalizedMessage());
							alert = null;
						}
					}
				});
			}
			catch (Exception ex)
			{
				Log.e(TAG, "Error ejecutando thread: " + ex.getLocalizedMessage());
			}
		}

		// The start marker is kept and the end marker is cut off. For example, "aSTARTbEND" with
		// "START" and "END" becomes "STARTb"; a missing marker leaves that side of the HTML
		// untouched.
		if (inicio != null)
		{
			int i = html.indexOf(inicio);
			if (i == -1)
			{
				i = 0;
			}

			html = html.substring(i, html.length());
		}

		if (fin != null)
		{
			int f = html.indexOf(fin);
			if (f == -1)
			{
				f = html.length();
			}

			html = html.substring(0, f);
		}

		Document doc = Jsoup.parse(html);

		// Swaps in a new dialog showing the interpretando text, which stays up until dismissDialog
		// or dismissNewDialog is called.
		if (pd != null && activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						alert.dismiss();
						alert = new ProgressDialog(activity);
						alert.setTitle(R.string.espere);
						alert.setMessage(activity.getString(R.string.interpretando));
						alert.show();
					}
					catch (Exception ex)
					{
						Log.e(TAG, "Error: " + ex.getLocalizedMessage());
					}
				}
			});
		}

		return doc;
	}

	protected static String getTipo(String src)
	{
		// Checks the names in order and the first match wins; a src that matches none of them
		// gives "Desconocido".
		return src.contains("spanish.png") ? "Castellano" : src.contains("latino.png") ? "Latino" : (src.contains("spanish-sub.png") ? "Sub Castellano"
				: (src.contains("tmegavideo.png") ? "Megavideo" : (src.contains("tzshare.png") ? "ZShare" : (src.contains("tdescargar2.png") ? "Descarga Directa"
						: (src.contains("tdivx.png") ? "DivX" : (src.contains("no-online.png") ? "No online" : (src.contains("otro.png") ? "Otros"
								: (src.contains("tvideoweed.png") ? "VideoWeed" : "Desconocido"))))))));
	}
	
	/**
	 * Posts the dismiss through this parser's activity and also tells the downloader to drop its
	 * own dialog.
	 */
	public void dismissDialog()
	{
		if (alert != null)
		{
			activity.runOnUiThread(dismissDialog);
		}
		
		downloader.destroyNewDialog();
	}
	
	public void clean()
	{
		activity = null;
		context = null;
	}
	
	/**
	 * Unlike the runnable, this one leaves alert set, so getNewDialog still returns the dismissed
	 * dialog while hasNewDialog reads false.
	 */
	public static void dismissNewDialog()
	{
		if (alert != null)
		{
			try
			{
				alert.dismiss();
			}
			catch (Exception ex)
			{
				Log.e(TAG, "Error: " + ex.getLocalizedMessage());
			}
		}
		hasNewDialog = false;
	}
	
	public static String getDescripcion()
	{
		return descripcion;
	}
}
