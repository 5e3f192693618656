/*
 * Shows a four-digit lock screen: ten on-screen keypad buttons write digits into four read-only
 * boxes, moving focus box by box, and a back button clears and steps back. Which box has focus is
 * the only record of how far entry has got. After the fourth digit, the four boxes are joined and
 * compared with the password read from the database through DataBaseHelper. A match finishes the
 * activity, and a mismatch shows an alert whose OK clears every box and returns focus to the
 * first. The hardware back key is consumed, so leaving this screen requires the right code.
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.cyvato.school.tcpa.service.ApplicationSecurity;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;

public class SecurityHomeKey extends Activity
{
	private EditText passwordLetter1 = null;
	private EditText passwordLetter2 = null;
	private EditText passwordLetter3 = null;
	private EditText passwordLetter4 = null;
	public boolean checkBoxStatus = false;
	public int checkBoxStatusNumber = 0;
	public String applicationPassword = "";
	private Button number0Btn = null;
	private Button number1Btn = null;
	private Button number2Btn = null;
	private Button number3Btn = null;
	private Button number4Btn = null;
	private Button number5Btn = null;
	private Button number6Btn = null;
	private Button number7Btn = null;
	private Button number8Btn = null;
	private Button number9Btn = null;
	private Button backBtn = null;
	public int[] keyCodeZeroToNine = { KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9 };
	public int keyCodeEnter = KeyEvent.KEYCODE_ENTER;
	public int editTextBoxIndex = 0;
	public boolean reumeOnHomeKey = false;
	/**
	 * Replaced by verifyApplicationSecurity before getPassword is ever read.
	 */
	public ApplicationSecurity applicarionSecurity = new ApplicationSecurity();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("why","SecurityHomeKey onCreate");
		setContentView(R.layout.security_home_key);
		passwordLetter1 = (EditText)findViewById(R.id.unLockHomekeyPwd1);
		passwordLetter2 = (EditText)findViewById(R.id.unLockHomekeyPwd2);
		passwordLetter3 = (EditText)findViewById(R.id.unLockHomekeyPwd3);
		passwordLetter4 = (EditText)findViewById(R.id.unLockHomekeyPwd4);
		number0Btn = (Button)findViewById(R.id.HomekeyKeypad_0);
		number1Btn = (Button)findViewById(R.id.HomekeyKeypad_1);
		number2Btn = (Button)findViewById(R.id.HomekeyKeypad_2);
		number3Btn = (Button)findViewById(R.id.HomekeyKeypad_3);
		number4Btn = (Button)findViewById(R.id.HomekeyKeypad_4);
		number5Btn = (Button)findViewById(R.id.HomekeyKeypad_5);
		number6Btn = (Button)findViewById(R.id.HomekeyKeypad_6);
		number7Btn = (Button)findViewById(R.id.HomekeyKeypad_7);
		number8Btn = (Button)findViewById(R.id.HomekeyKeypad_8);
		number9Btn = (Button)findViewById(R.id.HomekeyKeypad_9);
		backBtn = (Button)findViewById(R.id.HomekeyKeypad_back);
		// TYPE_NULL keeps the soft keyboard away, so digits arrive only through the keypad buttons
		// while the boxes can still hold focus.
		passwordLetter1.setInputType(InputType.TYPE_NULL);
		passwordLetter2.setInputType(InputType.TYPE_NULL);
		passwordLetter3.setInputType(InputType.TYPE_NULL);
		passwordLetter4.setInputType(InputType.TYPE_NULL);
		setNumberBtnListener();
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
		
    private View.OnClickListener Number0BtnClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		// The button's label text is what gets entered, so the layout's labels decide each
    		// digit.
    		setEditTextContent(number0Btn.getText().toString());
    	}
    };
    
    private View.OnClickListener Number1BtnClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		setEditTextContent(number1Btn.getText().toString());
    	}
    };
    
    private View.OnClickListener Number2BtnClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		setEditTextContent(number2Btn.getText().toString());
    	}
    };
    
    private View.OnClickListener Number3BtnClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		setEditTextContent(number3Btn.getText().toString());
    	}
    };
    
    private View.OnClickListener Number4BtnClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		setEditTextContent(number4Btn.getText().toString());
    	}
    };
    
    private View.OnClickListener Number5BtnClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		setEditTextContent(number5Btn.getText().toString());
    	}
    };
    
    private View.OnClickListener Number6BtnClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		setEditTextContent(number6Btn.getText().toString());
    	}
    };
    
    private View.OnClickListener Number7BtnClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		setEditTextContent(number7Btn.getText().toString());
    	}
    };
    
    private View.OnClickListener Number8BtnClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		setEditTextContent(number8Btn.getText().toString());
    	}
    };
    
    private View.OnClickListener Number9BtnClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		setEditTextContent(number9Btn.getText().toString());
    	}
    };
    
    private View.OnClickListener backBtnClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		// From box 1, back only clears it; from box n, it clears box n and focuses box n-1 but
    		// leaves that box's digit, which the next keypad press then overwrites.
    		if(passwordLetter1.hasFocus())
    		{
    			passwordLetter1.setText("");
    		}
    		else if(passwordLetter2.hasFocus())
    		{
    			passwordLetter2.setText("");
    			passwordLetter1.requestFocus();
    		}
    		else if(passwordLetter3.hasFocus())
    		{
    			passwordLetter3.setText("");
    			passwordLetter2.requestFocus();
    		}
    		else if(passwordLetter4.hasFocus())
    		{
    			passwordLetter4.setText("");
    			passwordLetter3.requestFocus();
    		}
    	}
	};
	
	private void setEditTextContent(String btnNumber) {
		
		// Only the first focused box in order 1 to 4 takes the digit; if none has focus, the press
		// is ignored.
		if(passwordLetter1.hasFocus())
    	{
    		passwordLetter1.setText(btnNumber);
    		passwordLetter2.requestFocus();
    	}
    	else if(passwordLetter2.hasFocus())
    	{
    		passwordLetter2.setText(btnNumber);
    		passwordLetter3.requestFocus();
    	}
    	else if(passwordLetter3.hasFocus())
    	{
    		passwordLetter3.setText(btnNumber);
    		passwordLetter4.requestFocus();
    	}
    	else if(passwordLetter4.hasFocus())
    	{
    		passwordLetter4.setText(btnNumber);
    		// Joins the boxes in order, so digits 1, 2, 3 and 4 give "1234".
    		String password = passwordLetter1.getText().toString()+passwordLetter2.getText().toString()+passwordLetter3.getText().toString()+passwordLetter4.getText().toString();
    		// Reads the stored password again on every fourth digit, so a change in the database
    		// takes effect on the next attempt.
    		verifyApplicationSecurity();
    		String dbPassword = applicarionSecurity.getPassword().toString();
    		// contentEquals requires an exact, case-sensitive match of the whole string.
    		if(dbPassword.contentEquals(password)){
    			finish();
    		}
    		else{
    			new AlertDialog.Builder(this)
    			.setTitle( R.string.password_about )
    			.setMessage( R.string.unlock_homekey_msg )
    			.setPositiveButton(R.string.alert_dialog_ok,
    		        new DialogInterface.OnClickListener()
    		        {
    		            public void onClick( DialogInterface dialog, int which )
    		            {
    		            	// Clears all four boxes and focuses the first, so entry starts over.
    		            	passwordLetter4.setText("");
    		            	passwordLetter3.setText("");
    		            	passwordLetter2.setText("");
    		            	passwordLetter1.setText("");
    		            	passwordLetter1.requestFocus();
    		            }
    		        }
    				).show();
    		}
    	}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
        {
			// Returning true consumes the back key, so it never reaches the default handling that
			// would close the activity.
			return true;
        }
		return super.onKeyDown( keyCode, event );
	}
	
	private void verifyApplicationSecurity() {
		Log.i("why","SecurityHomeKey verifyApplicationSecurity");
		// The database is opened, read once and closed each time, so no connection stays open
		// between attempts.
		DataBaseHelper cyvaTo = new DataBaseHelper( this );
		
		cyvaTo.openDataBase();
		applicarionSecurity =  cyvaTo.selectApplicationSecurity();
		cyvaTo.close();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Starts the analytics session that onStop ends.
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
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
