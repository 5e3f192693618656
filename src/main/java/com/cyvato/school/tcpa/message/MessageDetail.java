/*
 * Shows one message from the message center list, picked by the "position" extra, adds a detail
 * row for it to msgLayout, and lets the user delete it on the server. Deleting goes from a confirm
 * dialog to deleteMsg and then the DeleteMsg task, which writes isDeleted in the background and
 * shows a success or retry dialog on the UI thread. onPause and onResume share the stillInThisPage
 * and change flags with the static MPortalMain lock flags. Together they decide whether coming
 * back to this screen should open SecurityNo. Starting one of this screen's own target activities
 * sets change first, so that pause does not count as leaving the page.
 */
package com.cyvato.school.tcpa.message;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.cyvato.school.tcpa.MPortalMain;
import com.cyvato.school.tcpa.OttWebView;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.ResourceList;
import com.cyvato.school.tcpa.SecurityNo;
import com.cyvato.school.tcpa.ViewManager;
import com.cyvato.school.tcpa.util.CM4allAPI;
import com.cyvato.school.tcpa.widget.CustomLinkTextView;

import java.util.HashMap;

public class MessageDetail extends SherlockActivity {
	private ImageView ivBack,ivDelete;
	private TextView tvTitle;
	int position; //index of the message in the message center list
	/**
	 * Row taken from the shared message list; getMsgContent reads MESSAGE, DIR_PATH and DATE from
	 * it, and DeleteMsg reads SN.
	 */
	private HashMap<String, Object> map = new HashMap<String, Object>();
	
