/*
 * Runs the first step of setting a four-digit application lock code. An on-screen keypad fills
 * four single-character fields in order, and once the fourth is filled the digits and the lock
 * checkbox flag received from the caller are forwarded to SecuritySetting2, and this screen
 * closes. Entry is driven by field focus: setEditTextContent writes into whichever field holds
 * focus and moves focus forward, while the back listener clears the focused field and moves focus
 * backward. The lifecycle hooks share the backgroundApplication flag: onStop sets it when no
 * foreground process carries this package name, and onStart, when the stored lock setting is
 * enabled, uses it to show SecurityHomeKey.
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.cyvato.school.tcpa.service.ApplicationSecurity;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;

import java.util.List;

public class SecuritySetting1 extends Activity{
	/**
	 * The four single-digit entry fields; their focus order, 1 to 4, decides where the next keypad
	 * digit lands.
	 */
	private EditText passwordLetter1 = null, passwordLetter2 = null, passwordLetter3 = null, passwordLetter4 = null;
	/**
	 * checkBoxStatus is copied from the starting intent in onCreate and handed unchanged to
	 * SecuritySetting2 once all four digits are entered.
	 */
	public boolean enterKeyDown = false, checkBoxStatus = false;
	private Button number0Btn = null, number1Btn = null, number2Btn = null, number3Btn = null, number4Btn = null,
				   number5Btn = null, number6Btn = null, number7Btn = null, number8Btn = null, number9Btn = null, backBtn = null;
	/**
	 * backgroundApplication is set in onStop when the app has left the foreground and consumed in
	 * onStart to decide whether to show the lock prompt.
	 */
	public boolean resumeOnHomeKey = false, backgroundApplication = false;
	/**
	 * Compared with each running process name to count this app's foreground processes;
	 * contentEquals is an exact, case-sensitive match, so this must equal the process name
	 * character for character.
	 */
	public String applicationName = "com.cyvato.school.tcpa";
	/**
	 * Replaced in every onStart by the settings read from the database; the initial instance only
	 * keeps the field non-null before the first onStart.
	 */
	public ApplicationSecurity applicarionSecurity = new ApplicationSecurity();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.security_setting1);
		
		// getExtras() is dereferenced directly, so this screen must be started with an intent that
		// carries extras; if the CheckBoxStatus key is absent, getBoolean yields false.
		checkBoxStatus = getIntent().getExtras().getBoolean("CheckBoxStatus");
		
		passwordLetter1 = (EditText) findViewById(R.id.cyvaToPwd1);
		passwordLetter2 = (EditText) findViewById(R.id.cyvaToPwd2);
		passwordLetter3 = (EditText) findViewById(R.id.cyvaToPwd3);
		passwordLetter4 = (EditText) findViewById(R.id.cyvaToPwd4);
		
		number0Btn = (Button) findViewById(R.id.securityOneKeypad_0);
		number1Btn = (Button) findViewById(R.id.securityOneKeypad_1);
		number2Btn = (Button) findViewById(R.id.securityOneKeypad_2);
		number3Btn = (Button) findViewById(R.id.securityOneKeypad_3);
		number4Btn = (Button) findViewById(R.id.securityOneKeypad_4);
		number5Btn = (Button) findViewById(R.id.securityOneKeypad_5);
		number6Btn = (Button) findViewById(R.id.securityOneKeypad_6);
		number7Btn = (Button) findViewById(R.id.securityOneKeypad_7);
		number8Btn = (Button) findViewById(R.id.securityOneKeypad_8);
		number9Btn = (Button) findViewById(R.id.securityOneKeypad_9);
		backBtn = (Button) findViewById(R.id.securityOneKeypad_back);
		
		// TYPE_NULL keeps the system soft keyboard from editing these fields, so digits arrive
		// only through the keypad buttons.
		passwordLetter1.setInputType(InputType.TYPE_NULL);
		passwordLetter2.setInputType(InputType.TYPE_NULL);
		passwordLetter3.setInputType(InputType.TYPE_NULL);
		passwordLetter4.setInputType(InputType.TYPE_NULL);
		
		// Listeners are attached only after every findViewById above, because the listeners read
		// the button fields when clicked.
		setNumberBtnListener();
		
		// The application is in Foreground mode
		backgroundApplication = false;
	}
	
	/**
	 * Setting the buttons in keypad to be enable and available for the user to press.
	 */
	private void setNumberBtnListener (){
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
	
	/**
	 * An event listener for the user pressing on the "0" button.
	 */
	private View.OnClickListener Number0BtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The digit written is the button's own label text, so the layout's labels decide
			// which characters end up in the code.
			setEditTextContent(number0Btn.getText().toString());
		}
	};

	/**
	 * An event listener for the user pressing on the "1" button.
	 */
	private View.OnClickListener Number1BtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			setEditTextContent(number1Btn.getText().toString());
		}
	};

	/**
	 * An event listener for the user pressing on the "2" button.
	 */
	private View.OnClickListener Number2BtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			setEditTextContent(number2Btn.getText().toString());
		}
	};
	
	/**
	 * An event listener for the user pressing on the "3" button.
	 */
	private View.OnClickListener Number3BtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			setEditTextContent(number3Btn.getText().toString());
		}
	};

	/**
	 * An event listener for the user pressing on the "4" button.
	 */
	private View.OnClickListener Number4BtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			setEditTextContent(number4Btn.getText().toString());
		}
	};

	/**
	 * An event listener for the user pressing on the "5" button.
	 */
	private View.OnClickListener Number5BtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			setEditTextContent(number5Btn.getText().toString());
		}
	};
	
	/**
	 * An event listener for the user pressing on the "6" button.
	 */
	private View.OnClickListener Number6BtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			setEditTextContent(number6Btn.getText().toString());
		}
	};

	/**
	 * An event listener for the user pressing on the "7" button.
	 */
	private View.OnClickListener Number7BtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			setEditTextContent(number7Btn.getText().toString());
		}
	};

	/**
	 * An event listener for the user pressing on the "8" button.
	 */
	private View.OnClickListener Number8BtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			setEditTextContent(number8Btn.getText().toString());
		}
	};
	
	/**
	 * An event listener for the user pressing on the "9" button.
	 */
	private View.OnClickListener Number9BtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			setEditTextContent(number9Btn.getText().toString());
		}
	};
	
	/**
	 * An event listener for the user pressing on the "back" button.
	 */
	private View.OnClickListener backBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Clears the focused field and steps focus back one field; the field stepped back to
			// keeps its digit, so the next key press overwrites it. Example: after 1 and 2, focus
			// sits on empty field 3; back clears it and focuses field 2, which still shows 2, and
			// pressing 5 replaces that with 5 and moves focus to field 3. On field 1 it only
			// clears.
			if (passwordLetter1.hasFocus() == true)
				passwordLetter1.setText("");
			else
			if (passwordLetter2.hasFocus() == true){
				passwordLetter2.setText("");
				passwordLetter1.requestFocus();
			}
			else
			if (passwordLetter3.hasFocus() == true){
				passwordLetter3.setText("");
				passwordLetter2.requestFocus();
			}
			else
			if (passwordLetter4.hasFocus() == true){
				passwordLetter4.setText("");
				passwordLetter3.requestFocus();
			}

		}
	};
	
	/**
	 * Allows the user to use the Keypad to type the password and not the phone's default keypad.
	 */
	private void setEditTextContent(String btnNumber){		
		// Writes the digit into the first field found with focus and advances focus, so pressing
		// 7, 3, 9, 1 fills fields 1 to 4 in that order; if no field has focus, the press is
		// ignored.
		if (passwordLetter1.hasFocus() == true){
			passwordLetter1.setText(btnNumber);
			passwordLetter2.requestFocus();
		}
		else
		if (passwordLetter2.hasFocus() == true){
			passwordLetter2.setText(btnNumber);
			passwordLetter3.requestFocus();
		}
		else
		if (passwordLetter3.hasFocus() == true){
			passwordLetter3.setText(btnNumber);
			passwordLetter4.requestFocus();
		}
		else
		if (passwordLetter4.hasFocus() == true){
			passwordLetter4.setText(btnNumber);

			// A new intent to set the password // bundle is used to transfer the String object and the intent to the SecuritySetting2 screen
			Bundle security2Bundle = new Bundle();
			// Each field travels under its own key, and SecuritySetting2 reads these exact key
			// names and joins the values in this order.
			security2Bundle.putBoolean("CheckBoxStatus", checkBoxStatus);
			security2Bundle.putString("FirstLetter", passwordLetter1.getText().toString());
			security2Bundle.putString("SecondLetter", passwordLetter2.getText().toString());
			security2Bundle.putString("ThirdLetter", passwordLetter3.getText().toString());
			security2Bundle.putString("FourLetter", passwordLetter4.getText().toString());		
			
			Intent security2Intent = new Intent();					
			security2Intent.putExtras(security2Bundle);											
			security2Intent.setClass(this, SecuritySetting2.class);
			startActivity(security2Intent);
			// Finishing right after starting the confirmation screen removes this one from the
			// back stack, so leaving SecuritySetting2 does not return here with the old digits.
			finish();
		}
	}
	@Override
	protected void onStart (){
		// Retrieving the application security settings from the Database
		DataBaseHelper cyvaTo = new DataBaseHelper(this);
		// The settings are opened, read once and closed on every start, so they reflect any change
		// saved while this screen was stopped.
		cyvaTo.openDataBase();
		applicarionSecurity = cyvaTo.selectApplicationSecurity();
		cyvaTo.close();
		
		// Only check the Home Key return when the application lock is enabled
		if (applicarionSecurity.getCheckBoxStatus() != 0)			
			resumeHomeKeyForeground();			
		else
	 	   backgroundApplication = false;
		
		super.onStart();
		// This analytics session is paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		// Runs before super.onStop() and samples process importance at the moment this screen
		// stops; if a process with this package name is still in the foreground, the flag stays
		// false and no prompt follows on the next start.
		detachHomeKeyBackground();
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}
	
	/**
	 * Checks if the application returns from the background after the "Home Key" and, if so,
	 * shows the security screen.
	 */	
	private void resumeHomeKeyForeground (){
	 	   int totalForegroundApp = 0;
	 	   ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	 	   List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	 	   for(RunningAppProcessInfo appProcess : appProcesses)								
									if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
										String tempApplicationName = appProcess.processName;								
										if (tempApplicationName.contentEquals(applicationName))
											totalForegroundApp ++;

									}																																	
	 	   // Only a stop that left no foreground process for this package triggers the prompt; the
	 	   // flag is cleared first, so a later onStart does not launch SecurityHomeKey a second
	 	   // time.
	 	   if (backgroundApplication == true){
	 		  backgroundApplication = false;
	 		  Intent showSecurityApp = new Intent(this, SecurityHomeKey.class);
	 		  startActivity(showSecurityApp);
	 	   }							 	     
	}
	
	/**
	 * Marks the application as being in the background when none of its processes
	 * is in the foreground.
	 */	
    private void detachHomeKeyBackground (){
	     int totalForegroundApp = 0;										   
	     ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	     List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	     for(RunningAppProcessInfo appProcess : appProcesses)								
								 if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
									  String tempApplicationName = appProcess.processName;								
									  	if (tempApplicationName.contentEquals(applicationName))
									  		totalForegroundApp ++;
								 	}						 
	     // Zero means no foreground process had this package's name. This method only ever sets
	     // the flag; onStart is what clears it, either after showing SecurityHomeKey or when the
	     // lock is disabled.
	     if (totalForegroundApp == 0) 	     			 
	    	 backgroundApplication = true;	     
	 }	 	 
}
