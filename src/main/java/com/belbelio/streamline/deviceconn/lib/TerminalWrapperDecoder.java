/*
 * Parses one wrapper line at a time into callbacks on an IDataConsumer. It keeps no state between
 * lines, so the consumer alone tracks the pid, the output and the exit. Format errors, unknown
 * tags, and bad numbers or Base64 all come out as IOException carrying the line.
 */
package com.belbelio.streamline.deviceconn.lib;

import java.io.IOException;
import java.util.Base64;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Decodes the line protocol of the remote terminal wrapper. Each line is a tag, a space and a
 * payload:
 * <ul>
 * <li>{@code P pid}: the child's process id (the child leads its own process group)</li>
 * <li>{@code O base64}, {@code E base64}: bytes the child wrote to its output or error stream</li>
 * <li>{@code X code}: the child exited with the code</li>
 * <li>{@code S number name}: the child was killed by the signal</li>
 * <li>{@code D text}, {@code F text}: a debug or error message of the wrapper; {@code d} and {@code f}
 * come from the child's side</li>
 * </ul>
 */
public final class TerminalWrapperDecoder {
	/**
	 * Receives what the wrapper reports.
	 */
	public interface IDataConsumer {
		void onDebug(boolean child, @NonNull String message) throws IOException;

		void onError(boolean child, @NonNull String message) throws IOException;

		void onExit(int exitCode) throws IOException;

		void onPid(int pid);

		void onSignal(int signal, @NonNull String name) throws IOException;

		void onStdErr(byte @NonNull [] data) throws IOException;

		void onStdOut(byte @NonNull [] data) throws IOException;
	}

	private final @NonNull IDataConsumer consumer;

	public TerminalWrapperDecoder(@NonNull IDataConsumer consumer) {
		this.consumer = consumer;
	}

	public void onNextLine(@NonNull String encodedLine) throws IOException {
		// Blank lines are skipped rather than rejected.
		if (encodedLine.isEmpty()) {
			return;
		}
		// Needs a one-character tag and then a space; e.g. "O" or "OK" are rejected, while "X "
		// passes here and fails in parseInt below.
		if ((encodedLine.length() < 2) || (encodedLine.charAt(1) != ' ')) {
			throw new IOException("Not a terminal wrapper line: " + encodedLine);
		}
		final String payload = encodedLine.substring(2);
		try {
			switch (encodedLine.charAt(0)) {
			case 'P' -> consumer.onPid(Integer.parseInt(payload));
			// The basic Base64 alphabet; a payload outside it throws IllegalArgumentException,
			// which is turned into IOException below.
			case 'O' -> consumer.onStdOut(Base64.getDecoder().decode(payload));
			case 'E' -> consumer.onStdErr(Base64.getDecoder().decode(payload));
			case 'X' -> consumer.onExit(Integer.parseInt(payload));
			case 'S' -> {
				final int space = payload.indexOf(' ');
				// The name may be absent; e.g. "S 9 KILL" gives 9 and KILL, while "S 15" gives 15
				// with an empty name.
				consumer.onSignal(Integer.parseInt((space < 0) ? payload : payload.substring(0, space)),
						(space < 0) ? "" : payload.substring(space + 1));
			}
			// The lower-case tag sets child to true.
			case 'D', 'd' -> consumer.onDebug(encodedLine.charAt(0) == 'd', payload);
			case 'F', 'f' -> consumer.onError(encodedLine.charAt(0) == 'f', payload);
			default -> throw new IOException("Unknown terminal wrapper line: " + encodedLine);
			}
		} catch (IllegalArgumentException e) {
			throw new IOException("Bad terminal wrapper line: " + encodedLine, e);
		}
	}
}
