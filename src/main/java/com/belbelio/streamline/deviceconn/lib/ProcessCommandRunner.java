/*
 * Starts local processes through ProcessBuilder in a fixed working directory and wraps each one in
 * a ProcessCommand. Its two background readers split stdout and stderr into lines held in
 * LineBuffers, and copy the raw bytes to per-command log files or to consumers given by the
 * caller. Every public entry point goes through start. The blocking ones pass the command on to
 * collect, which waits for exit, drains the buffers and closes it. A shared counter gives each
 * command a unique name, used both for reader ids and for log file names.
 */
package com.belbelio.streamline.deviceconn.lib;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell.CommandStatus;
import com.belbelio.streamline.deviceconn.IBasicInteractiveShell.InteractiveCommandResult;
import com.belbelio.streamline.deviceconn.ITerminalConnection;
import com.belbelio.streamline.deviceconn.lib.AbstractAsyncByteReaderLineReaderAndLogger.IByteConsumer;
import com.belbelio.streamline.deviceconn.lib.AbstractAsyncByteReaderLineReaderAndLogger.ILineConsumer;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.function.IThrowingSupplier;
import com.belbelio.utils.function.Throwing;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Runs programs on this machine. With a log directory, each command's output and errors are also
 * written to files there.
 */
public final class ProcessCommandRunner {
	/**
	 * Static so names stay unique across all runner instances; e.g. the third command overall
	 * running /usr/bin/adb is named adb-3.
	 */
	private static final @NonNull AtomicInteger COMMAND_COUNTER = new AtomicInteger();

	private final @NonNull File workingDirectory;
	/**
	 * Null turns off the default log files; logFactory then passes null on to the factory helper.
	 */
	private final @Nullable File logDirectory;

	public ProcessCommandRunner(@NonNull File workingDirectory, @Nullable File logDirectory) {
		this.workingDirectory = workingDirectory;
		this.logDirectory = logDirectory;
	}

	public @NonNull InteractiveCommandResult runCommandAndGetOutput(@NonNull String exe, @NonNull String @NonNull... args)
			throws IOException {
		// collect closes the command even when collecting throws.
		return collect(runInteractiveCommand(exe, args));
	}

	/**
	 * A command still running after the timeout is killed, and its status is unknown.
	 */
	public @NonNull InteractiveCommandResult runCommandWithTimeoutAndGetOutput(long timeout, @NonNull TimeUnit unit,
			@NonNull String exe, @NonNull String @NonNull... args) throws IOException {
		// No caller consumers, so both streams go to the default log factories under the command's
		// name.
		try (ProcessCommand command = start(Collections.emptyMap(), commandLine(exe, args), false, false, null, null)) {
			try {
				// False means time ran out with the process still alive; true falls through to the
				// normal collect below.
				if (!command.process.waitFor(timeout, unit)) {
					// Its children too, or they keep its output open.
					command.process.descendants().forEach(ProcessHandle::destroyForcibly);
					command.process.destroyForcibly();
					// The status is built only after this wait; e.g. a timeout of 5 SECONDS gives
					// "timed out after 5000 ms".
					command.waitForExit();
					return new InteractiveCommandResult(CommandStatus.unknown("timed out after " + unit.toMillis(timeout)
							+ " ms"), command.collectAllRemainingOutputAndWaitForExit(), command.getErrorLines());
				}
			} catch (InterruptedException e) {
				// The interrupt flag, cleared by the catch, is set again after the forced stop,
				// and the code falls through to collect the killed command.
				command.process.destroyForcibly();
				Thread.currentThread().interrupt();
			}
			return collect(command);
		}
	}

	/**
	 * @param discardStdOutLines if true, output lines are only given to the output consumer, not collected
	 * @param discardStdErrLines if true, error lines are only given to the error consumer, not collected
	 */
	public @NonNull InteractiveCommandResult runCommandWithEnvAndGetOutput(@NonNull Map<String, String> env,
			@NonNull List<@NonNull String> commandAndArgs, boolean discardStdOutLines, boolean discardStdErrLines,
			@NonNull IThrowingSupplier<@NonNull IByteConsumer, IOException> stdOutConsumerFactory,
			@NonNull IThrowingSupplier<@NonNull IByteConsumer, IOException> stdErrConsumerFactory) throws IOException {
		// A discard flag keeps that stream's lines out of its LineBuffer, so the result's list for
		// that stream is empty while the consumer still gets the bytes.
		return collect(start(env, commandAndArgs, discardStdOutLines, discardStdErrLines, stdOutConsumerFactory,
				stdErrConsumerFactory));
	}

