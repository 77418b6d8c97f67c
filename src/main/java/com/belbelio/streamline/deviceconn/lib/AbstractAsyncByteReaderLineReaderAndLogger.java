package com.belbelio.streamline.deviceconn.lib;

import com.belbelio.utils.function.IThrowingSupplier;
import com.belbelio.utils.function.Throwing;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * An abstract class for repetitively reading data from a byte source and extracting lines.
 *
 * Additionally, it will write the data that was read to a log stream, which is also created via a factory
 */
public abstract class AbstractAsyncByteReaderLineReaderAndLogger implements Closeable {

	public static boolean LOG_OUTPUT_TO_SCREEN;
	public static boolean LOG_COMMAND_TO_SCREEN;

	static {
		@Nullable
		String envLogCommand = System.getenv("DEVTEST_LOG_COMMAND");
		@Nullable
		String envLogToScreen = System.getenv("DEVTEST_LOG_TO_SCREEN");

		if (envLogToScreen != null) {
			// matches() needs the whole string, so only "true" (any case) or an integer without a
			// leading zero enables this. "0", "01" and "yes" give false.
			LOG_OUTPUT_TO_SCREEN = envLogToScreen.toLowerCase().matches("^(true)|([1-9][0-9]*)$");
		} else {
			LOG_OUTPUT_TO_SCREEN = false;
		}

		if (envLogCommand != null) {
			// Logging output implies logging commands. DEVTEST_LOG_COMMAND can only add to that.
			LOG_COMMAND_TO_SCREEN = LOG_OUTPUT_TO_SCREEN ||
					envLogCommand.toLowerCase().matches("^(true)|([1-9][0-9]*)$");
		} else {
			LOG_COMMAND_TO_SCREEN = LOG_OUTPUT_TO_SCREEN;
		}
	}

	public interface IByteConsumer extends Closeable {
		public static final @NonNull IByteConsumer NULL_BYTE_CONSUMER = new IByteConsumer() {
			@Override
			public void close() throws IOException {
			}

			@Override
			public void write(byte @NonNull [] data, int offset, int length) throws IOException {
			}
		};

		void write(byte @NonNull [] data, int offset, int length) throws IOException;
	}

	public static final class OutputStreamByteConsumer implements IByteConsumer {
		private final @NonNull OutputStream stream;

		public OutputStreamByteConsumer(@NonNull File file) throws FileNotFoundException {
			// closeIfThrows is applied to each layer, so the FileOutputStream is closed if
			// wrapping it fails.
			stream = Throwing.closeIfThrows(BufferedOutputStream::new, Throwing.closeIfThrows(FileOutputStream::new,
					file));
		}

		public OutputStreamByteConsumer(@NonNull OutputStream stream) {
			this.stream = stream;
		}

		@Override
		public void close() throws IOException {
			stream.close();
		}

		@Override
		public void write(byte @NonNull [] data, int offset, int length) throws IOException {
			stream.write(data, offset, length);
		}
	}

	public static @NonNull IThrowingSupplier<@NonNull IByteConsumer,
			IOException> createLogFileOutputStreamFactory(@Nullable File logFile) {
		return () -> {
			if (logFile == null) {
				// With no file, a consumer that drops all bytes is used, so run() never needs a
				// null check.
				return IByteConsumer.NULL_BYTE_CONSUMER;
			}

			return new OutputStreamByteConsumer(logFile);
		};
	}

	@FunctionalInterface
	public interface ILineConsumer {
		public static final @NonNull ILineConsumer NULL_LINE_CONSUMER =
				(isComplete, line) -> {
				};

		void accept(boolean isComplete, @NonNull String line);
	}

	private final @NonNull Thread thread;
	private final boolean wantPartial;
	private final @NonNull ILineConsumer lineConsumer;
	private final @NonNull IThrowingSupplier<@NonNull IByteConsumer, IOException> logStreamFactory;
	private final @NonNull CharsetDecoder charsetDecoder;
	private final @NonNull AtomicBoolean running = new AtomicBoolean(true);
	private final long startTs = System.nanoTime();
	private final @NonNull String id;

