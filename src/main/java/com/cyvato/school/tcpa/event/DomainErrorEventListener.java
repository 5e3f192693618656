package com.cyvato.school.tcpa.event;

import java.util.EventListener;

/*
 * The class provides the abstract mechanism to handle the error events. 
 * If errors occur, this listener will call the registered function.
 * The listener is a single model currently.
 * User should invoke the removeEventListener in thread to ensure no memory leak occurs.
 * If you need to handle multiple event, you can refine the DomainErrorEventHandler
 */
public interface DomainErrorEventListener extends EventListener {
	/**
	 * Called synchronously on the thread that fires the event, and only while a listener is
	 * registered.
	 */
	public void performanceErrorHandle(DomainErrorEvent event);
}