	public @NonNull IProcessInteractiveCommand runInteractiveCommand(@NonNull String exe, @NonNull String @NonNull... args)
			throws IOException {
		// Returns a running command; the caller must close it, and close waits for the process to
		// exit.
		return start(Collections.emptyMap(), commandLine(exe, args), false, false, null, null);
	}

	private static @NonNull List<@NonNull String> commandLine(@NonNull String exe, @NonNull String @NonNull... args) {
		// Sized for the executable plus all arguments; e.g. exe with two args gives capacity 3.
		final List<@NonNull String> result = new ArrayList<>(args.length + 1);
		result.add(exe);
		Collections.addAll(result, args);
		return result;
	}

	private static @NonNull InteractiveCommandResult collect(@NonNull IProcessInteractiveCommand command) throws IOException {
		// Closes the command once the result is built, or on failure.
		try (command) {
			final List<@NonNull String> lines = command.collectAllRemainingOutputAndWaitForExit();
			// getExitCode is null while the process or a reader still runs, so this relies on the
			// wait in the previous step.
			return new InteractiveCommandResult(NullChecking.neverNull(command.getExitCode()), lines,
					command.getErrorLines());
		}
	}

	private @NonNull IThrowingSupplier<@NonNull IByteConsumer, IOException> logFactory(@NonNull String name) {
		// A local copy lets the null check and the use see the same value, which the null analysis
		// needs for a nullable field.
		final File logDirectory = this.logDirectory;
		return AbstractAsyncByteReaderLineReaderAndLogger
				.createLogFileOutputStreamFactory((logDirectory == null) ? null : new File(logDirectory, name));
	}

	private @NonNull ProcessCommand start(@NonNull Map<String, String> env, @NonNull List<@NonNull String> commandAndArgs,
			boolean discardStdOutLines, boolean discardStdErrLines,
			@Nullable IThrowingSupplier<@NonNull IByteConsumer, IOException> stdOutConsumerFactory,
			@Nullable IThrowingSupplier<@NonNull IByteConsumer, IOException> stdErrConsumerFactory) throws IOException {
		if (AbstractAsyncByteReaderLineReaderAndLogger.LOG_COMMAND_TO_SCREEN) {
			System.out.printf("[CMD] %s%n", String.join(" ", commandAndArgs));
		}
		final ProcessBuilder builder = new ProcessBuilder(commandAndArgs).directory(workingDirectory);
		// Entries go on top of the inherited environment: an empty map keeps it as is, and a key
		// in env replaces the inherited value.
		builder.environment().putAll(env);
		// Uses the last path element of the executable; e.g. /usr/bin/adb as the fifth command
		// gives adb-5, with logs adb-5.out and adb-5.err.
		final String name = new File(commandAndArgs.get(0)).getName() + "-" + COMMAND_COUNTER.incrementAndGet();
		// The counter was already incremented, so if start throws that number goes unused. Both
		// logFactory calls run even when caller factories are given, since arguments are evaluated
		// before the call.
		return new ProcessCommand(builder.start(), name, discardStdOutLines, discardStdErrLines,
				NullChecking.neverNullOr(stdOutConsumerFactory, logFactory(name + ".out")),
				NullChecking.neverNullOr(stdErrConsumerFactory, logFactory(name + ".err")));
	}

	/**
	 * Owns the process and its two reader threads: stdout lines go to stdOutBuffer for nextLine
	 * and collection, stderr lines to stdErrBuffer for getErrorLines.
	 */
	private static final class ProcessCommand implements IProcessInteractiveCommand {
		private final @NonNull Process process;
		/**
		 * The process's standard input; send writes here, and close shuts it so a program reading
		 * input sees end of file.
		 */
		private final @NonNull OutputStream stdIn;
		private final @NonNull LineBuffer stdOutBuffer = new LineBuffer();
		private final @NonNull LineBuffer stdErrBuffer = new LineBuffer();
		private final @NonNull AbstractAsyncByteReaderLineReaderAndLogger stdOut;
		private final @NonNull AbstractAsyncByteReaderLineReaderAndLogger stdErr;

