/*
 * Escapes with single quotes for POSIX shells. It is applied once to each word, then again to the
 * joined line when a command must survive two shell parses.
 */
package com.belbelio.streamline.deviceconn.lib;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Quoting of words for a POSIX shell.
 */
public final class EscapeUtils {
	private EscapeUtils() {
	}

	/**
	 * Quotes one word so that a POSIX shell reads it back unchanged, e.g. a'b becomes 'a'"'"'b'.
	 */
	public static @NonNull String escapeArg(@NonNull String arg) {
		return "'" + arg.replace("'", "'\"'\"'") + "'";
	}

	/**
	 * Builds one argument for "adb shell ... sh -c ARG": adb joins its arguments with spaces and the
	 * device shell parses them once, so sh -c receives the command line with each word intact.
	 */
	public static @NonNull String escapeAdbShellExecArg(@NonNull String command, @NonNull String @NonNull... arguments) {
		final StringBuilder line = new StringBuilder(escapeArg(command));
		for (String argument : arguments) {
			line.append(' ').append(escapeArg(argument));
		}
		// The outer quoting carries the joined line through the first parse; e.g. echo with it's
		// joins to 'echo' 'it'"'"'s' before this pass.
		return escapeArg(line.toString());
	}
}
