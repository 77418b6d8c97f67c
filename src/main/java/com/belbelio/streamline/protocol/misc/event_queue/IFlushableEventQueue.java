/*
 * Buffers timestamped events and releases them in time order. flushUpTo releases everything up to
 * a timestamp, and flushAll releases whatever is left.
 */
package com.belbelio.streamline.protocol.misc.event_queue;

import java.io.IOException;

/**
 * A queue of timestamped events that hands them on in time order when flushed.
 */
public interface IFlushableEventQueue {
    /**
     * Hands on every queued event up to and including the timestamp.
     */
    void flushUpTo(long timestamp) throws IOException;

    /**
     * Hands on every event still queued, whatever its timestamp.
     */
    void flushAll() throws IOException;
}
