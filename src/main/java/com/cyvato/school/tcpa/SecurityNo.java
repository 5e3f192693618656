/*
 * Shows a four-digit unlock screen whose digits come only from an on-screen keypad, compares the
 * entered code with the password read through DataBaseHelper, and reports the result in the static
 * MPortalMain.checkDevicePass. Each keypad listener passes its button's label to
 * setEditTextContent, which writes it into the focused field and moves focus forward, while the
 * back listener clears a field and moves focus backward. The fourth digit triggers a fresh
 * database read and the comparison. onStop sets backgroundApplication when no foreground process
 * carries the app's process name, and the next onStart opens SecurityHomeKey if that flag is set
 * and the stored check-box status is nonzero.
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.cyvato.school.tcpa.service.ApplicationSecurity;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;

import java.util.List;

public class SecurityNo extends Activity {
	String tag = "SecurityNo";
	/**
	 * The four single-digit fields; whichever one holds focus is the one the next keypad press
	 * fills, so focus acts as the cursor of the code.
	 */
	private EditText passwordLetter1 = null, passwordLetter2 = null,
			passwordLetter3 = null, passwordLetter4 = null;
	public boolean checkBoxStatus = false;
	public int checkBoxStatusNumber = 0;
	public String applicationPassword = "";

	private Button number0Btn = null, number1Btn = null, number2Btn = null,
			number3Btn = null, number4Btn = null, number5Btn = null,
			number6Btn = null, number7Btn = null, number8Btn = null,
			number9Btn = null, backBtn = null;
	
	/**
	 * Set by detachHomeKeyBackground during onStop, then read and cleared by
	 * resumeHomeKeyForeground during the next onStart, carrying the left-the-foreground state
	 * between those two callbacks.
	 */
	public boolean backgroundApplication = false;
	/**
	 * Compared with RunningAppProcessInfo.processName, so it must equal this app's process name
	 * for either process scan to find a match.
	 */
	public String applicationName = "com.cyvato.school.tcpa";
	/**
	 * Replaced with the record read from the database in onStart and again before every code
	 * check.
	 */
	public ApplicationSecurity applicarionSecurity = new ApplicationSecurity();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(tag, "onCreate");
		setContentView(R.layout.security_no);

		// Application Security Page
		passwordLetter1 = (EditText) findViewById(R.id.unLockPwd1);
		passwordLetter2 = (EditText) findViewById(R.id.unLockPwd2);
		passwordLetter3 = (EditText) findViewById(R.id.unLockPwd3);
		passwordLetter4 = (EditText) findViewById(R.id.unLockPwd4);
		
	
		number0Btn = (Button) findViewById(R.id.keypad_0);
		number1Btn = (Button) findViewById(R.id.keypad_1);
		number2Btn = (Button) findViewById(R.id.keypad_2);
		number3Btn = (Button) findViewById(R.id.keypad_3);
		number4Btn = (Button) findViewById(R.id.keypad_4);
		number5Btn = (Button) findViewById(R.id.keypad_5);
		number6Btn = (Button) findViewById(R.id.keypad_6);
		number7Btn = (Button) findViewById(R.id.keypad_7);
		number8Btn = (Button) findViewById(R.id.keypad_8);
		number9Btn = (Button) findViewById(R.id.keypad_9);
		backBtn = (Button) findViewById(R.id.keypad_back);

		// TYPE_NULL keeps the soft keyboard from typing into the fields, so text arrives only
		// through setText from the keypad listeners.
		passwordLetter1.setInputType(InputType.TYPE_NULL);
		passwordLetter2.setInputType(InputType.TYPE_NULL);
		passwordLetter3.setInputType(InputType.TYPE_NULL);
		passwordLetter4.setInputType(InputType.TYPE_NULL);
		
		setNumberBtnListener();
		// Each new instance starts with no pending background state, so the first onStart after
		// creation does not open SecurityHomeKey.
		backgroundApplication = false;
	}

	private void setNumberBtnListener() {
		number0Btn.setOnClickListener(Number0BtnClickListener);
		number1Btn.setOnClickListener(Number1BtnClickListener);
		number2Btn.setOnClickListener(Number2BtnClickListener);
		number3Btn.setOnClickListener(Number3BtnClickListener);
		number4Btn.setOnClickListener(Number4BtnClickListener);
		number5Btn.setOnClickListener(Number5BtnClickListener);
		number6Btn.setOnClickListener(Number6BtnClickListener);
		number7Btn.setOnClickListener(Number7BtnClickListener);
		number8Btn.setOnClickListener(Number8BtnClickListener);
		number9Btn.setOnClickListener(Number9BtnClickListener);
		backBtn.setOnClickListener(backBtnClickListener);
	}
		
	private OnClickListener Number0BtnClickListener = new OnClickListener() {
		public void onClick(View v) {
			// Each digit listener sends its button's label text, so the digit entered is whatever
			// the layout shows on that key.
			setEditTextContent(number0Btn.getText().toString());
		}
	};

	private OnClickListener Number1BtnClickListener = new OnClickListener() {
		public void onClick(View v) {
			setEditTextContent(number1Btn.getText().toString());
		}
	};

	private OnClickListener Number2BtnClickListener = new OnClickListener() {
		public void onClick(View v) {
			setEditTextContent(number2Btn.getText().toString());
		}
	};

	private OnClickListener Number3BtnClickListener = new OnClickListener() {
		public void onClick(View v) {
			setEditTextContent(number3Btn.getText().toString());
		}
	};

	private OnClickListener Number4BtnClickListener = new OnClickListener() {
		public void onClick(View v) {
			setEditTextContent(number4Btn.getText().toString());
		}
	};

	private OnClickListener Number5BtnClickListener = new OnClickListener() {
		public void onClick(View v) {
			setEditTextContent(number5Btn.getText().toString());
		}
	};

	private OnClickListener Number6BtnClickListener = new OnClickListener() {
		public void onClick(View v) {
			setEditTextContent(number6Btn.getText().toString());
		}
	};

	private OnClickListener Number7BtnClickListener = new OnClickListener() {
		public void onClick(View v) {
			setEditTextContent(number7Btn.getText().toString());
		}
	};

	private OnClickListener Number8BtnClickListener = new OnClickListener() {
		public void onClick(View v) {
			setEditTextContent(number8Btn.getText().toString());
		}
	};

	private OnClickListener Number9BtnClickListener = new OnClickListener() {
		public void onClick(View v) {
			setEditTextContent(number9Btn.getText().toString());
		}
	};

	private OnClickListener backBtnClickListener = new OnClickListener() {
		public void onClick(View v) {
			// Clears the focused field and moves focus one field left; on the first field it only
			// clears, and with no field focused nothing happens.
			if (passwordLetter1.hasFocus()) {
				passwordLetter1.setText("");
			} else if (passwordLetter2.hasFocus()) {
				passwordLetter2.setText("");
				passwordLetter1.requestFocus();
			} else if (passwordLetter3.hasFocus()) {
				passwordLetter3.setText("");
				passwordLetter2.requestFocus();
			} else if (passwordLetter4.hasFocus()) {
				passwordLetter4.setText("");
				passwordLetter3.requestFocus();
			}
		}
	};
					
	// Fills the focused digit field; after the fourth digit the code is checked
	private void setEditTextContent(String btnNumber) {
	Log.i(tag, "setEditTextContent");
			// The first focused field in this chain wins, and with no field focused a press is
			// ignored. Example: presses 1, 2, 3, 4 fill the fields in turn, and the fourth press
			// builds "1234" and runs the check.
			if(passwordLetter1.hasFocus()){
			passwordLetter1.setText(btnNumber);
			passwordLetter2.requestFocus();		
		} else if(passwordLetter2.hasFocus()){
			passwordLetter2.setText(btnNumber);
			passwordLetter3.requestFocus();				
		} else if(passwordLetter3.hasFocus()){
			passwordLetter3.setText(btnNumber);
			passwordLetter4.requestFocus();				
		}else if(passwordLetter4.hasFocus()){
			passwordLetter4.setText(btnNumber);
			
			// The code is the plain concatenation of the four field texts, so a field left empty
			// shortens it and it cannot equal a four-character password.
			String password = passwordLetter1.getText().toString()+passwordLetter2.getText().toString()+passwordLetter3.getText().toString()+passwordLetter4.getText().toString();
			
			// Reloads the record right before comparing, so the password checked is the one stored
			// now rather than the one read in onStart.
			verifyApplicationSecurity();
			String dbPassword = applicarionSecurity.getPassword().toString();

			// The from extra picks the outcome: when it is MPortalMain, success reopens
			// MPortalMain and failure closes this screen; otherwise success just finishes and
			// failure lets the user retry.
			String from =  getIntent().getStringExtra("from");
			// contentEquals needs the same characters in the same order, so "1234" matches only a
			// stored "1234".
			if(dbPassword.contentEquals(password) ){

				// The result is published through this static flag, which becomes true only after
				// a matching code.
				MPortalMain.checkDevicePass = true;
				if(from != null && from.equals("MPortalMain")){
					Intent i = new Intent(SecurityNo.this, MPortalMain.class);
					this.startActivity(i);
				}
				finish();
			}else {
				MPortalMain.checkDevicePass = false;
				if(from != null && from.equals("MPortalMain")){
					// After OK the screen finishes with checkDevicePass left false.
					new AlertDialog.Builder(SecurityNo.this).setTitle(R.string.password_about).setMessage(R.string.unlock_password_msg).setPositiveButton(R.string.alert_dialog_ok, new android.content.DialogInterface.OnClickListener() {
		
					  public void onClick(DialogInterface dialoginterface, int i) {
						  finish();
					  }
					}).show();
				} else {
					new AlertDialog.Builder(SecurityNo.this).setTitle(R.string.password_about).setMessage(R.string.invalid_password_msg).setPositiveButton(R.string.alert_dialog_ok, new android.content.DialogInterface.OnClickListener() {
		
					  public void onClick(DialogInterface dialoginterface, int i) {
						  // Clearing all four fields and refocusing the first puts entry back in
						  // its starting state for another try.
						  passwordLetter4.setText("");
						  passwordLetter3.setText("");
						  passwordLetter2.setText("");
						  passwordLetter1.setText("");
						  passwordLetter1.requestFocus();
					  }
					}).show();
				}
			}
									
		}
		
		
	}

	private void verifyApplicationSecurity(){
		Log.i(tag, "verifyApplicationSecurity");
		// A new helper is opened and closed for each read, so no database connection is held
		// between calls.
		DataBaseHelper cyvaTo = new DataBaseHelper(SecurityNo.this);
		cyvaTo.openDataBase();
		applicarionSecurity = cyvaTo.selectApplicationSecurity();
		cyvaTo.close();	
	}

	@Override
	protected void onStart() {
		Log.i(tag, "onStart");
		
		DataBaseHelper cyvaTo = new DataBaseHelper(SecurityNo.this);
		cyvaTo.openDataBase();
		applicarionSecurity = cyvaTo.selectApplicationSecurity();
		cyvaTo.close();	
		// A nonzero check-box status turns on the home-key check; zero instead clears any flag
		// left by the last onStop.
		int dbCheckBoxNumber = applicarionSecurity.getCheckBoxStatus();
		Log.i(tag, "dbCheckBoxNumber: " + dbCheckBoxNumber);
		if(dbCheckBoxNumber != 0 ){
			resumeHomeKeyForeground();
		} else {
			backgroundApplication = false;
		}		
		// The database read and a possible SecurityHomeKey launch come before super.onStart, after
		// which the Flurry analytics session starts with the key string given.
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onPause() {
		super.onPause();		
	}

	@Override
	protected void onStop() {
		// Records whether the app has left the foreground, so the next onStart can read
		// backgroundApplication.
		detachHomeKeyBackground();
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}		

	/**
	 * Counts every running process named applicationName regardless of importance and only logs
	 * the count; whether SecurityHomeKey starts depends on backgroundApplication alone, which is
	 * cleared first so one background trip gives one launch.
	 */
	private void resumeHomeKeyForeground(){	
		Log.i(tag, "resumeHomeKeyForeground");
		int totalForegroundApp = 0;

		ActivityManager am = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();		    	
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			String tempApplicationName = appProcess.processName;
		    Log.i(tag, "tempApplicationName: " + tempApplicationName);
			if(tempApplicationName.contentEquals(applicationName)){
				totalForegroundApp++;
			}                        
		}
		Log.i(tag, "totalForegroundApp: " + totalForegroundApp);
		if(backgroundApplication){
			backgroundApplication = false;
			Intent i = new Intent(SecurityNo.this, SecurityHomeKey.class);
			startActivity(i);
		}
	}

	/**
	 * Counts only processes named applicationName whose importance is IMPORTANCE_FOREGROUND; a
	 * count of 0 means the app is no longer in front and sets the flag, while a nonzero count
	 * leaves the flag as it was.
	 */
	private void detachHomeKeyBackground(){		
		Log.i(tag, "detachHomeKeyBackground");
		int totalForegroundApp = 0;

		ActivityManager am = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();		    	
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {			
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				String tempApplicationName = appProcess.processName;
				if(tempApplicationName.contentEquals(applicationName)){
					totalForegroundApp++;
				}                        
			}
		}
		if(totalForegroundApp == 0){
			backgroundApplication = true;
		}
		Log.i(tag, "totalForegroundApp: " + totalForegroundApp);

	}

	// The back key is consumed so the lock screen cannot be left without the code
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {	       
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}	
}
