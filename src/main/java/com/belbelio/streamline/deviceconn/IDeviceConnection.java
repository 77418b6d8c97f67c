/*
 * The type parameter lets each connection hand back its own shell type without casts; closing goes
 * through AutoCloseable.
 */
package com.belbelio.streamline.deviceconn;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A connection to a device, giving the shell that runs commands on it.
 */
public interface IDeviceConnection<T extends IBasicInteractiveShell> extends AutoCloseable {
    @NonNull T getInteractiveShell();
}
