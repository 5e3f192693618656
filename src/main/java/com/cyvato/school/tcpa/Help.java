/*
 * Activity that shows the portal's help page in a WebView. It picks the Traditional Chinese page
 * when the default locale is Taiwan and the generic page otherwise, and it cancels any load that
 * hits an SSL error. Back steps through the WebView history before closing the screen. onPause,
 * onResume and onStart combine MPortalMain's static flags with the stored application-security
 * setting. Together they decide whether coming back to this screen first starts SecurityNo or
 * SecurityHomeKey.
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.service.ApplicationSecurity;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class Help extends Activity {
	/**
	 * Header and footer that wrap the help_file_not_found text to build errorHelpDate as a small
	 * HTML page.
	 */
	private static final String errorHtmlDataHead = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
		+"<html><head></head><body><div><p>";
	private static final String errorHtmlDataTail = "</p></div></body></html>";
	
	private WebView helpWebView = null;
	private String errorHelpBody = "";
	private String errorHelpDate = "";
	private StringBuffer helpDataBuffer = null;
	private String helpFileData = "";
	
	private boolean stillInThisPage = false;
	private boolean change = false;
	
	public boolean resumeOnHomeKey = false;
	public boolean backgroundApplication = false;
	public boolean homeKeyPressed = false;
	public ApplicationSecurity applicarionSecurity = new ApplicationSecurity();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.helpwebview);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.helptitle);
		
		errorHelpBody = this.getResources().getString(R.string.help_file_not_found);
		errorHelpDate = errorHtmlDataHead+errorHelpBody+errorHtmlDataTail;
		
		
		helpWebView = (WebView) findViewById(R.id.helpwebview);
		WebViewClient _client = new WebViewClient();
		// WebViewClient gained onReceivedSslError in API level 8. The override is installed only
		// from there on; older systems get a plain client.
		if(Build.VERSION.SDK_INT >= 8){
			_client = new WebViewClient(){  
		        @Override   
		        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { 
		            // Aborts the load on any certificate error instead of proceeding.
		            handler.cancel(); 
		        } 
		    }; 
		}
		helpWebView.setWebViewClient(_client); 
		
		String page = (checkDefaultLocalzhTW())? "android/help_zhtw.html": "android/help.html";
		// Example: with locale zh_TW, the loaded URL is PORTAL_URI followed by
		// /help/android/help_zhtw.html.
		String helpUrl = CyvaToEnv.PORTAL_URI + "/help/";
		helpWebView.loadUrl(helpUrl + page);
		
		ViewManager.register(this);
		homeKeyPressed = false;
		this.onAttachedToWindow();
	}
	
	/**
	 * Reads the locale's help asset line by line into helpFileData. readLine strips line breaks,
	 * so the lines are joined without them. Success is reported through complete(), which is true
	 * once the buffer exists, even if reading stopped partway.
	 */
	private boolean getHtmlFile()
	{
		AssetManager assetManager = getAssets();
		InputStream htmlStream = null;
		BufferedReader reader = null;
		
		try{
			htmlStream = assetManager.open( (checkDefaultLocalzhTW())? "help/help_zhtw.html": "help/help.html" );
			reader = new BufferedReader(new InputStreamReader(htmlStream));
			helpDataBuffer = new StringBuffer();
			String readLine = "";
			while((readLine = reader.readLine()) != null)
			{
				helpDataBuffer.append(readLine);
			}
			helpFileData = helpDataBuffer.toString();
		}catch(Exception ex)
		{
			// the result is reported through complete()
		}finally{
			// Both helpers accept null, so a failed open leaves nothing to close and raises
			// nothing.
			closeInputStream(htmlStream);
			closeBufferReader(reader);
		}
		
		return complete();
	}
	
	private boolean checkDefaultLocalzhTW(){
		// Locale.equals compares language and country exactly, so only zh_TW matches; zh_HK or
		// plain zh get the generic page.
		return Locale.getDefault().equals(Locale.TAIWAN);
	}
	
	private void closeBufferReader(BufferedReader reader)
	{
		if(reader != null){
			try{
				reader.close();
			}catch(IOException ioex)
			{
				ioex.printStackTrace();
			}
		}
	}
	
	private void closeInputStream(InputStream inputStream)
	{
		if(inputStream != null){
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private boolean complete()
	{
		if(helpDataBuffer != null)
		{
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		boolean result = true;
		if(keyCode == KeyEvent.KEYCODE_HOME)
		{
			
			homeKeyPressed = true;
			
			Intent home = new Intent();
			home.setAction(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
		}else if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back first walks the WebView history. Only with no history left does it unregister
			// and finish, then pass the key to the superclass.
			if(helpWebView.canGoBack()){
				helpWebView.goBack();
				return result;
			}else{
				ViewManager.unRegister(this);
				this.finish();
			}
			result = super.onKeyDown(keyCode, event);
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// change is true when onResume has just started the lock screen, whose arrival pauses this
		// activity. stillInThisPage is then cleared so the next resume does not start the lock
		// again. Any other pause clears MPortalMain.checkDevicePass and arms the lock check for
		// the next resume.
		if(change)
		{
			stillInThisPage = false;
		}else{
			MPortalMain.checkDevicePass = false;
			stillInThisPage = true;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Example: device lock on, pass not yet checked, and the last pause was an ordinary one.
		// SecurityNo starts, and change is set so the pause it causes disarms the check.
		if(MPortalMain.hasDeviceLock && !MPortalMain.checkDevicePass && stillInThisPage){
			change = true;
			startActivity(new Intent(Help.this,SecurityNo.class));
		}else{
			change = false;
		}
	}
	@Override
	public void onAttachedToWindow()
	{
		// The window type is set before super so the window attaches with it. onCreate also calls
		// this method directly.
		// Only before Android 4.0; later versions refuse this window type to apps.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onStart()
	{
		// The security setting is read from the database on every start. With a non-zero checkbox
		// status and a pending Home press, SecurityHomeKey starts once. In every branch
		// homeKeyPressed ends false.
		DataBaseHelper appDB = new DataBaseHelper(Help.this);
		appDB.openDataBase();
		applicarionSecurity = appDB.selectApplicationSecurity();
		appDB.close();
		if(applicarionSecurity.getCheckBoxStatus() != 0){
			if(homeKeyPressed){
				homeKeyPressed = false;
				startActivity(new Intent(Help.this,SecurityHomeKey.class));
			}
		}else{
			homeKeyPressed = false;
		}
		super.onStart();
		// This analytics session is closed by the onEndSession call in onStop.
		FlurryAgent.onStartSession(this,"YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
