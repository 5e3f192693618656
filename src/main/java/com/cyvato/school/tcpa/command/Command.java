/*
 * Contract for file tasks that can be run, stopped and traced back to a location and a controller.
 */
package com.cyvato.school.tcpa.command;

import com.cyvato.school.tcpa.domain.DomainController;

public interface Command {
	public boolean execute();
	public void stop();
	public String getLocation();
	public DomainController getDomainController();
}
