/*
 * Keeps one listener in a static field shared by all instances: adding replaces it, removing
 * clears it whatever is passed, and firing without one does nothing.
 */
package com.cyvato.school.tcpa.event;

public class DomainErrorEventHandler {
	private static DomainErrorEventListener listener;
    
    public void addEventListener(DomainErrorEventListener aListener)
    {
    	listener = aListener;
    }
    
    public void removeEventListener(DomainErrorEventListener aListener)
    {
    	listener = null;
    }
    
    protected static void fireDomainErrorEvent(DomainErrorEvent event)
    {
    	if(listener != null)
    		listener.performanceErrorHandle(event);
    }
}
