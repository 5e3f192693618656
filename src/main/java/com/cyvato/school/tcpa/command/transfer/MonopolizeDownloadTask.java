/*
 * Downloads a single file on its own daemon thread while a progress dialog follows it. The
 * constructor builds the dialog and registers it as a transfer listener; execute shows the dialog
 * and starts the thread, which runs the command and then postExecute. postExecute sends arg1 0
 * after an error, arg1 1 with the local folder path on success, and nothing after a cancel, then
 * unregisters the dialog. The dialog's onCancel and onError callbacks set the flags, unregister
 * and stop the command and thread. Progress values use the same kilobyte conversion as the
 * dialog's maximum.
 */
package com.cyvato.school.tcpa.command.transfer;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.ResourceList;
import com.cyvato.school.tcpa.command.Command;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.event.TransferEvent;
import com.cyvato.school.tcpa.view.dialog.CustomProgressDialog;

public class MonopolizeDownloadTask  implements CustomProgressDialog.CustomProgressDialogListener {
	private CustomProgressDialog openFileProgressDialog;
	private Handler mOpenfileHandler=null;
	private String filePath=null;
	private String fileName="";
	private DomainController domain = null; // domain controller
	private Command mDownloadCommand = null;
	private Thread donwloadThread = null;
	private ResourceList mainWin = null;
	protected boolean downloadReady = false;
	private volatile boolean cancelFlag = false;
	private boolean errorFlag = false;
    private long preciseSize;
    
	public MonopolizeDownloadTask(ResourceList aMainWin, Command downloadCommand,DomainController aDomain,
			Handler openfileHandler,String aFileName, String aServerFileFolder,long aFileSize){
		mainWin = aMainWin;
		mDownloadCommand = downloadCommand;
		domain = aDomain;
		mOpenfileHandler=openfileHandler;
		fileName=aFileName;
		// Local root plus the server folder; sent as the message object on success.
		filePath = DomainController.getLocalRootPath()+aServerFileFolder;
		preciseSize=aFileSize;
		
		preExecute();
	}
	
	private void preExecute(){
        android.util.Log.d("ResourceList", "showOpenDialog");
		openFileProgressDialog = new CustomProgressDialog(mainWin, this);
		openFileProgressDialog.setProgress(0);
		openFileProgressDialog
				.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		openFileProgressDialog.setMessage(new StringBuilder(String.valueOf(fileName))
				.append(" ").append(
						mainWin.getResources().getString(
								R.string.msg_progress_opening)).toString());
		openFileProgressDialog.setCancelable(true);
		// Example: 5000 bytes gives a maximum of 4, while 800 bytes stays 800.
		openFileProgressDialog.setMax(changeToKb(preciseSize));
		domain.addTransferEventListener(openFileProgressDialog);
	}
	
	// 超過1024時換算為KB
	private int changeToKb(long preciseSize){
		// Strictly greater, so exactly 1024 stays 1024.
		if(preciseSize>1024){
			return (int)(preciseSize/1024);
			 
		}else{
			return  (int)preciseSize;
		}
	}
	
	/**
	 * Synchronized so a cancel and an error stop the command one after the other.
	 */
	synchronized public void stopDownloadCommand(){
		android.util.Log.d("CyvaTo", "DownloadTask onCanceled!");
		if(mDownloadCommand != null)
			mDownloadCommand.stop();
		
		stopDownloadThread();
	}
	
	private void stopDownloadThread(){
		if(donwloadThread!=null){
			Thread killThread = donwloadThread;
			// The field is cleared before interrupting so a second stop finds nothing to
			// interrupt.
			donwloadThread = null;
			killThread.interrupt();
		}
	}
	
	public Boolean execute() {
		openFileProgressDialog.show();
		donwloadThread= new Thread(new Runnable() {
			
			public void run() {
				mDownloadCommand.execute();
				postExecute();
			}
		});
		
		// A daemon thread does not keep the process alive.
		donwloadThread.setDaemon(true);
		donwloadThread.start();
		
		return true;
		
	}
	
	
	 /**
	  * Runs on the download thread after execute returns, whether it ended normally, by error or
	  * by cancel.
	  */
	 private void postExecute(){
			Message msgFinishFilePath=new Message();			
			
			if (errorFlag){			
				msgFinishFilePath.arg1=0;
				mOpenfileHandler.sendMessage(msgFinishFilePath);					
			}else{
				// After a cancel no message is sent.
				if(cancelFlag){
					
				}else{
					mainWin.updateSelectedFileHistory();
					msgFinishFilePath.obj=filePath;
					msgFinishFilePath.arg1=1;
					mOpenfileHandler.sendMessage(msgFinishFilePath);					
				}				
			}
			domain.removeTransferEventListener(openFileProgressDialog);

	    }
	
  
	public void onCancel(CustomProgressDialog dialog) {
		cancelFlag =true;
		domain.removeTransferEventListener(openFileProgressDialog);
		// Informs the main window of the cancelled file name before the command is stopped.
		mainWin.cancelMonopolizeDownloadFile(fileName);
		stopDownloadCommand();
	}


	public int onTransferring(TransferEvent event) {	
		return changeToKb(event.getReadedSize());
	}

	public int getTransferEventType() {
		// Returns 2; the queued download and upload tasks use 1 and 0.
		return 2;
	}

	@Override
	public void onError(CustomProgressDialog dialog) {
		errorFlag=true;
		domain.removeTransferEventListener(openFileProgressDialog);
		stopDownloadCommand();
		
	}

}
