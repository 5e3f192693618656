/*
 * Shows a registration page in a WebView, using the URL passed in the "RegisterURL" intent extra.
 * A loading ProgressDialog appears before the load and is dismissed when a page finishes. Links
 * keep loading inside the same WebView, and the back button finishes the activity. onResume sizes
 * the web view row and the button row as fractions of the screen height, depending on orientation.
 * Flurry sessions start in onStart and end in onStop.
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;

import java.net.URL;

public class NewUserRegister extends Activity{

	// 註冊 Loading
	public static final int DIALOG_LOADING_KEY = 0;

	private Button 									backRegisterPageBtn									= null;
	private Button                                  spaceBtn                                            = null;
	private WebView 								myWebView											= null;
	private LinearLayout 							webViewLinearLayout									= null;
	private LinearLayout 							backBtnLinearLayout									= null;
	
	
	/**
	 * Created through showDialog and onCreateDialog, then dismissed by
	 * RegisterWebViewClient.onPageFinished.
	 */
	ProgressDialog dialog = null;
	public URL url;
	
	
	public class JScriptInterface {
		
		Context 							m_context											= NewUserRegister.this;
		
		JScriptInterface() {
			// Nothing to do

		}
		
		
	}
	
	@Override
	protected void onStart() {
		// FLURRY
	    super.onStart();
	    // Starts an analytics session with this key string; onStop ends it.
	    FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.new_user_register);

		// The launching intent must carry extras, because getExtras returns null when it has none.
		Bundle extras = getIntent().getExtras();
		// 取得傳入的註冊網址
		String RegisterURL = extras.getString("RegisterURL");

		webViewLinearLayout = (LinearLayout) findViewById(R.id.webViewLinearLayout);

		backBtnLinearLayout = (LinearLayout) findViewById(R.id.backBtnLinearLayout);

		backRegisterPageBtn = (Button) findViewById(R.id.backRegisterBtn);

		myWebView = (WebView) findViewById(R.id.webview_new_user_register);

		// Shown before loadUrl so that a dialog already exists when onPageFinished dismisses it.
		showDialog(DIALOG_LOADING_KEY);

		myWebView.getSettings().setJavaScriptEnabled(true);

		myWebView.setWebChromeClient(new WebChromeClient());

		myWebView.setWebViewClient(new RegisterWebViewClient());

		myWebView.loadUrl(RegisterURL);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		String s = "手機螢幕解析度 :" + dm.widthPixels + " x " + dm.heightPixels
				+ " dip ";
		
		
		backRegisterPageBtnListener();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		String message = getString(R.string.register_loading_message);

		switch (id) {
		case DIALOG_LOADING_KEY:
			dialog = new ProgressDialog(this);
			dialog.setTitle(R.string.register_loading_title);
			dialog.setMessage(message);
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			return dialog;

		}

		return null;
	}

	private void backRegisterPageBtnListener() {
		backRegisterPageBtn.setOnClickListener(backRegisterPageBtnClickListener);
	}
	
	// 點及事件監聽
	private View.OnClickListener backRegisterPageBtnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			
			// 回上一頁
			finish();

		}

	};

	@Override
	protected void onResume() {
		super.onResume();
		
		int FP = LinearLayout.LayoutParams.FILL_PARENT;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		String s = "手機螢幕解析度 :" + dm.widthPixels + " x " + dm.heightPixels;
		
		// Landscape example with a height of 720 px: the web row is 6*720/10 = 432 px and the
		// button row is 1.5*720/10 = 108 px.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			
			int webViewLayoutHeight = Math.round(6*dm.heightPixels/10);
			
			LinearLayout.LayoutParams paramWebView = new LinearLayout.LayoutParams(FP, webViewLayoutHeight);
			
			webViewLinearLayout.setLayoutParams(paramWebView);
			
			int backBtnLayoutHeight = (int) Math.round(1.5*dm.heightPixels/10);
			LinearLayout.LayoutParams paramBackBtn = new LinearLayout.LayoutParams(FP, backBtnLayoutHeight);
			
			backBtnLinearLayout.setLayoutParams(paramBackBtn);
			
		}
		// Portrait example with a height of 1280 px: the web row is 7.5*1280/10 = 960 px and the
		// button row is 1280/10 = 128 px. Any other orientation leaves the layout unchanged.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			
			int webViewLayoutHeight = (int) Math.round(7.5*dm.heightPixels/10);
			
			LinearLayout.LayoutParams paramWebView = new LinearLayout.LayoutParams(FP, webViewLayoutHeight);
			
			webViewLinearLayout.setLayoutParams(paramWebView);
			
			int backBtnLayoutHeight = Math.round(1*dm.heightPixels/10);
			LinearLayout.LayoutParams paramBackBtn = new LinearLayout.LayoutParams(FP, backBtnLayoutHeight);
			
			backBtnLinearLayout.setLayoutParams(paramBackBtn);
			
		}
		
	}
	
	@Override
	protected void onStop() {
		// FLURRY
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}
	private class RegisterWebViewClient extends WebViewClient {
		
		/**
		 * Loads every clicked link in this same WebView and returns true, so the link is not
		 * passed on to another app.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			view.loadUrl(url);

			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			super.onPageFinished(view, url);

			// Runs each time a page finishes loading, including pages reached by later links.
			dialog.dismiss();

		}
	}

}
