package com.cyvato.school.tcpa.eBook;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyvato.school.tcpa.R;

/**
 * Keeps every page inside the WebView and enables the GoBack and GoForward items of the menu it
 * was made for only when the WebView can go that way.
 */
public class EBookWebViewClient extends WebViewClient {
	private final Menu menu;

	public EBookWebViewClient(Menu menu) {
		this.menu = menu;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		updateMenu(view);
		return false;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		updateMenu(view);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		updateMenu(view);
	}

	private void updateMenu(WebView view) {
		MenuItem back = menu.findItem(R.id.GoBack);
		if (back != null) {
			back.setEnabled(view.canGoBack());
		}
		MenuItem forward = menu.findItem(R.id.GoForward);
		if (forward != null) {
			forward.setEnabled(view.canGoForward());
		}
	}
}
