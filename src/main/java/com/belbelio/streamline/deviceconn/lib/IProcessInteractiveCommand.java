/*
 * Adds stop controls; ProcessCommand maps interrupt to destroy and kill to destroyForcibly.
 */
package com.belbelio.streamline.deviceconn.lib;

import com.belbelio.streamline.deviceconn.IInteractiveCommand;

/**
 * An interactive command that can be interrupted or killed.
 */
public interface IProcessInteractiveCommand extends IInteractiveCommand {
	void interrupt() throws Exception;

	void kill() throws Exception;
}
