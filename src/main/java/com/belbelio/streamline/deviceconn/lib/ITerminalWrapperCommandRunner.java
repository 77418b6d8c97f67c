/*
 * Generic over the wrap-mode type, so one runner shape fits any set of wrapping choices, such as
 * an enum of modes. Every method takes the mode first. The blocking methods wait and collect,
 * runCommandAsync returns a future, and runInteractiveCommand returns a live command whose close
 * the caller owns.
 */
package com.belbelio.streamline.deviceconn.lib;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell.InteractiveCommandResult;
import com.belbelio.streamline.deviceconn.lib.AbstractAsyncByteReaderLineReaderAndLogger.IByteConsumer;
import com.belbelio.utils.function.IThrowingSupplier;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Runs commands under the remote terminal wrapper, in a wrap mode W.
 */
public interface ITerminalWrapperCommandRunner<W> {
	@NonNull InteractiveCommandResult runCommandAndGetOutput(@NonNull W wrapMode, @NonNull String command,
			@NonNull String @NonNull... arguments) throws IOException;

	/**
	 * The decoded output goes to the consumer that the factory makes, and is not collected as lines.
	 */
	@NonNull InteractiveCommandResult runCommandAndGetOutputAsStream(@NonNull W wrapMode,
			@NonNull IThrowingSupplier<@NonNull IByteConsumer, IOException> stdOutConsumerFactory,
			@NonNull String command, @NonNull String @NonNull... arguments) throws IOException;

	@NonNull AsyncCommandFuture runCommandAsync(@NonNull W wrapMode, @NonNull String command,
			@NonNull String @NonNull... arguments) throws IOException;

	@NonNull IProcessInteractiveCommand runInteractiveCommand(@NonNull W wrapMode, @NonNull String command,
			@NonNull String @NonNull... arguments) throws IOException;
}
