/*
 * Process-wide holder that queues download and upload commands and keeps one background task per
 * direction draining its queue. newInstance creates it lazily; getInstance returns null before
 * that or after release, which stops both transfers. download and downloadEX check external
 * storage, add a command, then reuse the current task or make a new one when none exists, it has
 * finished or it was cancelled, and execute it unless it is already running. The monopolize
 * methods skip the queues, each starting one MonopolizeDownloadTask whose result goes to the given
 * handler. The stop methods act only on a running task that has not been cancelled.
 */
package com.cyvato.school.tcpa.command.transfer;

import android.os.AsyncTask.Status;
import android.os.Environment;
import android.os.Handler;

import com.cyvato.school.tcpa.AbstractListActivity;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.ResourceList;
import com.cyvato.school.tcpa.command.Command;
import com.cyvato.school.tcpa.command.DownloadFileCommand;
import com.cyvato.school.tcpa.command.DownloadFileCommandEX;
import com.cyvato.school.tcpa.command.UploadFileCommand;
import com.cyvato.school.tcpa.util.AppUtils;
import com.cyvato.school.tcpa.util.PathUtils;

import java.util.LinkedList;
import java.util.Queue;

public class TransferController {

	private static TransferController instance = null;

	/**
	 * Each queue is shared with its task, which polls it while running.
	 */
	private Queue<Command> downloadQueue = null;
	private Queue<Command> uploadQueue = null;

	private BackgroundTransferTask downloadTask = null;
	private BackgroundTransferTask uploadTask = null;
	private MonopolizeDownloadTask openTask=null;

	protected TransferController() {
		downloadQueue = new LinkedList<Command>();
		uploadQueue = new LinkedList<Command>();

		downloadTask = null;
		uploadTask = null;
		openTask=null;
	}

	/**
	 * Returns the existing instance if one exists.
	 */
	public static TransferController newInstance() {
		if (instance == null)
			instance = new TransferController();

		return instance;
	}

	public static TransferController getInstance() {
		return instance;
	}

	/**
	 * Stops both transfers before dropping the instance.
	 */
	public static void release() {
		if (instance != null)
			instance.stopTransfer();

		instance = null;
	}

	public void download(ResourceList mainWin, 
						 String aAbsPath,
						 String aDavPath,
						 long aModifiedTime,
						 long aModifiedSize) {

		// 如果有sd卡	
		if (isStorageExist(mainWin, aDavPath)) {
			DownloadFileCommand command = new DownloadFileCommand(mainWin.getDomain(),
					 											  aAbsPath,
					 											  aDavPath, 
					 											  aModifiedTime,
					 											  aModifiedSize,
					 											  false);
			// Added before the task check so a running task's loop picks it up from the shared
			// queue.
			downloadQueue.add(command);

			// An AsyncTask can be executed only once, so a finished or cancelled task is replaced
			// by a new one.
			if (downloadTask == null
					|| downloadTask.getStatus() == Status.FINISHED
					|| downloadTask.isCancelled()) {
				downloadTask = new DownloadTransferTask(mainWin,
						mainWin.getIntent(), mainWin.getDomain(), mainWin
								.getHandler());
			}

			// A pending task is started on the queue; a running one is left alone since it already
			// drains the same queue.
			if (downloadTask.getStatus() != Status.RUNNING) {
				downloadTask.execute(downloadQueue);
			}
		}
	}
	
	public void downloadEX(ResourceList mainWin, 
			 			   String aAbsPath,
			 			   String aDavPath,
			 			   long aModifiedTime,
			 			   long aModifiedSize,
			 			   String targetFolder) {

		// 如果有sd卡
		if (isStorageExist(mainWin, aDavPath)) {
			DownloadFileCommandEX command = new DownloadFileCommandEX(mainWin.getDomain(),
																	  aAbsPath,
																	  aDavPath, 
																	  aModifiedTime,
																	  aModifiedSize,
																	  false,
																	  targetFolder);
			// Same queueing and task reuse as download.
			downloadQueue.add(command);

			if (downloadTask == null
					|| downloadTask.getStatus() == Status.FINISHED
					|| downloadTask.isCancelled()) {
				downloadTask = new DownloadTransferTask(mainWin,
														mainWin.getIntent(),
														mainWin.getDomain(),
														mainWin.getHandler());
			}

			if (downloadTask.getStatus() != Status.RUNNING) {
				downloadTask.execute(downloadQueue);
			}
			
		}
	}

