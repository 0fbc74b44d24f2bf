/*
 * Builds a Descarga from a form that the page writes into its rom element with JavaScript. It
 * fetches the page trimmed from id="rom" up to /script, takes the first line containing POST, and
 * parses the form inside it. The form's action becomes the URL, its hidden inputs become the
 * parameters, and the page becomes the referer. If no such line exists, or an error is logged, the
 * Descarga is returned with only the fields set so far.
 */
package com.dorderel.thedownloader.parser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.dorderel.thedownloader.objects.Descarga;
import com.dorderel.thedownloader.objects.Downloader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;

public class CoolRomParser extends BaseParser
{

	public CoolRomParser(Activity activity)
	{
		super(activity);
	}

	public Descarga getFormData(ProgressDialog pd, String url)
	{
		final Descarga result = new Descarga();

		// The client is closed on the early success return and on the fall-through path alike.
		AndroidHttpClient http = AndroidHttpClient.newInstance(Downloader.sUserAgentDesktop);

		try
		{
			Document doc = this.getDocument(url, pd, "id=\"rom\"", "/script", true);

			String[] temp = doc.html().split("\n");
			for (String t : temp)
			{
				if (t.contains("POST"))
				{

					// Strips the innerHTML assignment wrapper so that only the HTML string
					// remains, then parses it inside a throwaway div.
					String html = t.replace("document.getElementById(\"rom\").innerHTML='", "").replace("';", "");

					Element el = new Element(Tag.valueOf("div"), ".");
					el.html(html);

					Element form = el.getElementsByTag("form").first();

					String action = form.attr("action");
					List<NameValuePair> lista = new ArrayList<NameValuePair>();

					for (Element e : form.getElementsByAttributeValue("type", "hidden"))
					{
						lista.add(new BasicNameValuePair(e.attr("name"), e.attr("value")));
					}

					result.setUrl(action);
					result.setUserAgent(Downloader.sUserAgentDesktop);
					result.setParams(lista);
					// result is passed to getResponse only after its URL, agent and parameters are
					// set, and the file name is derived from that response together with the page
					// URI.
					result.setDestino(Downloader.getFileName(Downloader.getResponse(http, result, activity, 0), Uri.parse(url)));
					result.setReferer(url);

					if (http != null)
					{
						http.close();
					}
					
					return result;
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}

		if (http != null)
		{
			http.close();
		}
		return result;
	}

}
