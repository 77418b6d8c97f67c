/*
 * Starts the adb program on this machine. It can wait and collect output, wait with a time limit,
 * stream stdout to a consumer, or return a live command. Unlike IAdbCommandRunner, it takes no
 * wrap mode; its arguments are passed to adb directly.
 */
package com.belbelio.streamline.deviceconn.adb;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell.InteractiveCommandResult;
import com.belbelio.streamline.deviceconn.lib.AbstractAsyncByteReaderLineReaderAndLogger.IByteConsumer;
import com.belbelio.streamline.deviceconn.lib.IProcessInteractiveCommand;
import com.belbelio.utils.function.IThrowingSupplier;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Runs the adb executable; the arguments are those after the executable.
 */
public interface IAdbProcessRunner {
    @NonNull InteractiveCommandResult runCommandAndGetOutput(@NonNull String @NonNull... commandAndArgs)
            throws IOException;

    /**
     * The limit comes before the adb arguments because the varargs must be last.
     */
    @NonNull InteractiveCommandResult runCommandWithTimeoutAndGetOutput(long timeout, @NonNull TimeUnit unit,
            @NonNull String @NonNull... commandAndArgs) throws IOException;

    @NonNull InteractiveCommandResult runCommandAndGetOutputAsStream(
            @NonNull IThrowingSupplier<@NonNull IByteConsumer, IOException> stdOutConsumerFactory,
            @NonNull String @NonNull... commandAndArgs) throws IOException;

    @NonNull IProcessInteractiveCommand runInteractiveCommand(@NonNull String @NonNull... commandAndArgs)
            throws IOException;
}
