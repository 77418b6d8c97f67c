/*
 * Runs commands on one Android device through the adb executable, with `-s` and the device serial
 * before every adb command. Most remote commands run through a helper binary at
 * /data/local/tmp/terminal_wrapper, which the constructor sets up under a lock shared by every
 * instance. `makeCommandAndArguments` turns a WrapMode, command and arguments into a full adb
 * argument list. The TerminalWrapperCommandRunner built in the constructor launches that list
 * through `runWrappedCommand` and gets a remote killer from `makeKiller`. Setup, push, pull, temp
 * files and kill requests bypass the wrapper through `adbRunCommandAndGetOutput`, and the root
 * mode is detected once per instance and then cached.
 */
package com.belbelio.streamline.deviceconn.adb;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell.InteractiveCommandResult;
import com.belbelio.streamline.deviceconn.IInteractiveCommand;
import com.belbelio.streamline.deviceconn.adb.utils.AdbCommandIOException;
import com.belbelio.streamline.deviceconn.adb.utils.AdbRedirects;
import com.belbelio.streamline.deviceconn.lib.AbstractAsyncByteReaderLineReaderAndLogger.IByteConsumer;
import com.belbelio.streamline.deviceconn.lib.AsyncCommandFuture;
import com.belbelio.streamline.deviceconn.lib.EscapeUtils;
import com.belbelio.streamline.deviceconn.lib.IProcessInteractiveCommand;
import com.belbelio.streamline.deviceconn.lib.ITerminalWrapperCommandRunner;
import com.belbelio.streamline.deviceconn.lib.TerminalWrapperCommandRunner;
import com.belbelio.streamline.deviceconn.lib.TerminalWrapperConstants;
import com.belbelio.streamline.deviceconn.lib.TerminalWrapperDecoderInteractiveCommandAdapter.IRemoteKiller;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.function.IThrowingSupplier;
import com.belbelio.utils.io.FileUtils;

