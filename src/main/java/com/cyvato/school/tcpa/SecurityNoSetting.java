/*
 * Lets the user clear the stored four-digit code lock after entering the current code correctly.
 * Digits come from an on-screen keypad into four fields as focus moves from field to field, and
 * the fourth digit triggers a database read and a comparison with the stored password. A match
 * while the CheckBoxStatus extra is false writes a cleared state through DataBaseHelper, sets the
 * static MPortalMain.hasDeviceLock to false and finishes; a mismatch offers a retry or cancel
 * dialog. onStop flags when no foreground process has the app's name, and the next onStart opens
 * SecurityHomeKey when that flag and the stored check-box status are set.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.cyvato.school.tcpa.service.ApplicationSecurity;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;

import java.util.List;

public class SecurityNoSetting extends Activity {
	/**
	 * The four single-digit fields; the focused one is where the next keypad digit goes, so focus
	 * works as the cursor of the code.
	 */
	private EditText passwordLetter1 = null, passwordLetter2 = null,
			passwordLetter3 = null, passwordLetter4 = null;

	private Button number0Btn = null, number1Btn = null, number2Btn = null,
			number3Btn = null, number4Btn = null, number5Btn = null,
			number6Btn = null, number7Btn = null, number8Btn = null,
			number9Btn = null, backBtn = null;

	public boolean checkBoxStatus = false;
	public int checkBoxStatusNumber = 0;
	public String applicationPassword = "";
	public boolean resumeOnHomeKey = false;
	/**
	 * Set during onStop when the app is no longer in the foreground, and read and cleared during
	 * the next onStart.
	 */
	public boolean backgroundApplication = false;
	public String applicationName = "com.cyvato.school.tcpa";
	public ApplicationSecurity applicarionSecurity = new ApplicationSecurity();
	public boolean passwordMatch = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.security_no_setting);

		// Application Security Page
		checkBoxStatus = this.getIntent().getExtras()
				.getBoolean("CheckBoxStatus");

		passwordLetter1 = (EditText) findViewById(R.id.noPwd1);
		passwordLetter2 = (EditText) findViewById(R.id.noPwd2);
		passwordLetter3 = (EditText) findViewById(R.id.noPwd3);
		passwordLetter4 = (EditText) findViewById(R.id.noPwd4);

		number0Btn = (Button) findViewById(R.id.noSettingKeypad_0);
		number1Btn = (Button) findViewById(R.id.noSettingKeypad_1);
		number2Btn = (Button) findViewById(R.id.noSettingKeypad_2);
		number3Btn = (Button) findViewById(R.id.noSettingKeypad_3);
		number4Btn = (Button) findViewById(R.id.noSettingKeypad_4);
		number5Btn = (Button) findViewById(R.id.noSettingKeypad_5);
		number6Btn = (Button) findViewById(R.id.noSettingKeypad_6);
		number7Btn = (Button) findViewById(R.id.noSettingKeypad_7);
		number8Btn = (Button) findViewById(R.id.noSettingKeypad_8);
		number9Btn = (Button) findViewById(R.id.noSettingKeypad_9);
		backBtn = (Button) findViewById(R.id.noSettingKeypad_back);

		// TYPE_NULL blocks the soft keyboard, so the fields change only through the keypad
		// listeners calling setText.
		passwordLetter1.setInputType(InputType.TYPE_NULL);
		passwordLetter2.setInputType(InputType.TYPE_NULL);
		passwordLetter3.setInputType(InputType.TYPE_NULL);
		passwordLetter4.setInputType(InputType.TYPE_NULL);

		setNumberBtnListener();
		// A new instance starts with no pending background state, so its first onStart does not
		// open SecurityHomeKey.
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
			// Each digit listener passes its button's label text, so the digit entered is whatever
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
			// Clears the focused field and steps focus one field left; the first field is only
			// cleared, and with no field focused nothing happens.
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
		// The first focused field in this chain takes the digit. Example: presses 5, 0, 0, 7 fill
		// the four fields in turn and the fourth press builds "5007".
		if (passwordLetter1.hasFocus()) {
			passwordLetter1.setText(btnNumber);
			passwordLetter2.requestFocus();
		} else if (passwordLetter2.hasFocus()) {
			passwordLetter2.setText(btnNumber);
			passwordLetter3.requestFocus();
		} else if (passwordLetter3.hasFocus()) {
			passwordLetter3.setText(btnNumber);
			passwordLetter4.requestFocus();
		} else if (passwordLetter4.hasFocus()) {
			passwordLetter4.setText(btnNumber);

			// Joining the four field texts means an empty field shortens the code, so it cannot
			// equal a four-character password.
			String password = passwordLetter1.getText().toString()+passwordLetter2.getText().toString()+passwordLetter3.getText().toString()+passwordLetter4.getText().toString();
			// Reloads the stored record immediately before the comparison, so the check uses the
			// current password.
			verifyApplicationSecurity();
			
			if(applicarionSecurity.getPassword().toString().contentEquals(password) ){

				// Only a false CheckBoxStatus acts on a match; when it is true a matching code
				// leaves the fields filled and the screen open.
				if(!checkBoxStatus){					
					// Writes false and an empty password in one call, then mirrors the cleared
					// lock in the static flag before closing.
					updateApplicationSecurity(false, "");
					MPortalMain.hasDeviceLock = false;
					finish();	
				}
			}else {
				// The dialog gives two exits: OK clears all fields and returns focus to the first
				// for a retry, and Cancel finishes the screen with nothing written.
				new AlertDialog.Builder(SecurityNoSetting.this).setTitle(R.string.password_about).setMessage(R.string.en_invalid_password_msg).setPositiveButton(R.string.alert_dialog_ok, new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialoginterface, int i) {
						passwordLetter4.setText("");
						passwordLetter3.setText("");
						passwordLetter2.setText("");
						passwordLetter1.setText("");
						passwordLetter1.requestFocus();
					}
				}).setNegativeButton(R.string.alert_dialog_cancel, new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialoginterface, int i) {
						finish();
					}
				}).show();
			}			
		}		
	}

	private void verifyApplicationSecurity(){
		// A new helper is opened and closed around the single read, so no connection is kept
		// between checks.
		DataBaseHelper cyvaTo = new DataBaseHelper(SecurityNoSetting.this);
		cyvaTo.openDataBase();
		applicarionSecurity = cyvaTo.selectApplicationSecurity();
		cyvaTo.close();	
	}

	private void updateApplicationSecurity(boolean checkStatus,String password){
		// Opens its own helper for the write and closes it right after, independent of any read.
		DataBaseHelper cyvaTo = new DataBaseHelper(SecurityNoSetting.this);
		cyvaTo.openDataBase();
		cyvaTo.updateApplicationPassword(checkStatus, password);
		cyvaTo.close();	
	}

	@Override
	protected void onStart() {
		DataBaseHelper cyvaTo = new DataBaseHelper(SecurityNoSetting.this);
		cyvaTo.openDataBase();
		applicarionSecurity = cyvaTo.selectApplicationSecurity();
		cyvaTo.close();	
		// A nonzero stored check-box status turns on the home-key check; zero clears any flag left
		// by the last onStop.
		if(applicarionSecurity.getCheckBoxStatus() != 0 ){
			resumeHomeKeyForeground();
		} else {
			backgroundApplication = false;
		}		
		// The database read and a possible SecurityHomeKey launch happen before super.onStart,
		// then the Flurry analytics session starts with the key string given.
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onPause() {
		super.onPause();		
	}

	@Override
	protected void onStop() {
		// Records whether the app left the foreground before stopping, so the next onStart can act
		// on backgroundApplication.
		detachHomeKeyBackground();
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}		

	/**
	 * Counts foreground processes named applicationName, but SecurityHomeKey starts only when
	 * backgroundApplication is set, and the flag is cleared first so one background trip gives one
	 * launch.
	 */
	private void resumeHomeKeyForeground(){	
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

		if(backgroundApplication){
			backgroundApplication = false;
			Intent i = new Intent(SecurityNoSetting.this, SecurityHomeKey.class);
			startActivity(i);
		}
	}

	/**
	 * Only processes with importance IMPORTANCE_FOREGROUND and the app's process name are counted;
	 * a count of 0 sets the flag, and a nonzero count leaves it unchanged.
	 */
	private void detachHomeKeyBackground(){		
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

	}		
}
