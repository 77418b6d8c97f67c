/*
 * Turns a raw runner, whose output is the remote wrapper's encoded line stream, into commands with
 * plain output. It does this by putting a TerminalWrapperDecoderInteractiveCommandAdapter around
 * each raw command, with a killer made for that mode and raw command. Every method goes through
 * start. The blocking ones then call collect, which waits, gathers output and error lines, and
 * closes the command. Only stdout can go to a caller's consumer; the error stream always gets
 * NULL_FACTORY and the same false flag.
 */
package com.belbelio.streamline.deviceconn.lib;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell.InteractiveCommandResult;
import com.belbelio.streamline.deviceconn.lib.AbstractAsyncByteReaderLineReaderAndLogger.IByteConsumer;
import com.belbelio.streamline.deviceconn.lib.TerminalWrapperDecoderInteractiveCommandAdapter.IRemoteKiller;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.function.IThrowingSupplier;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Runs commands under the remote terminal wrapper through a raw runner, and decodes what the wrapper
 * reports.
 */
public final class TerminalWrapperCommandRunner<W> implements ITerminalWrapperCommandRunner<W> {
	/**
	 * Starts the terminal wrapper with the command; its output is the wrapper's encoded stream.
	 */
	@FunctionalInterface
	public interface IRawCommandRunner<W> {
		@NonNull IProcessInteractiveCommand run(@NonNull W wrapMode, @NonNull String command,
				@NonNull String @NonNull [] arguments) throws IOException;
	}

	/**
	 * Makes the killer that signals the remote child of a raw wrapper command.
	 */
	@FunctionalInterface
	public interface IRemoteKillerFactory<W> {
		@NonNull IRemoteKiller create(@NonNull W wrapMode, @NonNull IProcessInteractiveCommand rawCommand);
	}

	/**
	 * Shared by every command: used for the error stream always, and for stdout in the collecting
	 * methods.
	 */
	private static final @NonNull IThrowingSupplier<@NonNull IByteConsumer, IOException> NULL_FACTORY =
			() -> IByteConsumer.NULL_BYTE_CONSUMER;

	private final @NonNull IRawCommandRunner<W> rawRunner;
	private final @NonNull IRemoteKillerFactory<W> killerFactory;

	public TerminalWrapperCommandRunner(@NonNull IRawCommandRunner<W> rawRunner,
			@NonNull IRemoteKillerFactory<W> killerFactory) {
		this.rawRunner = rawRunner;
		this.killerFactory = killerFactory;
	}

	@Override
	public @NonNull InteractiveCommandResult runCommandAndGetOutput(@NonNull W wrapMode, @NonNull String command,
			@NonNull String @NonNull... arguments) throws IOException {
		// runInteractiveCommand keeps lines, so the result's output list holds the decoded stdout.
		return collect(runInteractiveCommand(wrapMode, command, arguments));
	}

	@Override
	public @NonNull InteractiveCommandResult runCommandAndGetOutputAsStream(@NonNull W wrapMode,
			@NonNull IThrowingSupplier<@NonNull IByteConsumer, IOException> stdOutConsumerFactory,
			@NonNull String command, @NonNull String @NonNull... arguments) throws IOException {
		// Lines are discarded because the caller's consumer takes stdout instead.
		return collect(start(wrapMode, true, stdOutConsumerFactory, command, arguments));
	}

	@Override
	public @NonNull AsyncCommandFuture runCommandAsync(@NonNull W wrapMode, @NonNull String command,
			@NonNull String @NonNull... arguments) throws IOException {
		// The command starts now; the future only waits for it, interrupts it or kills it later.
		final IProcessInteractiveCommand cmd = runInteractiveCommand(wrapMode, command, arguments);
		// Label for the future; e.g. ls with -l and /sdcard gives ls -l /sdcard, and with no
		// arguments it is ls followed by a space.
		final String name = command + " " + String.join(" ", arguments);
		return new AsyncCommandFuture(new AsyncCommandFuture.IAsyncCommandFutureHelper() {
			@Override
			public @NonNull String name() {
				return name;
			}

			@Override
			public @NonNull InteractiveCommandResult waitForResult() throws IOException {
				// collect also closes cmd, so reading the result ends the command's lifetime.
				return collect(cmd);
			}

			@Override
			public void interrupt(boolean immediate) throws Exception {
				// Both values of immediate lead to the same cmd.interrupt call.
				cmd.interrupt();
			}

			@Override
			public void kill() throws Exception {
				cmd.kill();
			}
		});
	}

	@Override
	public @NonNull IProcessInteractiveCommand runInteractiveCommand(@NonNull W wrapMode, @NonNull String command,
			@NonNull String @NonNull... arguments) throws IOException {
		return start(wrapMode, false, NULL_FACTORY, command, arguments);
	}

	private @NonNull IProcessInteractiveCommand start(@NonNull W wrapMode, boolean discardStdOutLines,
			@NonNull IThrowingSupplier<@NonNull IByteConsumer, IOException> stdOutConsumerFactory,
			@NonNull String command, @NonNull String @NonNull [] arguments) throws IOException {
		// The raw command starts before the killer is made, because the killer factory needs it.
		final IProcessInteractiveCommand raw = rawRunner.run(wrapMode, command, arguments);
		return new TerminalWrapperDecoderInteractiveCommandAdapter(raw, discardStdOutLines, false,
				stdOutConsumerFactory, NULL_FACTORY, killerFactory.create(wrapMode, raw));
	}

	/**
	 * Same steps as ProcessCommandRunner.collect: output, status and error lines are read inside
	 * try-with-resources, and the command is closed last; neverNull assumes the status is set once
	 * collecting has waited.
	 */
	static @NonNull InteractiveCommandResult collect(@NonNull IProcessInteractiveCommand command) throws IOException {
		try (command) {
			final var lines = command.collectAllRemainingOutputAndWaitForExit();
			return new InteractiveCommandResult(NullChecking.neverNull(command.getExitCode()), lines,
					command.getErrorLines());
		}
	}
}
