/*
 * Stores a long array of per-instruction counts in a channel that the supplied factory opens under
 * the name "instructions", and serves reads by index. The constructor and replace both open a
 * fresh channel, write the whole array through BufferedChannel.reset, and keep the resulting
 * stream. get first tries a soft reference to the array just written. If that has been cleared, it
 * reads a window of up to 1024 values back from the channel. All of get and reset are synchronized
 * on the BufferedChannel, because both use its single byte buffer and its channel position.
 */
package com.belbelio.streamline.report.model.icounters.instructionandsource;

import com.belbelio.utils.function.IThrowingFunction;
import com.belbelio.utils.function.Throwing;
import com.belbelio.utils.io.ByteChannelUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class OnDiskInstructionsAndSourcefileLineIncidentCounterValues implements IInstructionsAndSourcefileLineIncidentCounterValues, Closeable{
	/**
	 * Wraps the channel with a reusable buffer of 1024 longs, which is used for writing in reset
	 * and as a read window in get.
	 */
	static final class BufferedChannel implements Closeable {
		private static final int BUFFER_SIZE = 1024;


		private final @NonNull SeekableByteChannel channel;

		private final @NonNull ByteBuffer buffer;
		/**
		 * Element indices covered by the buffer, with the base inclusive and the end exclusive; -1
		 * means the buffer holds no readable window.
		 */
		private int bufferBaseOffset;
		private int bufferEndOffset;
		
		private int length;
		/**
		 * Starts as an empty weak reference, so reads go to the channel until reset installs a
		 * soft reference to the written array.
		 */
		private @NonNull Reference<long @Nullable []> originalData;

		@SuppressWarnings("null")
		public BufferedChannel(final @NonNull SeekableByteChannel channel) throws IOException {

			this.length = 0;
			this.channel = channel;
			this.originalData = new WeakReference<>(null);
			this.buffer = ByteBuffer.allocate(Long.BYTES * BUFFER_SIZE);
			this.bufferBaseOffset = -1;
			this.bufferEndOffset = -1;
			
			// values are stored in native byte order
			buffer.order(ByteOrder.nativeOrder());

			// Rejects a channel that is already closed.
			if (!this.channel.isOpen()) {
				throw new IOException();
			}
		}

		@Override
		public void close() throws IOException {
			this.channel.close();
		}

		public synchronized long get(final int index) {
			if (index < 0 || index >= length) {
				throw new IndexOutOfBoundsException();
			}
			// While the garbage collector has not cleared the soft reference, values come straight
			// from the array and the channel is not touched.
			final long[] originalData = this.originalData.get();
			if (originalData != null) {
				return originalData[index];
			}

			// Reloads when no window is cached or when the index lies outside the current window.
			if (bufferBaseOffset < 0 || index < bufferBaseOffset || index >= bufferEndOffset) {
				// shift to relevant part
				final int maxBufferLength = Math.min(this.length, BUFFER_SIZE);
				final int maxBufferOffset = this.length - maxBufferLength;
				// round down
				final int alignedIndex = maxBufferLength * (index / maxBufferLength);

				final int baseOffset = Math.min(maxBufferOffset, alignedIndex);

				final int endOffset = baseOffset + maxBufferLength;
				assert (index >= baseOffset && index < endOffset);
				buffer.clear();
				try {
					channel.position(baseOffset * Long.BYTES);
					ByteChannelUtils.readBytes(this.channel, buffer);
				} catch (final IOException e) {
					throw new UncheckedIOException(e);
				}
				bufferBaseOffset = baseOffset;
				bufferEndOffset = endOffset;
			}

			// Reads by absolute offset, so the buffer's position and limit after the read do not
			// matter.
			return buffer.getLong((index - bufferBaseOffset) * Long.BYTES);
		}

		public synchronized void reset(final long @NonNull [] data) throws IOException {
			channel.position(0);
			buffer.clear();
			// Writes the values in chunks of 8192 bytes, flushing each time the buffer fills, and
			// then flushes any partial chunk.
			for (final long d : data) {
				buffer.putLong(d);
				if (!buffer.hasRemaining()) {
					// flush buffer
					buffer.flip();
					channel.write(buffer);
					buffer.clear();
				}
			}
			if (buffer.position() != 0) {
				buffer.flip();
				channel.write(buffer);
				buffer.clear();
			}
			assert (channel.position() == data.length * Long.BYTES);
			// reset state
			this.length = data.length;
			this.bufferBaseOffset = -1;
			this.bufferEndOffset = -1;
			this.originalData = new SoftReference<>(data);
		}

	}


	private @NonNull BufferedChannel instructionStream;
	/**
	 * Called with "instructions" each time a new backing channel is needed.
	 */
	private final @NonNull IThrowingFunction<@NonNull String, @NonNull SeekableByteChannel, IOException> fileFactory;

	public OnDiskInstructionsAndSourcefileLineIncidentCounterValues(final @NonNull IThrowingFunction<@NonNull String, @NonNull SeekableByteChannel, IOException> fileFactory,	final long @NonNull [] instructionCount)	throws IOException {

		this.fileFactory =  fileFactory;
		final BufferedChannel instructionStream = new BufferedChannel(fileFactory.apply("instructions"));
		try {
			// If writing fails, the new channel is closed, any close failure is attached as
			// suppressed, and the original error is rethrown.
			instructionStream.reset(instructionCount);
		} catch (final Throwable t) {
			// close the channel only when writing fails
			try {
				Throwing.closeAll(instructionStream);
			} catch (final Throwable t1) {
				t.addSuppressed(t1);
			}
			throw t;
		}
		this.instructionStream = instructionStream;
	}
	
	/* (non-Javadoc)
	 * @see java.io.Closeable#close()
	 */
	@SuppressWarnings("null")
	@Override
	public void close() throws IOException {
		Throwing.closeAll(instructionStream);
	}

	/* (non-Javadoc)
	 * @see com.belbelio.streamline.report.model.icounters.instructionandsource.IInstructionsAndSourcefileLineIncidentCounterValues#getInstructionCount(int)
	 */
	@Override
	public long getInstructionCount(final int index) {
		return instructionStream.get(index);
	}

	/* (non-Javadoc)
	 * @see com.belbelio.streamline.report.model.icounters.instructionandsource.IInstructionsAndSourcefileLineIncidentCounterValues#replace(com.belbelio.streamline.report.model.icounters.instructionandsource.InMemoryInstructionsAndSourcefileLineIncidentCounterValues)
	 */
	@Override
	public @NonNull IInstructionsAndSourcefileLineIncidentCounterValues replace(final @NonNull InMemoryInstructionsAndSourcefileLineIncidentCounterValues that)
			throws IOException {
		// The current stream is closed before the new channel is opened, both of which use the
		// same name.
		Throwing.closeAll(instructionStream);

		final BufferedChannel instructionStream = new BufferedChannel(fileFactory.apply("instructions"));
		try {
			// Writes the counts of the in-memory values into the new channel. The same instance is
			// returned, now backed by those counts.
			instructionStream.reset(that.instructionCount);
		} catch (final Throwable t) {
			try {
				Throwing.closeAll(instructionStream);
			} catch (final Throwable t1) {
				t.addSuppressed(t1);
			}
			throw t;
		}
		this.instructionStream = instructionStream;
		return this;
	}
	

}
