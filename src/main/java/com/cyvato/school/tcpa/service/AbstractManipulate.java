package com.cyvato.school.tcpa.service;

import com.cyvato.school.tcpa.event.TransferEvent;
import com.cyvato.school.tcpa.event.TransferEventHandler;
import com.cyvato.school.tcpa.event.TransferEventListener;
import com.cyvato.school.tcpa.service.exception.ErrorURLException;
import com.cyvato.school.tcpa.service.exception.CyvaToFileNotFoundException;
import com.cyvato.school.tcpa.service.exception.CyvaToHttpException;
import com.cyvato.school.tcpa.service.exception.CyvaToIOException;

import java.io.File;
import java.net.SocketException;

/**
 * Base for remote file operations; subclasses supply the transfer logic and share event dispatch
 * through eventHandler.
 */
abstract public class AbstractManipulate {

	/**
	 * Starts null, and every listener and fire method below dereferences it, so a subclass must
	 * set it before any of them runs.
	 */
	protected TransferEventHandler eventHandler = null;
	
	/**
	 * Add a TransferListener
	 * @param TransferListener to be added
	 */
	public void addTransferListener(TransferEventListener listener) {
		eventHandler.addTransferListener(listener);
	}

	/**
	 * Remove a TransferListener
	 * @param TransferListener  to be removed
	 */
	public void removeTransferListener(TransferEventListener listener) {
		eventHandler.removeTransferListener(listener);
	}
	
	
	/**
	 * Each fire method forwards the event unchanged, so listeners receive the same object the
	 * caller built.
	 */
	protected void fireStarted(TransferEvent transferEvent) {
		eventHandler.fireTransferStarted(transferEvent);
	}
	protected void fireCompleted(TransferEvent transferEvent) {
		eventHandler.fireTransferCompleted(transferEvent);
	}
	protected void fireManipulateError(TransferEvent transferEvent) {
		eventHandler.fireTransferErrorHandle(transferEvent);
	}
	
	public abstract boolean isConnect();
	
	public abstract boolean logout();
	/** 
	 * Perform login
	 * @return boolean login status
	 */
	public abstract boolean login();

	public abstract boolean rename(String oldFileName, String newFileName) throws CyvaToHttpException, CyvaToIOException, ErrorURLException;
	
	public abstract boolean mkdir(String newFolderURI)
			throws CyvaToHttpException, CyvaToIOException, ErrorURLException;

	/**
	 * The base version creates nothing and always reports false; only an override changes that.
	 */
	public boolean createDir(String newFolderURI){
		boolean status = false;
		return status;
	};
	
	/** 
	 * Download file from webdav to local host
	 * @param serverFile the remote file url
	 * @param localPath local location to store this remote file
	 * @return boolean download status
	 */
	public abstract boolean download(String serverFile, String localPath, boolean isFavorite)
			throws ErrorURLException, CyvaToFileNotFoundException,CyvaToIOException, SocketException;
	
	/**
	 * Takes the local file of the download to stop, whereas stopUpload takes no argument.
	 */
	public abstract void stopDownload(File downloadTask);
	
	
	/** 
	 * Upload file from local host to webdav
	 * @param localfile local file to be uploaded
	 * @param serverPath remote server url
	 * @return boolean upload status
	 */
	public abstract boolean upload(String localfile, String serverPath)
			throws ErrorURLException, CyvaToHttpException, CyvaToFileNotFoundException, 
			CyvaToIOException, SocketException ;
	
	public abstract boolean stopUpload();

	/** 
	 * List all folder and file on web dav directory
	 * @param aPath
	 * @return FileInfoList of the directory's entries
	 */
	public abstract FileInfoList list(String aPath, String localPath) throws ErrorURLException, 
	CyvaToHttpException, CyvaToIOException ;
	
	/** 
	 * Copy source folder to target folder
	 * @param source
	 * @param target
	 * @return boolean status
	 */
	public abstract boolean copyDir(String source,
			String target) throws CyvaToHttpException, CyvaToIOException, ErrorURLException;

	/** 
	 * Move source folder to target folder
	 * @param source
	 * @param target
	 * @return boolean status
	 */
	public abstract boolean moveDir(String source,
			String target) throws CyvaToHttpException, CyvaToIOException, ErrorURLException;

	/** 
	 * Delete file or folder from the server (and its contents)
	 * @param remoteFile
	 * @return boolean status
	 */
	public abstract boolean delDir(String remoteFile)
			throws CyvaToHttpException, CyvaToIOException, ErrorURLException;

	public abstract void callForCompleteDownlaod(File incompleteTempFile, boolean isFavorite) throws ErrorURLException;
}
