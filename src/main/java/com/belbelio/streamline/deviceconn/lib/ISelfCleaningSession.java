package com.belbelio.streamline.deviceconn.lib;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell;
import com.belbelio.streamline.deviceconn.IInteractiveCommand;

import java.io.File;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A session that will clean up after itself.
 */
public interface ISelfCleaningSession extends AutoCloseable {
	/**
	 * Octal modes as strings: 0666 is read and write for everyone, and 0777 adds execute for
	 * everyone.
	 */
	public static final String FILE_PERMISSIONS = "0666";
	public static final String EXE_PERMISSIONS = "0777";


	public static interface IRemoteExecutable {
		/**
		 * The path on the remote device that this {@link IRemoteExecutable} represents.
		 */
		public @NonNull String getPath();

		/**
		 * Run this {@link IRemoteExecutable} with the given arguments.
		 */
		public @NonNull IInteractiveCommand runExe(@NonNull String @NonNull ... args) throws IOException;
	}

	/**
	 * The message is the given text, a colon, then the command's combined errors and output.
	 * result must not be null because it is dereferenced.
	 */
	public static class CommandFailedException extends Exception {
		private static final long serialVersionUID = 1L;

		public CommandFailedException(String message, IBasicInteractiveShell.InteractiveCommandResult result) {
			super(message + ":" + result.errorsAndOutput());
		}
	}

	/**
	 * Push an executable to the remote device.
	 */
	public @NonNull IRemoteExecutable pushExecutable(@NonNull File src, @NonNull String destDir) throws IOException,
			CommandFailedException;

	/**
	 * Push an executable to the remote device.
	 */
	public @NonNull IRemoteExecutable pushExecutable(@NonNull File src) throws IOException,
			CommandFailedException;

	/**
	 * Push a file to the remote device.
	 */
	public void pushFile(@NonNull File src, @NonNull String destDir) throws IOException,
			CommandFailedException;

	/**
	 * Push a file to the remote device.
	 */
	public void pushFile(@NonNull File src) throws IOException,
			CommandFailedException;

	/**
	 * Get the number of cleanup actions registered with {@link #cleanUp(Runnable)}.
	 *
	 * @return The number of registered cleanup actions.
	 */
	int getNumberOfCleanUpActions();

	/**
	 * Allow the user to add their own cleanup methods.
	 *
	 * @param arg
	 *        The runnable to add to the list of things to run on completion
	 */
	void cleanUp(Runnable arg);

}
