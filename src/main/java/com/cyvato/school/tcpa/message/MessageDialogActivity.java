/*
 * A title-less activity that shows a message layout with two buttons, each of which simply
 * finishes the activity.
 */
package com.cyvato.school.tcpa.message;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cyvato.school.tcpa.R;

public class MessageDialogActivity extends Activity {	
	private static final String tag = "MessageDialogActivity";
	TextView msgtv;
	
	Button okBtn, cancelBtn;
	
	private View.OnClickListener onBtnClick = new View.OnClickListener() {
		public void onClick(View v) {	
			finish();
		}
	};
	
	private View.OnClickListener cancelBtnClick = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why this call comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_dailog_activity);		
		// findview must come before setlistener, because the listeners are attached to the buttons
		// it looks up.
		findview();
		setlistener();
	}


	private void findview() {
		msgtv = (TextView) findViewById(R.id.msgtv);
		okBtn = (Button) findViewById(R.id.okBtn);	
		cancelBtn = (Button) findViewById(R.id.cancelBtn);	
		
	}
	
	private void setlistener() {				
		
		okBtn.setOnClickListener(onBtnClick);
		cancelBtn.setOnClickListener(cancelBtnClick);
	}




}
