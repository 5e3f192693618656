/*
 * Shows a web page in a JavaScript-enabled WebView, taking its address from the "RegisterURL"
 * intent extra. onCreate opens a loading dialog through showDialog(0) before starting the load,
 * and the custom WebViewClient closes it when a page finishes and keeps followed links inside the
 * view. The back button finishes the activity. onResume sizes the web view and button rows to
 * fractions of the screen height by orientation, and onStart and onStop open and close a Flurry
 * analytics session.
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

public class AptgUpdateActivity  extends Activity{

	public URL url;
	private Button backSettingBtn = null;
	private Button spaceBtn = null;
	private WebView myWebView = null;
	private LinearLayout webViewLinearLayout = null;
	private LinearLayout backBtnLinearLayout = null;
	
	/**
	 * Assigned in onCreateDialog; showDialog(0) runs before loadUrl, so the field is set before
	 * onPageFinished can dismiss it.
	 */
	ProgressDialog dialog = null;
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aptg_update_activity);

		// The launching intent must carry a RegisterURL string extra; getExtras() returns null for
		// an intent that has no extras.
		String RegisterURL = 
    			this.getIntent().getExtras().getString("RegisterURL");
		this.webViewLinearLayout = (LinearLayout) this.findViewById(R.id.webViewLinearLayout);
		this.backBtnLinearLayout  = (LinearLayout) this.findViewById(R.id.backBtnLinearLayout);
		
		this.backSettingBtn = (Button)this.findViewById(R.id.backSettingBtn);
		
		this.myWebView = (WebView)this.findViewById(R.id.webview_new_user_register);
		
		// show the loading dialog until the first page has finished
		showDialog(0);
		this.myWebView.getSettings().setJavaScriptEnabled(true);
		this.myWebView.setWebChromeClient(new WebChromeClient());
		// The custom client keeps navigation in this view and closes the loading dialog.
		this.myWebView.setWebViewClient(new RegisterWebViewClient());
        this.myWebView.loadUrl(RegisterURL);
         
        DisplayMetrics   dm  =   new   DisplayMetrics(); 
        getWindowManager().getDefaultDisplay().getMetrics(dm); 
        String message = "手機螢幕解析度 :"+dm.widthPixels+" x "+ dm.heightPixels+ " dip ";
        
        this.backRegisterPageBtnListener();
         
	}
	
	/**
	 * Captures the enclosing activity as m_context.
	 */
	public class JScriptInterface {
		Context m_context = AptgUpdateActivity.this;

		JScriptInterface() {
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		String message = this.getString(R.string.register_loading_message); 
		switch (id) {
		// DIALOG_LOADING_KEY is 0, which matches the showDialog(0) call in onCreate; any other id
		// returns null.
		case DIALOG_LOADING_KEY:
			dialog = new ProgressDialog(this);
			dialog.setTitle(R.string.register_loading_title);
			dialog.setMessage(message);
			dialog.setIndeterminate(true);
			// Cancelable, so the user can close the dialog with the back key while the page is
			// still loading.
			dialog.setCancelable(true);

			return dialog;

		}
		return null;
	}
	
	/**
	 * Loading Message Box KEY
	 */
	public final static int DIALOG_LOADING_KEY = 0;
	
	 private class RegisterWebViewClient extends WebViewClient {
         /*
         * load finish Dialog.hide
         */
         @Override
         public void onPageFinished(WebView view, String url) {
                 super.onPageFinished(view, url);
                 // Runs after every finished page, so later navigations call dismiss on a dialog
                 // that is already closed.
                 dialog.dismiss();
         }

 
         @Override
         public boolean shouldOverrideUrlLoading(WebView view, String url) {
                         // Loading the URL here and returning true keeps followed links in this
                         // WebView instead of handing them to a browser.
                         view.loadUrl(url);
                 return true;
         }
 } 

	private View.OnClickListener backRegisterPageBtnClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			finish();

		}

	};

	private void backRegisterPageBtnListener(){
		this.backSettingBtn.setOnClickListener(
				this.backRegisterPageBtnClickListener);
				

	}
	
		/*
		 * Resizes the web view and back button layouts to fractions of the
		 * screen height for the current orientation.
		 */
		@Override
		protected void onResume() {
			super.onResume();
			
			// Both rows take the full width.
			int FP = LinearLayout.LayoutParams.FILL_PARENT; 
			DisplayMetrics   dm  =   new   DisplayMetrics(); 
		        getWindowManager().getDefaultDisplay().getMetrics(dm); 
		        String message = "手機螢幕解析度 :"+dm.widthPixels + " x " + dm.heightPixels;
		        
				if(this.getResources().getConfiguration().orientation 
							== Configuration.ORIENTATION_LANDSCAPE){
					
						// Integer arithmetic truncates before Math.round; for example 805 px gives
						// 4830/10 = 483.
						int Height    = Math.round(dm.heightPixels * 6/10); 
						LinearLayout.LayoutParams parama = 
				            new LinearLayout.LayoutParams(FP, Height);
						this.webViewLinearLayout.setLayoutParams(parama);
						
						// Uses double arithmetic, so 805 px gives 120.75, which rounds to 121.
						Height    = 
							(int) Math.round(dm.heightPixels * 1.5 / 10.0); 
						LinearLayout.LayoutParams heightParama = 
				            new LinearLayout.LayoutParams(FP, Height);
						
						this.backBtnLinearLayout.setLayoutParams(heightParama);
						

				}
				// Two separate checks; any orientation other than landscape or portrait keeps the
				// inflated layout sizes.
				if(this.getResources().getConfiguration().orientation 
						== Configuration.ORIENTATION_PORTRAIT){
					
						// Portrait gives the web view 75 percent; for example 1280 px gives 960.
						int Height    = (int) Math.round(dm.heightPixels * 7.5 / 10.0); 
						LinearLayout.LayoutParams parama = 
				            new LinearLayout.LayoutParams(FP, Height);
						this.webViewLinearLayout.setLayoutParams(parama);
						
						// Integer division again; 1285 px gives 128.
						Height    = Math.round(dm.heightPixels  * 1 / 10); 
						LinearLayout.LayoutParams heightParama = 
				            new LinearLayout.LayoutParams(FP, Height);
						
						this.backBtnLinearLayout.setLayoutParams(heightParama);
						

				}
		}

		@Override
		protected void onStop() {
			super.onStop();
			// Ends the session started in onStart.
			FlurryAgent.onEndSession(this);
		}
	
}