	/**
	 * Constructor
	 * @param id the identifier to use to describe this stream consumer in the thread name and log output
	 * @param charSet the character set to use when decoding bytes to lines
	 * @param wantPartial if <code>true</code> notify on partial lines
	 * @param lineConsumer the line consumer that receives decoded partial and full lines
	 * @param logStreamFactory a functor that creates a second output stream, a log byte consumer. The log output stream
	 * will receive the exact same byte data as was decoded - and can be a null consumer.
	 */
	public AbstractAsyncByteReaderLineReaderAndLogger(@NonNull String id, @NonNull Charset charSet,
			boolean wantPartial, @NonNull ILineConsumer lineConsumer, @NonNull IThrowingSupplier<@NonNull IByteConsumer,
					IOException> logStreamFactory) {
		this.id = id;
		this.logStreamFactory = logStreamFactory;
		this.wantPartial = wantPartial;
		this.lineConsumer = lineConsumer;
		this.charsetDecoder = charSet.newDecoder();
		// With REPLACE on both errors, decode substitutes "?" and does not throw, so the
		// AssertionError in convertLine does not fire for bad input.
		charsetDecoder.onMalformedInput(CodingErrorAction.REPLACE);
		charsetDecoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
		charsetDecoder.replaceWith("?");

		// The thread is created but not started. Subclasses call start() once their own fields are
		// set, because run() calls the abstract read().
		this.thread = new Thread(this::run);
		// As a daemon, this thread does not keep the JVM alive.
		this.thread.setDaemon(true);
		this.thread.setName(AbstractAsyncByteReaderLineReaderAndLogger.class.getSimpleName() + " for " + id);
	}

	/**
	 * Logs that this reader was closed.
	 */
	@Override
	public void close() throws IOException {
		logLine("----------- CLOSED -----------");
	}

	/**
	 * Get the stack trace from the internal thread
	 * @return the stack trace array
	 */
	public @NonNull StackTraceElement @NonNull [] getStackTrace() {
		return thread.getStackTrace();
	}

	/**
	 * Check if the internal stream consumer is still running
	 * @return <code>true</code> while the internal thread has not finished reading
	 */
	public boolean isRunning() {
		return running.get();
	}

	/**
	 * Function to be implemented by subclasses to get data from. Must behave like a normal InputStream read function
	 * @param buffer the buffer to read into
	 * @return number of bytes read, or <code>-1</code> as EoFile indicator.
	 * @throws IOException on I/O error
	 */
	protected abstract int read(byte @NonNull [] buffer) throws IOException;

	/**
	 * Start the internal thread running
	 */
	protected final void start() {
		thread.start();
	}

	private void appendLine(byte @NonNull [] bytes) {
		@NonNull
		String line = convertLine(bytes);
		logLine(line);
		lineConsumer.accept(true, line);
	}

	private @NonNull String convertLine(byte @NonNull [] bytes) {
		CharBuffer buffer;
		try {
			buffer = charsetDecoder.decode(ByteBuffer.wrap(bytes));
			return buffer.toString();
		} catch (CharacterCodingException e) {
			throw new AssertionError(e);
		}
	}

	private void logLine(@NonNull String line) {
		if (LOG_OUTPUT_TO_SCREEN) {
			long d = System.nanoTime() - startTs;

			// Example: d = 125,500,000,000 ns gives m_s 125, m 2, s 5, u 500, printed as "[LOG
			// 02:05.500]".
			int m_s = (int) (d / 1000000000);
			int m = (m_s / 60);
			int s = m_s % 60;
			int u = (int) (d % 1000000000) / 1000000;
			System.out.printf("[LOG %02d:%02d.%03d] @ %s: %s%n", m, s, u, id, line);
		}
	}

