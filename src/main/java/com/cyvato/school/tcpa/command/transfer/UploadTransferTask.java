/*
 * Upload variant of the queued transfer task: it uses direction 0, reacts only to events of type
 * 0, and after each successful command sends the file details to the handler's uploadHandler.
 */
package com.cyvato.school.tcpa.command.transfer;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.cyvato.school.tcpa.CyvaToHandler;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.event.TransferEvent;

public class UploadTransferTask extends BackgroundTransferTask {

	private CyvaToHandler handler = null;
	private Message fileMessage = null;
	
	public UploadTransferTask(Context aContext, Intent aIntent, DomainController aDomain,
							  CyvaToHandler aHandler) {
		
		super(aContext, aIntent, aDomain);
		
		handler = aHandler;
		transferDirection = 0;
	}

	@Override
	public void transferStarted(TransferEvent event) {
		if(event.getEventType()==0){
			super.transferStarted(event);
		}
	}

	@Override
	public void transferCompleted(TransferEvent event) {
		if(event.getEventType()==0){
			super.transferCompleted(event);
			// Built after the base class updates the notification; the bundle holds the current
			// location and recorded size.
			fileMessage = packMessage(event);
		}
	}
	
	@Override
	protected void afterCommandDone() {		
		// Sends the message from the most recent completed type-0 event; runs on the background
		// thread.
		handler.uploadHandler.sendMessage(fileMessage);
	}
}
