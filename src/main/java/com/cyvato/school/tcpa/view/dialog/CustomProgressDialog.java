/*
 * Tracks a transfer in a progress dialog. When a start event of the listener's type arrives, a
 * timer asks the listener for a percentage every 100 ms and shows it. A matching completion, any
 * error event, or the Back key stops the timer and dismisses the dialog. A listener must be given,
 * because the event and key methods call it, and the TimerTask built in the constructor is the one
 * scheduled.
 */
package com.cyvato.school.tcpa.view.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

import com.cyvato.school.tcpa.event.TransferEvent;
import com.cyvato.school.tcpa.event.TransferEventListener;

import java.util.Timer;
import java.util.TimerTask;

public class CustomProgressDialog extends ProgressDialog implements TransferEventListener{

	private CustomProgressDialogListener listener = null;
	private TimerTask updateTask;
	private Timer updateTimer;
	private TransferEvent event;
	
	public CustomProgressDialog(Context context,CustomProgressDialogListener listener){
		super(context);
		this.listener = listener;
		updateTask = createUpdateTask();
	}
	
	private TimerTask createUpdateTask(){
		final CustomProgressDialog mProgressDialog = this;
		TimerTask task = new TimerTask(){

			@Override
			public void run() {
				if(listener!=null){
					// Runs on the timer's thread and passes the event that transferStarted stored.
					int percentage = listener.onTransferring(mProgressDialog.event);
					mProgressDialog.setProgress(percentage);
				}
			}
			
		};
		return task;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			Log.d("CyvaTo","Custom Progress Bar KEY BACK Stop!");
			listener.onCancel(this);
			clearTimer();
			dismiss();
		}	
		// Returning true consumes every key, not only Back, so no key reaches the default dialog
		// handling.
		return true;
	};
	
	public interface CustomProgressDialogListener {
			 
		   public int onTransferring(TransferEvent event);
		   public void onCancel(CustomProgressDialog progressDialog);
		   public void onError(CustomProgressDialog progressDialog);
		   public int getTransferEventType();
	}
	
	@Override
	public void transferStarted(TransferEvent event) {
		if(event.getEventType()==listener.getTransferEventType()){
			this.event = event;
			Log.d("CyvaTo","Custom Progress Dialog get TransferStartEvent");
			updateTimer = new Timer();
			updateTimer.schedule(updateTask, 0, 100);
		}
	}

	@Override
	public void transferErrorHandle(TransferEvent event){
		listener.onError(this);
		clearTimer();
		dismiss();
	}

	@Override
	public void transferCompleted(TransferEvent event) {
		if(event.getEventType()==listener.getTransferEventType()){
			Log.d("CyvaTo","Custom Progress Dialog get TransferCompleteEvent");
			clearTimer();
			dismiss();
		}
	}
	
	/**
	 * A null timer means no matching start event ever arrived, so there is nothing to cancel.
	 */
	private void clearTimer(){
		if(updateTimer!=null){
			updateTimer.cancel();
		}
	}
	
}
