/*
 * Scrapes a file name and a status line from pages by cutting the HTML between fixed markers and
 * reading element text. Neither method throws: errors are logged, and the result stays an empty
 * string when nothing can be read.
 */
package com.dorderel.thedownloader.parser;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;

import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class MegauploadParser extends BaseParser
{

	public MegauploadParser(Context context)
	{
		super(context);
	}

	public String getFileName(String urlMegaupload)
	{
		String filename = "";
		String inicio = "<div class=\"down_top_bl1\">";
		String fin = "<div class=\"down_txt_pad2\">";

		Document doc = null;

		try
		{
			doc = getDocument(urlMegaupload, null, inicio, fin, true);
		}
		catch (MalformedURLException e)
		{
			Log.e(TAG, "Error, URL mal formada: " + e.getLocalizedMessage());
		}
		catch (IOException e)
		{
			Log.e(TAG, "Error de IO: " + e.getLocalizedMessage());
		}

		if (doc != null)
		{
			try
			{
				filename = doc.getElementsByTag("div").first().text();
				// Takes the text before "File description" and drops the "File name:" label; for
				// example, "File name: a.zip File description: demo" gives "a.zip". A missing
				// label makes indexOf return -1, substring throw, and the catch fall back to the
				// 21st div when there are more than 20.
				filename = filename.substring(0, filename.indexOf("File description")).replace("File name:", "").trim();
			}
			catch (Exception ex)
			{
				Log.e(TAG, "Error con el TD: " + ex.getLocalizedMessage());
				Log.i(TAG, "Divs: " + doc.getElementsByTag("div").size());
				Elements temp = doc.getElementsByTag("div");
				if (temp.size() > 20)
				{
					filename = temp.get(20).text();
				}
			}
		}

		return filename;
	}

	public String getMegavideoStatus(String url)
	{
		String inicio = "st_note_bg1";
		String fin = "st_top_ban1";
		String status = "";

		Document doc = null;

		try
		{
			doc = getDocument(url, null, inicio, fin, true);
		}
		catch (MalformedURLException e)
		{
			Log.e(TAG, "Error, URL mal formada: " + e.getLocalizedMessage());
			return status;
		}
		catch (IOException e)
		{
			Log.e(TAG, "Error de IO: " + e.getLocalizedMessage());
			return status;
		}
		
		try
		{
			// getDocument returns null on download failure instead of throwing, and the resulting
			// NullPointerException is caught here, leaving status empty.
			status = doc.getElementsByClass("st_note_txt1").first().text();
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Error getMegavideoStatus: " + ex.getLocalizedMessage());
		}
		
		Log.i(TAG, "Status: " + status);
		return status;
	}
}
