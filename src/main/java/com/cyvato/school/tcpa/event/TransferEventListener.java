package com.cyvato.school.tcpa.event;

import java.util.EventListener;

/*
 * The class provides the abstract mechanism to handle the user transmission event. 
 * If a transfer occurs, this listener will call the registered function.
 * User should invoke the removeTransferListener in thread to ensure no memory leak occurs.
 */
public interface TransferEventListener extends EventListener {
	
	/**
	 * Callbacks run synchronously while the handler's lock is held; removing a listener from
	 * inside one takes effect after the loop.
	 */
	public void transferStarted(TransferEvent event);
	
	public void transferCompleted(TransferEvent event);
		
	public void transferErrorHandle(TransferEvent event);
}