	private LinearLayout msgLayout;
	private RelativeLayout parentView;
	private Dialog dialog;
	/**
	 * stillInThisPage is true when the last pause was not caused by this screen's own navigation;
	 * change marks a pause that this screen started itself.
	 */
	private boolean stillInThisPage=false, change=false;
	/**
	 * Set from the server's delete result; once true, the delete button no longer opens a dialog.
	 */
	boolean isDeleted = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_detail);
		ViewManager.register(this);
		try{
			// A missing extra yields 0, so the first message is shown.
			position = getIntent().getIntExtra("position", 0);
		}catch(Exception e){
			e.printStackTrace();
		}
		// init must run first, because getMsgContent writes into tvTitle and msgLayout, which init
		// looks up.
		init();
		
		getMsgContent();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("here", "onResume");
		// The lock screen opens only if a device lock exists, the passcode has not been checked,
		// and the last pause was an outside one.
		if(MPortalMain.hasDeviceLock==true && MPortalMain.checkDevicePass==false && stillInThisPage==true){
			change=true;
			startActivity(new Intent(this, SecurityNo.class));
		}	
		// Whichever branch ran, the flag is cleared here so the next pause is judged afresh.
		change=false;

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("here", "onPause");
		// A pause started by this screen keeps the lock off for the return; any other pause clears
		// the passcode check and arms the lock for the next onResume.
		if(change==true){
			stillInThisPage=false;
		}else{
			MPortalMain.checkDevicePass=false;
			stillInThisPage=true;
		}
	}


	private void init(){
		
		msgLayout=(LinearLayout)findViewById(R.id.msgLayout);
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		ivBack =(ImageView)findViewById(R.id.ivBack);
		ivDelete =(ImageView)findViewById(R.id.ivDelete);
		ivBack.setOnClickListener(
			new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					ViewManager.unRegister(MessageDetail.this);
					finish();
				}
		
		});
		
		ivDelete.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Stops a second confirm dialog from stacking on an open one, and stops deleting a
				// message that is already deleted.
				if (!isDeleted && (dialog==null || !dialog.isShowing())) {
					// The positive button, labelled cancel, only closes the dialog; the negative
					// button, labelled delete, starts the delete.
					dialog = new AlertDialog.Builder(MessageDetail.this)
					.setTitle(R.string.alert_dialog_delete_msg)
					.setPositiveButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
					
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					})
					.setNegativeButton(R.string.alert_dialog_delete,
							new DialogInterface.OnClickListener() {
					
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							deleteMsg();
						}
					}).create();
					dialog.show();
				}
				
			}
			});
		
	}

	private void deleteMsg() {
			DeleteMsg task = new DeleteMsg();
		   	// Runs on the thread pool executor; doInBackground ignores the empty string argument.
		   	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}
	    
	    private void getMsgContent(){
	    	// Throws if position is outside the shared list; each toString below also throws if
	    	// its key is missing from the row.
	    	map=MPortalMain.mi.getMsgCenter().list.get(position);
	    	
	    	String publisher=this.getResources().getString(R.string.msg);
	    	
	    	String msg=map.get("MESSAGE").toString();
	    	final String link=map.get("DIR_PATH").toString();
	    	String date=map.get("DATE").toString();

	        tvTitle.setText(publisher);
	        
	        parentView=(RelativeLayout) getLayoutInflater().inflate(R.layout.message_detail_item, null);
	        TextView tvDateTime=(TextView)parentView.findViewById(R.id.msgDateTime);	        
	        	        
	        tvDateTime.setText(date);
	        
	        CustomLinkTextView tvMsg=(CustomLinkTextView)parentView.findViewById(R.id.msg);
	        ImageButton btnGo=(ImageButton)parentView.findViewById(R.id.btnGo);
	        	        
	        // A blank or whitespace-only DIR_PATH means there is no resource link, so links found
	        // inside the text are made clickable instead. Otherwise both the text and the go
	        // button open ResourceList with DIR_PATH as the data URI.
	        if(link.trim().equals("")){
	        	tvMsg.GenerateLink(msg);
	        	
	        	tvMsg.setTextLinkClickListener(new CustomLinkTextView.TextLinkClickListener() {
	    			          @Override
	    			          public void onTextLinkClick(View textView, String clickedString) {
	    			        	  	Intent it=new Intent(MessageDetail.this,OttWebView.class);			        	  	
	    			        	  	it.putExtra("url", clickedString);
	    			        	  	// Marks this pause as the screen's own navigation, so
	    			        	  	// returning from the web view does not open the lock screen.
	    			        	  	change=true;
	    			              	startActivity(it);
	    			          }
	        			}); 
	        	btnGo.setVisibility(View.GONE);
	        	
	        }else{
	        	
	        	btnGo.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
							Uri uri = Uri.parse(link);   	    
							 Intent intent = new Intent(MessageDetail.this, ResourceList.class);    	    
							 intent.setData(uri);  
							 change=true;
							 startActivity(intent);
						}
				});
	        	tvMsg.setText(msg);
	        	tvMsg.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
							Uri uri = Uri.parse(link);   	    
							Intent intent = new Intent(MessageDetail.this, ResourceList.class);    	    
							intent.setData(uri);  
							change=true;
							startActivity(intent);
					}
				});
	        }
	        msgLayout.addView(parentView);
	    }
	    

		/**
		 * Back works like the back icon: it unregisters from ViewManager, finishes, and reports
		 * the key as handled; every other key goes to the default handling.
		 */
		@Override
	    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
			//이벤트 처리를 완료 한 경우는 true,아니면 false를 반환.
			boolean stsRet = false;
			
	        switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        	ViewManager.unRegister(this);
	            finish();
	        	stsRet = true;
	        	break;
	        default:
	        	stsRet = super.onKeyDown(keyCode, event);
	        }
	        return stsRet;
		}
		/*============================= 异步处理Task ==================================*/
		
		class DeleteMsg extends AsyncTask<String , String , String>{
			/**
			 * Modal progress dialog that stays up while the request runs.
			 */
			ProgressDialog progressDialog = null;
			protected void onPreExecute ()	
			{
				super.onPreExecute();
				progressDialog = new ProgressDialog(MessageDetail.this);	
				progressDialog.setMessage(getResources().getString(R.string.msg_progress_loading));
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			@Override
			protected String doInBackground(String... args) {
				// SN must parse as an int; the result lands in the activity's shared isDeleted
				// field, which onPostExecute then reads on the UI thread.
				isDeleted = CM4allAPI.getInstance().deleteMessage(Integer.parseInt(map.get("SN").toString()));
				return null;
			}
			@Override
			protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if(progressDialog != null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					
					if (isDeleted){
						// Hides the deleted row at once; the success dialog's button closes the
						// screen.
						if (parentView!=null) parentView.setVisibility(View.GONE);
						dialog = new AlertDialog.Builder(MessageDetail.this)
						.setTitle(getResources().getString(R.string.del_msg_success))
						.setPositiveButton(getResources().getString(R.string.back_to_msg_list),
								new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
									finish();
							}
						}).create();
					}else{
						// On failure the negative button, labelled try again, calls deleteMsg,
						// which starts a fresh task, since an AsyncTask instance can run only
						// once.
						dialog = new AlertDialog.Builder(MessageDetail.this)
						.setTitle(getResources().getString(R.string.del_msg_fail))
						.setPositiveButton(R.string.alert_dialog_cancel,
								new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
						})
						.setNegativeButton(getResources().getString(R.string.try_again),
								new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								deleteMsg();
							}
						}).create();
					}
					dialog.show();
				}
		}
}