	/**
	 * Unlike the downloads, uploads do not check external storage.
	 */
	public void upload(
			AbstractListActivity mainWin,
			String aFilePath,
			String aTmpFilePath) {

		UploadFileCommand command = new UploadFileCommand(aFilePath, aTmpFilePath,
				mainWin.getDomain());

		uploadQueue.add(command);

		if (uploadTask == null || uploadTask.getStatus() == Status.FINISHED
				|| uploadTask.isCancelled()) {
			uploadTask = new UploadTransferTask(mainWin, mainWin.getIntent(),
					mainWin.getDomain(), mainWin.getHandler());
		}

		if (uploadTask.getStatus() != Status.RUNNING) {
			uploadTask.execute(uploadQueue);
		}
	}
	
	public void monopolizeOpenFile(ResourceList mainWin,String fileName,String serverFileFolder,String davPath,long serverFileModificationDate,long fileSize){
		monopolizeDownload(mainWin,fileName,serverFileFolder,davPath,serverFileModificationDate,fileSize,mainWin.getHandler().openFileHandler);		
	}
	
	public void monopolizeShareFile(ResourceList mainWin,String fileName,String serverFileFolder,String davPath,long serverFileModificationDate,long fileSize){
		monopolizeDownload(mainWin,fileName,serverFileFolder,davPath,serverFileModificationDate,fileSize,mainWin.getHandler().shareFileHandler);		
	}	
	
	public void monopolizeAddToMyFavorite(ResourceList mainWin,String fileName,String serverFileFolder,String davPath,long serverFileModificationDate,long fileSize){
		monopolizeDownload(mainWin,fileName,serverFileFolder,davPath,serverFileModificationDate,fileSize,mainWin.getHandler().addToMyFavoriteHandler);	
	}
	
	private void monopolizeDownload(ResourceList mainWin,String fileName,String serverFileFolder,String davPath,long serverFileModificationDate,long fileSize,Handler handler){
		// The size comes from DownloadFileCommand.getSize() and is used both by the command and as
		// the dialog's maximum.
		long size=DownloadFileCommand.getSize();
		Command downloadCmd = new DownloadFileCommand(mainWin.getDomain(),
				  serverFileFolder,
				  davPath, 
				  serverFileModificationDate,
				  size,
				  true);
		
		openTask = new MonopolizeDownloadTask(
				mainWin,
				downloadCmd,
				mainWin.getDomain(),
				handler,
				fileName,
				serverFileFolder,
				size);
		
		// Returns at once; the download continues on the task's own thread.
		openTask.execute();
	}

	public void stopUpload() {
		if (this.uploadTask != null
				&& this.uploadTask.getStatus() == Status.RUNNING
				&& !this.uploadTask.isCancelled())
			this.uploadTask.stops(0);
	}

	public void stopDownload() {
		if (this.downloadTask != null
				&& this.downloadTask.getStatus() == Status.RUNNING
				&& !this.downloadTask.isCancelled())
			this.downloadTask.stops(1);
	}
	
	/**
	 * 檢查是否有外部記憶體
	 */
	public boolean isStorageExist(ResourceList mainWin, String aDavPath){
		// 如果有sd卡
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false){
			
			String fileName = PathUtils.filename(aDavPath);
			String message = String.format(mainWin.getText(R.string.storage_not_found_error).toString(),
										   fileName);
			
			AppUtils.showToastLong(mainWin, message);
			
			return false;
		}
		
		return true;
	}

	/**
	 * True if either queued task is running and not cancelled; monopolize downloads are not
	 * counted.
	 */
	public boolean isTransmit() {
		return (this.downloadTask != null
				&& this.downloadTask.getStatus() == Status.RUNNING && !this.downloadTask
				.isCancelled())
				|| (this.uploadTask != null
						&& this.uploadTask.getStatus() == Status.RUNNING && !this.uploadTask
						.isCancelled());
	}

	public void stopTransfer() {
		this.stopUpload();
		this.stopDownload();
	}
}
