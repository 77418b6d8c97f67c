/*
 * Buffers text from an asynchronous line reader: complete lines queue up in arrival order, and
 * only the latest incomplete line is kept beside them.
 */
package com.belbelio.streamline.deviceconn.lib;

import com.belbelio.streamline.deviceconn.ITerminalConnection;
import com.belbelio.utils.collections.DynamicArrayRingBuffer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class LineBuffer implements AbstractAsyncByteReaderLineReaderAndLogger.ILineConsumer {
	private final @NonNull DynamicArrayRingBuffer<@NonNull String> lineBuffer = new DynamicArrayRingBuffer<>();
	private @Nullable String partialLine;

	@Override
	public void accept(boolean complete, @NonNull String line) {
		synchronized (lineBuffer) {
			if (complete) {
				lineBuffer.append(line);
				// A completed line replaces any partial text held until now.
				partialLine = null;
			} else {
				partialLine = line;
			}
		}
	}

	public ITerminalConnection.@Nullable TerminalLine nextLine() {
		synchronized (lineBuffer) {
			if (lineBuffer.isEmpty()) {
				// The partial line is handed out only when the queue is empty, and only once; null
				// means nothing is buffered.
				@Nullable String partialLine = this.partialLine;
				this.partialLine = null;
				if (partialLine != null) {
					return new ITerminalConnection.TerminalLine(false, partialLine);
				}
				return null;
			}
			return new ITerminalConnection.TerminalLine(true, lineBuffer.removeHead());
		}
	}
}