	/**
	 * Split the read data into lines, passing each complete line on.
	 * @param byteBuffer the buffer collecting the bytes of the current, not yet complete line
	 * @param buffer the read buffer
	 * @param nRead the number of bytes read
	 * @param lastNewline the last newline character read at the end of the previous buffer
	 * @return the newline character if the buffer ended with a newline, otherwise <code>0</code>.
	 */
	private byte processBuffer(@NonNull ByteArrayOutputStream byteBuffer, byte @NonNull [] buffer, int nRead,
			byte lastNewline) {
		int readPos = 0;
		byte result = 0;

		while (readPos < nRead) {
			int newlinePos = -1;
			for (int i = readPos; i < nRead; i++) {
				if ((buffer[i] == '\n') || (buffer[i] == '\r')) {
					newlinePos = i;
					break;
				}
			}

			if (newlinePos < 0) {
				int remaining = nRead - readPos;
				if (remaining > 0) {
					byteBuffer.write(buffer, readPos, remaining);
				}
				// A partial line stays in byteBuffer until a later read brings its newline, or
				// until end of stream.
				return 0;
			}

			// A CR/LF pair can be split across two reads. Here the first byte pairs with the break
			// that ended the last buffer, so it is skipped rather than read as an empty line. A
			// newline at index 0 implies readPos is 0.
			if ((newlinePos == 0) && (((lastNewline == '\n') && (buffer[newlinePos] == '\r'))
					|| (lastNewline == '\r') && (buffer[newlinePos] == '\n'))) {
				/* have one leading newline and it's also the trailing newline from last block, and it is either '\n\r' or '\r\n', we skip it */
				readPos = 1;
				continue;
			}

			int remaining = newlinePos - readPos;
			if (remaining > 0) {
				byteBuffer.write(buffer, readPos, remaining);
			}

			// append line
			appendLine(byteBuffer.toByteArray());
			byteBuffer.reset();

			// This test runs before buffer[newlinePos + 1] is read, so that index stays inside
			// nRead. The trailing break is returned so the next buffer can pair it.
			if (newlinePos == nRead - 1) {
				/* last byte read, and it's a newline; we check in next reading block */
				result = buffer[newlinePos];
				readPos = nRead;
			} else if ((buffer[newlinePos] == '\n') && (buffer[newlinePos + 1] == '\r')
					|| (buffer[newlinePos] == '\r') && (buffer[newlinePos + 1] == '\n')) {
				/* consume the \n\r or the \r\n in one gulp */
				readPos = newlinePos + 2;
			} else {
				/* consume just this newline and move on */
				readPos = newlinePos + 1;
			}
		}

		return result;
	}

	private void run() {
		try {
			byte lastNewline = 0;
			try (ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
					IByteConsumer fileOuputStream = logStreamFactory.get()) {
				byte[] buffer = new byte[65536];
				int nRead = 0;
				while ((nRead = read(buffer)) >= 0) {
					if (nRead > 0) {
						// The log stream gets the raw bytes, before any splitting or decoding.
						fileOuputStream.write(buffer, 0, nRead);
						lastNewline = processBuffer(byteBuffer, buffer, nRead, lastNewline);

						if (wantPartial) {
							// byteBuffer keeps the whole pending line, so each read re-sends all
							// of it. Consumers receive a growing prefix, not just the new bytes.
							String line = convertLine(byteBuffer.toByteArray());
							if (!line.isEmpty()) {
								lineConsumer.accept(false, line);
							}
						}
					}
				}

				// Text after the last newline is still delivered at end of stream, marked
				// complete.
				String line = convertLine(byteBuffer.toByteArray());
				if (!line.isEmpty()) {
					lineConsumer.accept(true, line);
				}
			}
		} catch (Throwable th) {
			/* ignore failures */
		} finally {
			running.set(false);
		}
	}
}
