/*
 * Runs the confirmation step of setting the four-digit lock code. It rebuilds the first entry from
 * the four letters and the checkbox flag passed by SecuritySetting1, collects a second entry
 * through the same focus-driven keypad, and compares the two once the fourth field is filled. A
 * match with the flag set saves the code and flag through DataBaseHelper, sets two static flags on
 * MPortalMain and closes the screen; a mismatch opens a dialog offering a retry or cancel. The
 * same onStop/onStart pair as in the first screen uses the backgroundApplication flag to show
 * SecurityHomeKey when the app returns from the background while the stored lock is enabled.
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class SecuritySetting2 extends Activity{	
	/**
	 * The four confirmation fields; their focus order, 1 to 4, decides where the next keypad digit
	 * lands.
	 */
	private EditText passwordLetter1 = null, passwordLetter2 = null, passwordLetter3 = null, passwordLetter4 = null;
	/**
	 * Flag received from SecuritySetting1; a matching confirmation is saved only when it is true.
	 */
	public boolean checkBoxStatus = false;
	/**
	 * The four digits of the first entry, kept exactly as received from SecuritySetting1.
	 */
	public String passwordOne = null, passwordTwo = null, passwordThree = null, passwordFour = null;
	private Button number0Btn = null, number1Btn = null, number2Btn = null, number3Btn = null, number4Btn = null,
	   number5Btn = null, number6Btn = null, number7Btn = null, number8Btn = null, number9Btn = null, backBtn = null;
	/**
	 * backgroundApplication is set in onStop when the app has left the foreground and consumed in
	 * onStart to decide whether to show the lock prompt.
	 */
	public boolean resumeOnHomeKey = false, backgroundApplication = false;
	/**
	 * Compared with running process names using an exact, case-sensitive match to count this app's
	 * foreground processes.
	 */
	public String applicationName = "com.cyvato.school.tcpa";
	/**
	 * Replaced in every onStart by the settings read from the database.
	 */
	public ApplicationSecurity applicarionSecurity = new ApplicationSecurity();
	/**
	 * The first entry as one string, built once in onCreate and compared with every completed
	 * confirmation.
	 */
	public String passwordFirstTotal = null;
	/**
	 * Result of the latest comparison; recomputed each time the fourth field is filled.
	 */
	public boolean passwordMatch = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.security_setting2);		
		
		// Getting all the information from previous intent
		Bundle security2Bundle = getIntent().getExtras();
		// getExtras() is dereferenced without a check, so this screen expects to be started with
		// the bundle built by SecuritySetting1.
		checkBoxStatus = security2Bundle.getBoolean("CheckBoxStatus");
		passwordOne = security2Bundle.getString("FirstLetter");
		passwordTwo = security2Bundle.getString("SecondLetter");
		passwordThree = security2Bundle.getString("ThirdLetter");
		passwordFour = security2Bundle.getString("FourLetter");
		// Joins the letters in field order, so 1, 2, 3, 4 give 1234. A missing key returns null,
		// and string concatenation turns that into the text null, so these keys must match the
		// ones SecuritySetting1 writes.
		passwordFirstTotal = passwordOne + passwordTwo + passwordThree + passwordFour;
		
		passwordLetter1 = (EditText) findViewById(R.id.confirmPwd1);
		passwordLetter2 = (EditText) findViewById(R.id.confirmPwd2);
		passwordLetter3 = (EditText) findViewById(R.id.confirmPwd3);
		passwordLetter4 = (EditText) findViewById(R.id.confirmPwd4);
		
		number0Btn = (Button) findViewById(R.id.securityTwoKeypad_0);
		number1Btn = (Button) findViewById(R.id.securityTwoKeypad_1);
		number2Btn = (Button) findViewById(R.id.securityTwoKeypad_2);
		number3Btn = (Button) findViewById(R.id.securityTwoKeypad_3);
		number4Btn = (Button) findViewById(R.id.securityTwoKeypad_4);
		number5Btn = (Button) findViewById(R.id.securityTwoKeypad_5);
		number6Btn = (Button) findViewById(R.id.securityTwoKeypad_6);
		number7Btn = (Button) findViewById(R.id.securityTwoKeypad_7);
		number8Btn = (Button) findViewById(R.id.securityTwoKeypad_8);
		number9Btn = (Button) findViewById(R.id.securityTwoKeypad_9);
		backBtn = (Button) findViewById(R.id.securityTwoKeypad_back);
		
		// TYPE_NULL keeps the system soft keyboard from editing these fields, so digits arrive
		// only through the keypad buttons.
		passwordLetter1.setInputType(InputType.TYPE_NULL);
		passwordLetter2.setInputType(InputType.TYPE_NULL);
		passwordLetter3.setInputType(InputType.TYPE_NULL);
		passwordLetter4.setInputType(InputType.TYPE_NULL);
		
		// Attached after every findViewById above, because the listeners read the button fields
		// when clicked.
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
			// The digit written is the button's own label text, so the layout's labels decide the
			// characters compared against the first entry.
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
			// keeps its digit until the next key press overwrites it. For example, with focus on
			// empty field 4 after 1, 2, 3, back focuses field 3, and pressing 8 replaces the 3. On
			// field 1 it only clears.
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
		// Writes the digit into the first focused field and advances focus; only the press that
		// fills field 4 runs the comparison below, and a press with no field focused is ignored.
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
			
			// Creating the string of password for checking comparison and setting the password
			String passwordFinal = passwordLetter1.getText().toString() + passwordLetter2.getText().toString() +
								   passwordLetter3.getText().toString() + passwordLetter4.getText().toString();						
			
			// contentEquals compares characters exactly: a first entry of 1234 confirmed as 1234
			// matches, while 1243 does not and leads to the mismatch dialog.
			if ((passwordFirstTotal.contentEquals(passwordFinal)) == true) 
				passwordMatch = true;
			else
				passwordMatch = false;
			
			if (passwordMatch == true){
				// With a match but checkBoxStatus false, nothing is saved and the screen stays
				// open with all four digits shown.
				if (checkBoxStatus == true){		
					// The code is written before the MPortalMain flags are set and the screen
					// finishes, so the stored row is already in place when this activity closes.
					updateApplicationSecurity (checkBoxStatus, passwordFinal);
					MPortalMain.hasDeviceLock = true;
					MPortalMain.checkDevicePass = true;
					finish();
					}
			}
			else{							    
				// Display a password mismatch message
			    new AlertDialog.Builder(this)
			    	.setTitle(R. string. password_about)
			    	.setMessage(R. string. invalid_password_msg)
			    	.setPositiveButton(R. string. alert_dialog_ok, new DialogInterface. OnClickListener() {
			    		public void onClick(DialogInterface dialog, int which) {															    			
			    				// OK empties all four fields and returns focus to field 1 so the
			    				// whole confirmation is typed again; the first entry in
			    				// passwordFirstTotal is kept for the next comparison.
			    				passwordLetter4.setText("");
			    				passwordLetter3.setText("");
			    				passwordLetter2.setText("");
			    				passwordLetter1.setText("");							    						    														    				
			    				passwordLetter1.requestFocus();
			    		}
			    	})
			    	.setNegativeButton(R. string. alert_dialog_cancel, new DialogInterface. OnClickListener() {
			    		public void onClick(DialogInterface dialog, int which) {
			    				// Cancel closes this screen without saving; because
			    				// SecuritySetting1 finished itself when it started this one, the
			    				// first entry is dropped as well.
			    				finish();
								}
			    		})
			    	.show();
			    	}
		}	
	}
	
	/**
	 * Storing the application password and the lock status in the database
	 */
	private void updateApplicationSecurity (boolean checkStatus, String passwordFinal){
		// A fresh helper is opened for this single write and closed immediately; it receives the
		// flag and the four-digit string exactly as built in setEditTextContent.
		DataBaseHelper cyvaTo = new DataBaseHelper(this);
		cyvaTo.openDataBase();
	    cyvaTo.updateApplicationPassword(checkStatus, passwordFinal);		    
	    cyvaTo.close();
	}
	
	@Override
	protected void onStart (){
		// Retrieving the application security settings from the Database
		DataBaseHelper cyvaTo = new DataBaseHelper(this);
		// The settings are opened, read once and closed on every start, so a code saved by this
		// screen or elsewhere is seen on the next start.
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
		// Runs before super.onStop() and samples process importance as this screen stops; if a
		// process with this package name is still in the foreground, the flag stays false.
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
	 	   // flag is cleared first so SecurityHomeKey is shown once per return from the
	 	   // background.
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
	     // Zero means no foreground process had this package's name. This method only sets the
	     // flag; onStart clears it, either after showing SecurityHomeKey or when the stored lock
	     // is disabled.
	     if (totalForegroundApp == 0) 	     			 
	    	 backgroundApplication = true;	     
	 }	 	 

}
