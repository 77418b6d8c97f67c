package com.belbelio.streamline.ui.vm;

/**
 * A launcher that connects to a gatord already running at a host and port.
 */
public interface ITcpTargetLauncher extends ITargetLauncher {
}
