/*
 * Gives the base reader its bytes from an InputStream. The base class turns those bytes into lines
 * for the consumer and copies them to the log stream, while this subclass only reads and closes.
 */
package com.belbelio.streamline.deviceconn.lib;

import com.belbelio.utils.function.IThrowingSupplier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Reads lines from an input stream on its own thread, from construction on.
 */
public final class AsyncInputStreamLineReaderAndLogger extends AbstractAsyncByteReaderLineReaderAndLogger {
	private final @NonNull InputStream in;

	public AsyncInputStreamLineReaderAndLogger(@NonNull String id, @NonNull Charset charSet, @NonNull InputStream in,
			boolean wantPartial, @NonNull ILineConsumer lineConsumer,
			@NonNull IThrowingSupplier<@NonNull IByteConsumer, IOException> logStreamFactory) {
		super(id, charSet, wantPartial, lineConsumer, logStreamFactory);
		this.in = in;
		// Must stay the last step: starting earlier could let the reader thread call read while in
		// is still null.
		start();
	}

	public AsyncInputStreamLineReaderAndLogger(@NonNull String id, @NonNull Charset charSet, @NonNull InputStream in,
			@Nullable File logFile, boolean wantPartial, @NonNull ILineConsumer lineConsumer) {
		this(id, charSet, in, wantPartial, lineConsumer, createLogFileOutputStreamFactory(logFile));
	}

	@Override
	protected int read(byte @NonNull [] buffer) throws IOException {
		return in.read(buffer);
	}

	@Override
	public void close() throws IOException {
		super.close();
		// Runs after the base reader is closed, and even that close must succeed for this line to
		// run.
		in.close();
	}
}
