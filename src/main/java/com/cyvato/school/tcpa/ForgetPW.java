/*
 * Activity for requesting a password-reset mail. A tap on submit hides the keyboard and trims the
 * typed e-mail. If the result is not empty, it runs ForgetRequest on the thread pool; otherwise a
 * short hint toast appears. ForgetRequest shows a cancelable progress dialog and posts four
 * tag/value pairs in the background. Back on the UI thread, it dismisses the dialog and shows an
 * alert chosen by whether the trimmed reply is exactly "1". The progress dialog is kept in an
 * activity field so the inner task can dismiss it.
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForgetPW extends Activity{
	
	private EditText email_edit = null;
	private Button submitBtn = null;
	/**
	 * Assigned in ForgetRequest.onPreExecute and dismissed in onPostExecute. It stays null until
	 * the first request.
	 */
	private ProgressDialog waitDialog = null;
	private String tag = "ForgetPW";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.forget_pw_layout);
		this.findviews();
		this.setlistener();
	}

	@Override
	public void onResume() {
	    super.onResume();
	}
	
	private void findviews(){
		email_edit = (EditText)this.findViewById(R.id.email_edit);
		submitBtn = (Button)this.findViewById(R.id.submitBtn);
	}
	
	private void setlistener(){
		submitBtn.setOnClickListener(submitBtnClick);
	}
	
	private View.OnClickListener submitBtnClick = new View.OnClickListener(){
		public void onClick(View view){
			closeKB(email_edit);
			
			// Concatenating with "" turns the Editable into a String. A field holding only spaces
			// trims to empty and gets the hint toast instead of a request.
			String mail_content = (email_edit.getText() + "").trim();
			if(!"".equals(mail_content)){
				ForgetRequest forgetRequest = new ForgetRequest();
		        // Each accepted tap starts its own task on the shared thread pool.
		        forgetRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mail_content);
			}else{
				Toast.makeText(ForgetPW.this,getResources().getString(R.string.forget_pass_hint), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Only the first argument is used. The outcome reaches onPostExecute through the response
	 * field, not through the returned value, which is always null.
	 */
	class ForgetRequest extends AsyncTask<String, String, String>{
		String email = "";
		String response = "";
		JSONArray array = new JSONArray();
		
		@Override
		protected void onPreExecute(){
			// The last two arguments make the dialog indeterminate and cancelable, so Back can
			// close it while the request keeps running.
			waitDialog = ProgressDialog.show(ForgetPW.this,
					getResources().getString(R.string.dialog_title),
					getResources().getString(R.string.dialog_in_progress), true, true);
		}
		
		@Override
		protected String doInBackground(String...arg){
			try {
				email = arg[0];
				
				
				HttpToolkit tk = new HttpToolkit();
				String url = "https://portal.example/home/index.php";
				
				// Each request parameter is a {tag, value} object. The array holds four of them in
				// this order: option, format, task, email.
				JSONObject object = new JSONObject();
				object.put("tag", "option");
				object.put("value", "com_users");
				JSONObject object2 = new JSONObject();
				object2.put("tag", "format");
				object2.put("value", "xmlrpc");
				JSONObject object3 = new JSONObject();
				object3.put("tag", "task");
				object3.put("value", "pwreset.RemindSend");
				JSONObject object4 = new JSONObject();
				object4.put("tag", "email");
				object4.put("value", email);
				
				array.put(object);
				array.put(object2);
				array.put(object3);
				array.put(object4);
				
				response = tk.send_post_multi(url, array).trim();
			} catch (Exception e) {
				// On any failure response keeps its initial empty value, and onPostExecute then
				// shows the error message.
				Log.w(tag, "重設密碼失敗, " + e.getMessage());
			}
			
	        return null;
		}
		
		@Override
		public void onPostExecute(String result){
			if(waitDialog != null && waitDialog.isShowing()){
				waitDialog.dismiss();
			}
			
			// No alert is built for an activity that is already finishing, so no dialog is
			// attached to a window that is going away.
			if(ForgetPW.this.isFinishing()){
				return;
			}
			
			AlertDialog.Builder alert = new AlertDialog.Builder(ForgetPW.this); 
			alert.setTitle(getResources().getString(R.string.pw_reset_title)); 
			
			if("1".equals(response)){
				alert.setMessage(getResources().getString(R.string.pw_reset_mail_notify));
			}
			else{
				alert.setMessage(getResources().getString(R.string.pw_reset_mail_error));
			}
			
			alert.setPositiveButton(getResources().getString(R.string.alert_dialog_ok),
					new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Only a confirmed reset closes the screen. After an error the user
                            // stays on it to correct the address.
                            if("1".equals(response)){
                            	ForgetPW.this.finish();
                            }
                        }
                    });
			
			alert.setCancelable(true);
			alert.show();
		}
	}
	
	private void closeKB(View v){
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
}