		ProcessCommand(@NonNull Process process, @NonNull String name, boolean discardStdOutLines,
				boolean discardStdErrLines, @NonNull IThrowingSupplier<@NonNull IByteConsumer, IOException> stdOutFactory,
				@NonNull IThrowingSupplier<@NonNull IByteConsumer, IOException> stdErrFactory) {
			this.process = process;
			this.stdIn = NullChecking.neverNull(process.getOutputStream());
			// wantPartial is true, so nextLine can return unfinished lines; the collectors below
			// leave them out.
			this.stdOut = new AsyncInputStreamLineReaderAndLogger(name + "-out", Charset.defaultCharset(),
					NullChecking.neverNull(process.getInputStream()), true,
					discardStdOutLines ? ILineConsumer.NULL_LINE_CONSUMER : stdOutBuffer, stdOutFactory);
			this.stdErr = new AsyncInputStreamLineReaderAndLogger(name + "-err", Charset.defaultCharset(),
					NullChecking.neverNull(process.getErrorStream()), true,
					discardStdErrLines ? ILineConsumer.NULL_LINE_CONSUMER : stdErrBuffer, stdErrFactory);
		}

		@Override
		public boolean isConnected() {
			// Stays true after the process ends until both readers stop running, so output still
			// in the pipes is not lost.
			return process.isAlive() || stdOut.isRunning() || stdErr.isRunning();
		}

		@Override
		public ITerminalConnection.@Nullable TerminalLine nextLine() {
			// Polls without blocking; null can come back while the process still runs.
			return stdOutBuffer.nextLine();
		}

		@Override
		public void send(@NonNull String text) throws IOException {
			stdIn.write(text.getBytes(Charset.defaultCharset()));
			stdIn.flush();
		}

		@Override
		public @NonNull List<@NonNull String> collectAllRemainingOutputAndWaitForExit() throws IOException {
			// Drains only after waiting, so one pass over the buffer takes what the readers
			// delivered.
			waitForExit();
			final List<@NonNull String> result = new ArrayList<>();
			ITerminalConnection.TerminalLine line;
			while ((line = stdOutBuffer.nextLine()) != null) {
				// Partial lines, which the readers pass on because wantPartial is set, are left
				// out of the result.
				if (line.complete) {
					result.add(line.line);
				}
			}
			return result;
		}

		@Override
		public @Nullable List<@NonNull String> getErrorLines() {
			final List<@NonNull String> result = new ArrayList<>();
			ITerminalConnection.TerminalLine line;
			while ((line = stdErrBuffer.nextLine()) != null) {
				if (line.complete) {
					result.add(line.line);
				}
			}
			return result;
		}

		@Override
		public @Nullable CommandStatus getExitCode() {
			// Null while anything still runs. The exit value is cast to byte, e.g. 255 becomes -1.
			return isConnected() ? null : CommandStatus.exited((byte) process.exitValue());
		}

		@Override
		public @NonNull CommandStatus waitForExitInterruptible() throws InterruptedException {
			// An interrupt here reaches the caller as InterruptedException.
			process.waitFor();
			// Both readers must have passed on all output before the command counts as ended.
			while (isConnected()) {
				// Checks every millisecond until both readers stop; an interrupt during sleep also
				// ends the wait.
				Thread.sleep(1);
			}
			return CommandStatus.exited((byte) process.exitValue());
		}

		@Override
		public void interrupt() {
			// Unlike kill, this may let the process handle the request and clean up, depending on
			// the platform.
			process.destroy();
		}

		@Override
		public void kill() {
			process.destroyForcibly();
		}

		@Override
		public void close() throws IOException {
			// Closing stdin first lets a program that reads until end of input finish, so the wait
			// that follows can return.
			try {
				stdIn.close();
				waitForExit();
			} finally {
				// Runs even when closing stdin or waiting throws, so the readers are always
				// closed.
				Throwing.closeAll(stdOut, stdErr);
			}
		}
	}
}
