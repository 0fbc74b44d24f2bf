/*
 * A WebView whose long-press context menu, over an image or a link, gets two extra entries with
 * the ids MENU_DOWNLOAD and MENU_JDOWNLOADER, both handled by one shared click listener. The
 * listener must be set through setMenuItemClickListener before the menu opens; while it is null
 * only the base WebView menu appears.
 */
package com.dorderel.thedownloader.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.actionbarsherlock.R;

public class MyWebView extends WebView
{
	
	/**
	 * Null by default, and while it stays null onCreateContextMenu adds no entries.
	 */
	private MenuItem.OnMenuItemClickListener menuItemClickListener = null;

	/**
	 * Item ids passed to menu.add so the shared listener can tell the entries apart by
	 * MenuItem.getItemId().
	 */
	public static final int MENU_DOWNLOAD = 0;
	public static final int MENU_JDOWNLOADER = 1;
	
	public MyWebView(final Context context)
	{
		super(context);

		initial_config();
	}

	public MyWebView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		initial_config();
	}

	public MyWebView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		
		initial_config();
	}
	
	/**
	 * Empty hook that each of the three constructors calls after super.
	 */
	private void initial_config()
	{
	}

	@Override
	protected void onCreateContextMenu(ContextMenu menu)
	{
		super.onCreateContextMenu(menu);

		HitTestResult result = getHitTestResult();

		// Without an onMenuItemClickListener no menu entries are added.
		if (getMenuItemClickListener() != null)
		{
			MenuItem.OnMenuItemClickListener handler = getMenuItemClickListener();

			// An image inside a link (SRC_IMAGE_ANCHOR_TYPE) is tested here first, so it gets the
			// image entries rather than the link ones; other hit types such as text add nothing.
			if ((result.getType() == HitTestResult.IMAGE_TYPE) || (result.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE))
			{
				// Menu options for an image.
				// Set the header title to the image url
				menu.setHeaderTitle(result.getExtra());
				menu.add(0, MENU_DOWNLOAD, 0, R.string.download_image).setOnMenuItemClickListener(handler);
				menu.add(0, MENU_JDOWNLOADER, 0, R.string.jdownloader_image).setOnMenuItemClickListener(handler);
			}
			else if ((result.getType() == HitTestResult.ANCHOR_TYPE) || (result.getType() == HitTestResult.SRC_ANCHOR_TYPE))
			{
				// Menu options for a hyperlink.
				// Set the header title to the link url
				menu.setHeaderTitle(result.getExtra());
				menu.add(0, MENU_DOWNLOAD, 0, R.string.download_link).setOnMenuItemClickListener(handler);
				menu.add(0, MENU_JDOWNLOADER, 0, R.string.jdownloader_link).setOnMenuItemClickListener(handler);
			}
		}
	}

	public void setMenuItemClickListener(MenuItem.OnMenuItemClickListener onMenuItemClickListener)
	{
		this.menuItemClickListener = onMenuItemClickListener;
	}

	public MenuItem.OnMenuItemClickListener getMenuItemClickListener()
	{
		return menuItemClickListener;
	}
}
