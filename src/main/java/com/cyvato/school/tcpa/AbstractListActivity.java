/*
 * An abstract activity base for screens that show a resource list and receive domain error events.
 * Subclasses supply list loading, adapter and click wiring, refresh steps, dialog handling, upload
 * and download callbacks, and the domain controller and handler. The only concrete method turns a
 * DomainErrorEvent into localized text and posts it through the handler's notifyErrorHandler.
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
import android.app.Dialog;
import android.os.Message;

import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.event.DomainErrorEvent;
import com.cyvato.school.tcpa.event.DomainErrorEventListener;

/**
 * A subclass must return a non-null handler from getHandler, because performanceErrorHandle uses
 * it without a check.
 */
public abstract class AbstractListActivity extends Activity implements
		DomainErrorEventListener {

	public abstract void createFirstLoadingListThread();

	public abstract void setResourceListAdapter();

	public abstract void setResourceListClickListener();

	public abstract void refreshDataSetChanged();

	public abstract void refreshListTitle();

	public abstract void refreshListView(ResourceList.RefreshState state);

	public abstract void addToMyFavorite();

	public abstract void showLoadingDialog();

	public abstract Dialog getLoadingProgressDialog();

	public abstract void dismissLoadingProgressDialog();

	public abstract void afterAsyncUploadDone(String uploadFilePath,
			String uploadURL, int responseCode, long startTime);

	public abstract void afterAsyncDownloadDone(String downloadFilePath,
			String downloadURL);

	public abstract DomainController getDomain();

	public abstract CyvaToHandler getHandler();

	/*
	 * Maps the error type to a localized message and passes it to the
	 * handler's error notifier.
	 */
	public void performanceErrorHandle(DomainErrorEvent event) {
		// Starts as an empty string, so an error type that no case matches still sends a message,
		// with empty text.
		String message = "";
		switch (event.getErrorType()) {
		case NETWORK_FAILURE:
			message = this.getText(R.string.msg_network_failed).toString();
			break;
		case Open_FILE_NAME_ERROR:
			message = this.getText(R.string.toast_msg_opening_error).toString();
			// The resource strings need one placeholder; opening and upload errors fill it with
			// the file path, while download errors use the file name.
			message = String.format(message, event.getFilePath());
			break;
		case DOWNLOAD_FILE_NOT_FOUND:
			message = this.getText(R.string.download_not_found_error)
					.toString();
			message = String.format(message, event.getFileName());
			break;
		case DOWNLOAD_IO_ERROR:
			message = this.getText(R.string.download_io_error).toString();
			message = String.format(message, event.getFileName());
			break;
		case UPLOAD_FILE_NOT_FOUND:
			message = this.getText(R.string.upload_not_found_error).toString();
			message = String.format(message, event.getFilePath());
			break;
		case UPLOAD_IO_ERROR:
			message = this.getText(R.string.upload_io_error).toString();
			message = String.format(message, event.getFilePath());
			break;
		default:
			break;
		}

		// Only obj is set, carrying the text; the receiver reads the message from there and the
		// what code stays at its default.
		Message messageTemp = new Message();
		messageTemp.obj = message;
		this.getHandler().notifyErrorHandler.sendMessage(messageTemp);
	}
}
