/*
 * Runs controller.login() on a background thread behind a spinner, then posts to a Handler so that
 * finishLogin runs on the thread that built the object. On failure it shows a centered custom
 * toast; on success it sends message 1 to afterLoginHandler, which must be set before login is
 * called. The Cancel button sets isCancel, interrupts the thread, unregisters the activity and
 * finishes it, and isCancel then suppresses both outcomes.
 */
package com.cyvato.school.tcpa.view.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.ViewManager;
import com.cyvato.school.tcpa.domain.DomainController;

public class DomainControllerLoginProgressDialog {
	
	Activity context = null;
	ProgressDialog dialog = null;
	DomainController controller = null;
	Handler afterLoginHandler = null;
	Handler finishLogin = null;
	boolean isCancel = false;
	public DomainControllerLoginProgressDialog(Activity c,DomainController controller){
		context = c;
		this.controller = controller;
		initDialog();
		initFinishLoginHandler();
	}
	
	private void initDialog(){
		
	    dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(context.getResources().getString(R.string.msg_progress_login));
		// Back presses and outside touches do not close the dialog, so the Cancel button is the
		// only way out while the login is running.
		dialog.setCancelable(false);
		dialog.setButton(context.getResources().getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
				  isCancel = true;
				  loginThread.interrupt();
					ViewManager.unRegister(context);
					context.finish();
			  }
		});
		
	}
	
	private void initFinishLoginHandler(){
		// Created in the constructor, so it binds to the constructing thread's looper; the content
		// of the message is ignored.
		finishLogin = new Handler(){
			
			@Override
			public void handleMessage(Message msg) {
				finishLogin();
			}
			
		};
	}
	
	private void finishLogin(){

		// After Cancel the dialog may already be gone, which is why the showing check comes first.
		if(dialog!=null && dialog.isShowing()){
			dialog.dismiss();
		}
		if(!isCancel){
			if(!controller.isLogin()){
				Log.w("debug_tag", "登入失敗");
				LayoutInflater inflater = context.getLayoutInflater();
				View layout = inflater.inflate(R.layout.toast,
				                               (ViewGroup) context.findViewById(R.id.ToastLayout));

				Toast toast = new Toast(context);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(layout);
				toast.show();
			}else{
				if(!isCancel)
					afterLoginHandler.sendEmptyMessage(1);
			}
		}
	}
	
	public void login(){
		dialog.show();
		doDomainLogin();
	}
	
	private void doDomainLogin(){
		this.loginThread.start();
		
	}

	/**
	 * finishLogin is messaged after controller.login() returns, whatever the result; the outcome
	 * is read back from controller.isLogin().
	 */
	private Thread loginThread = new Thread(new Runnable() {
		@Override
		public void run() {
			controller.login();
			finishLogin.sendEmptyMessage(0);
		}
	});
	
	public DomainControllerLoginProgressDialog setAfterLoginHandler(Handler handler){
		afterLoginHandler = handler;
		return this;
	}
	
}
