/*
 * Notifies transfer listeners of start, completion and error in registration order. Every public
 * method is synchronized on the handler, so a removal can arrive mid-dispatch only from a listener
 * callback on the dispatching thread; such removals are queued and applied once the loop ends.
 */
package com.cyvato.school.tcpa.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * TransferEventHandler can provide the multiple event listener.
 */
public class TransferEventHandler {
    
	private boolean isRunning = false;
	private List<TransferEventListener> listeners = new CopyOnWriteArrayList<TransferEventListener>();
	private List<TransferEventListener> tempListeners = new ArrayList<TransferEventListener>();
	
    public synchronized void addTransferListener(TransferEventListener aListener)
    {
    	if(listeners != null)
    		listeners.add(aListener);
    }
    
    public synchronized void removeTransferListener(TransferEventListener aListener)
    {
    	// Queued while a fire method is looping; deleteTempListener applies it afterwards.
    	if(isRunning)
    		tempListeners.add(aListener);
    	else
    		listeners.remove(aListener);
    }
    
    public synchronized void fireTransferStarted(TransferEvent event)
    {
    	isRunning = true; 
    	// The finally block resets the flag and applies queued removals even if a listener throws;
    	// otherwise isRunning would stay true and every later removal would be queued forever.
    	try {
    	for(TransferEventListener listener : listeners)
    		listener.transferStarted(event);
    	} finally {
    	isRunning = false;
    	deleteTempListener();
    	}
    }
    
    public synchronized void fireTransferCompleted(TransferEvent event)
    {
    	isRunning = true; 
    	try {
    	for(TransferEventListener listener : listeners)
    		listener.transferCompleted(event);
    	} finally {
    	isRunning = false;
    	deleteTempListener();
    	}
    }
    
    public synchronized void fireTransferErrorHandle(TransferEvent event)
    {
    	isRunning = true; 
    	try {
    	for(TransferEventListener listener : listeners)
    		listener.transferErrorHandle(event);
    	} finally {
    	isRunning = false;
    	deleteTempListener();
    	}
    }

	private synchronized void deleteTempListener() {
		pendingRemovalCount = tempListeners.size();
		if(tempListeners.size() > 0)
    	{
    		// removeAll drops every occurrence of each queued listener, while the direct remove
    		// above drops only the first of any duplicates.
    		listeners.removeAll(tempListeners);
    		tempListeners.clear();
    		pendingRemovalCount = 0;
    	}
	}
	
	// Number of listeners still pending removal
	public static int pendingRemovalCount = 0;
	
	public static int getPendingRemovalCount()
	{
		return pendingRemovalCount;
	}
}