import gnu.trove.iterator.TIntIntIterator;
import gnu.trove.map.TIntIntMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class AdbCommandRunner implements IAdbCommandRunner
{
	protected static final @NonNull String DATA_LOCAL_TMP = "/data/local/tmp";
	protected static final @NonNull String TERMINAL_WRAPPER = "terminal_wrapper";

	/**
	 * Remote path of the wrapper binary; every wrapped adb argument list puts it right after
	 * `shell`, and `runAs` copies it from here.
	 */
	protected static final @NonNull String TERMINAL_WRAPPER_CMD = DATA_LOCAL_TMP + "/" + TERMINAL_WRAPPER;

	/**
	 * Serialises the terminal wrapper setup across all instances.
	 */
	private static final @NonNull Object wrapperSetupLock = new Object();

	/**
	 * Runs adb directly, without the terminal wrapper, prefixing `-s <serial> <command>` so adb
	 * targets this device; for example ("shell", "kill", "42") becomes `-s SERIAL shell kill 42`.
	 */
	public static @NonNull InteractiveCommandResult adbRunCommandAndGetOutput(
		@NonNull IAdbProcessRunner commandRunner, @NonNull String deviceSerial, @NonNull String command,
		@NonNull String... arguments) throws IOException
	{
		// Three slots for `-s`, the serial and the command, then the caller's arguments copied
		// from index 3.
		final @NonNull String @NonNull [] args = new String[arguments.length + 3];
		args[0] = "-s";
		args[1] = deviceSerial;
		args[2] = command;
		System.arraycopy(arguments, 0, args, 3, arguments.length);

		return commandRunner.runCommandAndGetOutput(args);
	}

	protected static @NonNull IProcessInteractiveCommand runWrappedCommand(@NonNull IAdbProcessRunner commandRunner,
			@NonNull String deviceSerial, @NonNull WrapMode wrapMode, @NonNull String command,
			@NonNull String @NonNull ... arguments) throws IOException
	{
		return commandRunner.runInteractiveCommand(makeCommandAndArguments(deviceSerial, wrapMode, command, arguments));
	}

	/**
	 * Builds the argument list for `su 0 <command> <args>`; for example ("ls", "-l") gives ["0",
	 * "ls", "-l"], and the caller then sets the command to `su`.
	 */
	private static @NonNull String @NonNull [] injectSu0(@NonNull String command,
			@NonNull String @NonNull ... arguments)
	{
		@NonNull String @NonNull [] result = new @NonNull String @NonNull [2 + arguments.length];
		result[0] = "0";
		result[1] = command;
		System.arraycopy(arguments, 0, result, 2, arguments.length);
		return result;
	}

	/**
	 * Each token is escaped on its own before joining with spaces, so the shell that `su -c`
	 * starts splits the line back into the original arguments; the result is always two elements,
	 * `-c` and the joined line.
	 */
	private static @NonNull String @NonNull [] injectSuC(@NonNull String command,
			@NonNull String @NonNull ... arguments)
	{
		// su -c takes the whole command line as one argument.
		final StringBuilder line = new StringBuilder(EscapeUtils.escapeArg(command));
		for (final String argument : arguments)
		{
			line.append(' ').append(EscapeUtils.escapeArg(argument));
		}
		return new @NonNull String @NonNull [] { "-c", line.toString() };
	}

	/**
	 * SU modes first rewrite the request into a `su` invocation and then take the shell-wrapped
	 * path; only PLAIN passes the command and its arguments to the wrapper as separate words.
	 */
	private static @NonNull String @NonNull [] makeCommandAndArguments(@NonNull String deviceSerial,
			@NonNull WrapMode wrapMode, @NonNull String command,
			@NonNull String @NonNull ... arguments)
	{
		final boolean shellWrap;

		switch (wrapMode)
		{
			case DEFAULT:
			{
				shellWrap = true;
				break;
			}
			case PLAIN:
			{
				shellWrap = false;
				break;
			}
			case SU_0:
			{
				arguments = injectSu0(command, arguments);
				command = "su";
				shellWrap = true;
				break;
			}
			case SU_C:
			{
				arguments = injectSuC(command, arguments);
				command = "su";
				shellWrap = true;
				break;
			}
			default:
			{
				// Reached only if WrapMode gains a constant that this switch does not handle.
				throw new AssertionError(wrapMode);
			}
		}

		// Shell-wrapped commands become one escaped string run by `sh -c` under the wrapper, with
		// `-d /data/local/tmp` passed to the wrapper before the command.
		if (shellWrap)
		{
			final @NonNull String cmdString = EscapeUtils.escapeAdbShellExecArg(command, arguments);

			return new @NonNull String @NonNull []
			{
				"-s", deviceSerial, "shell", TERMINAL_WRAPPER_CMD, "-d", DATA_LOCAL_TMP, "sh", "-c", cmdString,
			};
		}
		else
		{
			// Seven fixed slots before the arguments; for example PLAIN ("ls", "-l") gives [-s,
			// SERIAL, shell, /data/local/tmp/terminal_wrapper, -d, /data/local/tmp, ls, -l].
			final @NonNull String @NonNull [] result =
				new @NonNull String @NonNull [7 + arguments.length];
			result[0] = "-s";
			result[1] = deviceSerial;
			result[2] = "shell";
			result[3] = TERMINAL_WRAPPER_CMD;
			result[4] = "-d";
			result[5] = DATA_LOCAL_TMP;
			result[6] = command;
			System.arraycopy(arguments, 0, result, 7, arguments.length);
			return result;
		}
	}

	/**
	 * Builds the killer the wrapper runner uses; each signal to a remote pid is sent by a separate
	 * adb call, using the same privilege path (none, `su 0` or `su -c`) as the wrapped command.
	 */
	private static @NonNull IRemoteKiller makeKiller(@NonNull WrapMode wrapMode, @NonNull IAdbProcessRunner commandRunner,
			@NonNull String deviceSerial, @NonNull IProcessInteractiveCommand command)
	{
		return new IRemoteKiller()
		{
			@Override
			public void interrupt(int pid) throws Exception
			{
				// A pid of 0 stands for the local adb process, so the request goes to the process
				// object instead of a remote kill.
				if (pid == 0)
				{
					command.interrupt();
				}
				else
				{
					switch (wrapMode)
					{
						case DEFAULT:
						case PLAIN:
						{
							adbRunCommandAndGetOutput(commandRunner, deviceSerial, "shell", "kill",
								Integer.toString(pid));
							break;
						}
						case SU_0:
						{
							adbRunCommandAndGetOutput(commandRunner, deviceSerial, "shell", "su", "0", "kill",
								Integer.toString(pid));
							break;
						}
						case SU_C:
						{
							adbRunCommandAndGetOutput(commandRunner, deviceSerial, "shell", "su", "-c",
								EscapeUtils.escapeArg("kill " + pid));
							break;
						}
						default:
						{
							throw new AssertionError(wrapMode);
						}
					}
				}

			}

			@Override
			public void kill(int pid) throws Exception
			{
				if (pid == 0)
				{
					command.kill();
				}
				else
				{
					switch (wrapMode)
					{
						case DEFAULT:
						case PLAIN:
						{
							// Sends SIGKILL to the negated pid first, which kill treats as a
							// process group, and then to the pid itself; exit statuses of these
							// calls are not checked.
							adbRunCommandAndGetOutput(commandRunner, deviceSerial, "shell", "kill", "-9",
								Integer.toString(-pid));
							adbRunCommandAndGetOutput(commandRunner, deviceSerial, "shell", "kill", "-9",
								Integer.toString(pid));
							break;
						}
						case SU_0:
						{
							adbRunCommandAndGetOutput(commandRunner, deviceSerial, "shell", "su", "0", "kill", "-9",
								Integer.toString(-pid));
							adbRunCommandAndGetOutput(commandRunner, deviceSerial, "shell", "su", "0", "kill", "-9",
								Integer.toString(pid));
							break;
						}
						case SU_C:
						{
							// The whole kill line is escaped as one argument because `su -c` takes
							// a single command string.
							adbRunCommandAndGetOutput(commandRunner, deviceSerial, "shell", "su", "-c",
								EscapeUtils.escapeArg("kill -9 " + -pid));
							adbRunCommandAndGetOutput(commandRunner, deviceSerial, "shell", "su", "-c",
								EscapeUtils.escapeArg("kill -9 " + pid));
							break;
						}
						default:
						{
							throw new AssertionError(wrapMode);
						}
					}
				}
			}
		};
	}

	/**
	 * Lazily filled by `detectRootMode` and guarded by `detectedRootModeLock`; null means not yet
	 * detected.
	 */
	private @Nullable AdbDeviceRootMode detectedRootMode = null;
	private final @NonNull Object detectedRootModeLock = new Object();

	private final @NonNull String deviceSerial;
	private final @NonNull IAdbProcessRunner commandRunner;
	private final @NonNull ITerminalWrapperCommandRunner<IAdbCommandRunner.WrapMode> terminalWrapperCommandRunner;

	public AdbCommandRunner(@NonNull File adbPath, @NonNull String deviceSerial) throws IOException
	{
		// Defaults the adb working directory to the user's home directory and passes no log
		// directory.
		this(adbPath, deviceSerial, new File(System.getProperty("user.home")), null);
	}

	public AdbCommandRunner(@NonNull File adbPath, @NonNull String deviceSerial, @NonNull File workingDirectory,
		@Nullable File logDirectory) throws IOException
	{
		this(new AdbProcessRunner(adbPath, workingDirectory, logDirectory), deviceSerial);
	}

	/**
	 * Wires the wrapper runner back to the static helpers: the first lambda launches wrapped
	 * commands and the second makes the matching killer for each launched command.
	 */
	public AdbCommandRunner(@NonNull IAdbProcessRunner commandRunner, @NonNull String deviceSerial) throws IOException
	{
		this(commandRunner, deviceSerial,
			new TerminalWrapperCommandRunner<IAdbCommandRunner.WrapMode>(
					(@NonNull WrapMode wrapMode, @NonNull String command, @NonNull String @NonNull ... arguments) ->
						{
							return runWrappedCommand(commandRunner, deviceSerial, wrapMode, command, arguments);
						},
					(wrapMode, command) ->
						{
							return makeKiller(wrapMode, commandRunner, deviceSerial, command);
						}));
	}

	protected AdbCommandRunner(@NonNull IAdbProcessRunner commandRunner, @NonNull String deviceSerial,
		@NonNull ITerminalWrapperCommandRunner<IAdbCommandRunner.WrapMode> terminalWrapperCommandRunner)
		throws IOException
	{
		this.deviceSerial = deviceSerial;
		this.commandRunner = commandRunner;
		this.terminalWrapperCommandRunner = terminalWrapperCommandRunner;

		// Locks on a static object, so wrapper setup never runs concurrently for any two
		// instances, even ones for different devices.
		synchronized (wrapperSetupLock)
		{
			// Hands `pushTerminalWrapper` callbacks that query `uname -m`, push a file to a temp
			// path, `chmod 755` it and `mv` it onto the wrapper path; a non-null return is a
			// failure description and aborts construction.
			final String failure = TerminalWrapperConstants.pushTerminalWrapper(
				TERMINAL_WRAPPER_CMD, () ->
					{
						return adbRunCommandAndGetOutput("shell", "uname", "-m");
					}, this::pushAsTempFile, tempPath ->
						{
							return adbRunCommandAndGetOutput("shell", "chmod", "755", tempPath).status
								.isSuccessful();
						}, (tempPath, realPath) ->
							{
								return adbRunCommandAndGetOutput("shell", "mv", tempPath, realPath).status
									.isSuccessful();
							});
			if (failure != null)
			{
				throw new IOException("Failed to setup terminal wrapper on " + deviceSerial + " - " + failure);
			}
		}
	}

	@Override
	public @NonNull File adbPull(boolean recursive, @NonNull File localFile, @NonNull String remotePath)
		throws IOException
	{
		// A recursive pull needs `localFile` to be a directory, created if missing; a remote path
		// ending in `/` is refused unless recursive; a relative remote path is resolved under
		// /data/local/tmp, for example "a.log" becomes "/data/local/tmp/a.log".
		if (recursive && !(localFile.mkdirs() || localFile.isDirectory()))
		{
			throw new FileNotFoundException(String.format("%s is not a directory", localFile.getAbsolutePath()));
		}
		else if (remotePath.endsWith("/") && !recursive) // $codepro.audit.disable
		{
			throw new FileNotFoundException(String.format("%s is not a file path", remotePath));
		}
		else if (!remotePath.startsWith("/"))
		{
			remotePath = String.format("%s/%s", DATA_LOCAL_TMP, remotePath);
		}

		final @NonNull String cannonicalPath = FileUtils.canonicalisePath(localFile);
		final @NonNull InteractiveCommandResult result = adbRunCommandAndGetOutput("pull", remotePath, cannonicalPath);

		if (!result.status.isSuccessful())
		{
			throw new AdbCommandIOException(String.format("adb pull '%s' '%s' failed", remotePath, cannonicalPath),
				result);
		}

		// When the target is a directory, the returned path is the remote file name under it; for
		// example pulling /sdcard/a.log into `out` returns `out/a.log`.
		if (localFile.isDirectory() && !remotePath.endsWith("/"))
		{
			final @NonNull File remotePathFile = new File(remotePath);
			return new File(localFile, remotePathFile.getName());
		}
		else
		{
			return localFile;
		}
	}

	@Override
	public @NonNull String adbPush(@NonNull File localFile, @NonNull String remotePath) throws IOException
	{
		// Returns `remotePath` unchanged on success; a failing adb status throws with the full
		// command result attached.
		final @NonNull String cannonicalPath = FileUtils.canonicalisePath(localFile);
		final @NonNull InteractiveCommandResult result = adbRunCommandAndGetOutput("push", cannonicalPath, remotePath);

		if (!result.status.isSuccessful())
		{
			throw new AdbCommandIOException(String.format("adb push '%s' '%s' failed", cannonicalPath, remotePath),
				result);
		}

		return remotePath;
	}

	@Override
	public @NonNull AdbDeviceRootMode detectRootMode() throws IOException
	{
		// The lock makes concurrent callers wait for one detection and share its value; if
		// detection throws, the cache stays null and the next call tries again.
		synchronized (detectedRootModeLock)
		{
			AdbDeviceRootMode detectedRootMode = this.detectedRootMode;
			if (detectedRootMode == null)
			{
				detectedRootMode = IAdbCommandRunner.detectRootMode(this);
				this.detectedRootMode = detectedRootMode;
			}
			return detectedRootMode;
		}
	}

	@Override
	public @NonNull IAdbProcessRunner getAdbProcessRunner()
	{
		return commandRunner;
	}

	@Override
	public @NonNull String getDeviceSerial()
	{
		return deviceSerial;
	}

	@Override
	public boolean isRootAs(@NonNull WrapMode wrapMode) throws IOException
	{
		// SU modes always count as root; DEFAULT and PLAIN count as root only when the device's
		// detected mode is DEFAULTS_TO_ROOT.
		switch (wrapMode)
		{
			case DEFAULT:
			case PLAIN:
			{
				final @NonNull AdbDeviceRootMode rootMode = detectRootMode();
				switch (rootMode)
				{
					case DEFAULTS_TO_ROOT:
						return true;
					case NONE:
					case USE_SU_0:
					case USE_SU_C:
						return false;
					default:
						throw new AssertionError(rootMode);
				}
			}
			case SU_0:
			case SU_C:
				return true;
			default:
				throw new AssertionError(wrapMode);
		}
	}

	@Override
	public @Nullable String pushAsTempFile(@NonNull File localFile) throws IOException
	{
		// `mktemp -q -p` creates an empty file under /data/local/tmp and prints its path; the file
		// is then overwritten by the push.
		final InteractiveCommandResult tempPath =
			adbRunCommandAndGetOutput("shell", "mktemp", "-q", "-p", DATA_LOCAL_TMP);
		if (!tempPath.status.isSuccessful())
		{
			return null;
		}

		// The single output line is taken as the path, so empty or extra output is treated as
		// failure and gives null.
		if (tempPath.output.size() != 1)
		{
			return null;
		}

		return adbPush(localFile, tempPath.output.get(0));
	}

	/**
	 * Copies the wrapper into the package's directory with `run-as ... cp` so it can run under the
	 * package's identity. It then reads that directory with `pwd` and returns a package runner
	 * whose commands and kills all go through `run-as`.
	 */
	@Override
	public @NonNull IAdbPackageCommandRunner runAs(@NonNull String packageName) throws IOException
	{
		/*
		 * Copy terminal_wrapper into the application folder so it can be run
		 * from there under run-as
		 */
		final InteractiveCommandResult cpWrapperResult =
			runCommandAndGetOutput(WrapMode.PLAIN, "run-as", packageName, "cp",
				"/data/local/tmp/terminal_wrapper", ".");
		if (!cpWrapperResult.status.isSuccessful())
		{
			throw new AdbCommandIOException("run-as " + packageName + " cp /data/local/tmp/terminal_wrapper .",
				cpWrapperResult);
		}

		final InteractiveCommandResult pwdResult = runCommandAndGetOutput(WrapMode.PLAIN, "run-as", packageName, "pwd");
		// Requires both success and at least one line; the first line is taken as the package
		// directory.
		if (!pwdResult.output.isEmpty() && pwdResult.status.isSuccessful())
		{
			final String packageDirectory = pwdResult.output.get(0);
			final String terminalWrapperCommand = String.format("%s/%s", packageDirectory, TERMINAL_WRAPPER);

			final IRemoteKiller remoteKiller = new IRemoteKiller()
			{
				@Override
				public void interrupt(int pid) throws Exception
				{
					// Unlike `makeKiller`, there is no fallback to the local process for pid 0.
					assert pid != 0;
					adbRunCommandAndGetOutput(commandRunner, deviceSerial, "shell", "run-as", packageName, "kill",
						Integer.toString(pid));
				}

				@Override
				public void kill(int pid) throws Exception
				{
					assert pid != 0;
					adbRunCommandAndGetOutput(commandRunner, deviceSerial, "shell", "run-as", packageName, "kill", "-9",
						Integer.toString(-pid));
					adbRunCommandAndGetOutput(commandRunner, deviceSerial, "shell", "run-as", packageName, "kill", "-9",
						Integer.toString(pid));
				}
			};

			// PLAIN mode makes the wrapper in /data/local/tmp exec the package runner's command
			// words directly, without an extra `sh -c` layer.
			return new AdbPackageCommandRunner(packageName, packageDirectory, terminalWrapperCommand, remoteKiller,
				(c, a) -> runInteractiveCommand(WrapMode.PLAIN, c, a));
		}
		else
		{
			throw new AdbCommandIOException("run-as " + packageName + " pwd", pwdResult);
		}
	}

	@Override
	public @NonNull InteractiveCommandResult runCommandAndGetOutput(@NonNull String command,
		@NonNull String @NonNull ... arguments) throws IOException
	{
		return runCommandAndGetOutput(WrapMode.DEFAULT, command, arguments);
	}

	@Override
	public @NonNull InteractiveCommandResult runCommandAndGetOutput(@NonNull WrapMode wrapMode,
		@NonNull String command, @NonNull String @NonNull ... arguments) throws IOException
	{
		// Try-with-resources closes the command after all output is collected and the exit is
		// awaited, which is why the exit code can be read before `close` runs.
		try (IInteractiveCommand interactiveCommand = runInteractiveCommand(wrapMode, command, arguments))
		{
			final @NonNull List<@NonNull String> lines = interactiveCommand.collectAllRemainingOutputAndWaitForExit();
			final @Nullable List<@NonNull String> errorLines = interactiveCommand.getErrorLines();
			return new InteractiveCommandResult(NullChecking.neverNull(interactiveCommand.getExitCode()), lines,
				errorLines);
		}
	}

	@Override
	public @NonNull InteractiveCommandResult runCommandAndGetOutputAsStream(
		@NonNull IThrowingSupplier<@NonNull IByteConsumer, IOException> stdOutConsumerFactory,
		@NonNull String command, @NonNull String @NonNull ... arguments) throws IOException
	{
		return runCommandAndGetOutputAsStream(WrapMode.DEFAULT, stdOutConsumerFactory, command, arguments);
	}

	@Override
	public @NonNull InteractiveCommandResult runCommandAndGetOutputAsStream(@NonNull WrapMode wrapMode,
		@NonNull IThrowingSupplier<@NonNull IByteConsumer, IOException> stdOutConsumerFactory,
		@NonNull String command, @NonNull String @NonNull ... arguments) throws IOException
	{
		// Streaming, async and interactive runs all go through the wrapper runner built in the
		// constructor, so they share its launch and kill behaviour.
		return terminalWrapperCommandRunner.runCommandAndGetOutputAsStream(wrapMode, stdOutConsumerFactory, command,
			arguments);
	}
	@Override
	public @NonNull AsyncCommandFuture runCommandAsync(@NonNull String command,
			@NonNull String @NonNull ... arguments) throws IOException
	{
		return runCommandAsync(WrapMode.DEFAULT, command, arguments);
	}
	@Override
	public @NonNull AsyncCommandFuture runCommandAsync(@NonNull WrapMode wrapMode, @NonNull String command,
			@NonNull String @NonNull ... arguments) throws IOException
	{
		return terminalWrapperCommandRunner.runCommandAsync(wrapMode, command, arguments);
	}

	@Override
	public @NonNull IProcessInteractiveCommand runInteractiveCommand(@NonNull String command,
		@NonNull String @NonNull ... arguments) throws IOException
	{
		return runInteractiveCommand(WrapMode.DEFAULT, command, arguments);
	}

	@Override
	public @NonNull IProcessInteractiveCommand runInteractiveCommand(@NonNull WrapMode wrapMode,
		@NonNull String command, @NonNull String... arguments) throws IOException
	{
		return terminalWrapperCommandRunner.runInteractiveCommand(wrapMode, command, arguments);
	}

	/**
	 * Removes every existing forward for this device before adding the new ones, so an empty map
	 * just clears all forwards.
	 */
	@Override
	public void setPortForwards(@NonNull TIntIntMap portsToForward) throws IOException
	{
		AdbRedirects.removeAllForDevice(commandRunner, deviceSerial);

		final TIntIntIterator it = portsToForward.iterator();
		while (it.hasNext())
		{
			it.advance();
			// Map keys are device ports and values are local ports; for example the entry
			// 8080→9000 forwards local port 9000 to device port 8080.
			final int remote = it.key();
			final int local = it.value();
			AdbRedirects.forward(commandRunner, deviceSerial, local, remote);
		}
	}

	/**
	 * Binds the static helper to this instance's process runner and serial; it runs adb without
	 * the terminal wrapper.
	 */
	private @NonNull InteractiveCommandResult adbRunCommandAndGetOutput(@NonNull String command,
		@NonNull String... arguments) throws IOException
	{
		return adbRunCommandAndGetOutput(commandRunner, deviceSerial, command, arguments);
	}
}
