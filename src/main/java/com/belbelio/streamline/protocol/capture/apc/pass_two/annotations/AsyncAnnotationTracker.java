/*
 * Maps overlapping asynchronous annotation spans, each identified by an integer id, onto a small
 * set of reusable display channels and forwards their text to an IAnalysisAnnotationsWriter. State
 * is kept per (thread, title) pair in a ChannelData that is created on the first begin call for
 * that pair. Each ChannelData names its group once, names a channel only when it allocates a new
 * number, and hands an ended span's channel back for the next begin to reuse. An end for an
 * unknown pair or id writes nothing.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two.annotations;

import com.belbelio.streamline.analysis.database.api.annotations.AnnotationTextGroupChannelIdentifier;
import com.belbelio.streamline.analysis.database.api.annotations.IAnalysisAnnotationsWriter;
import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.common.analysis.model.AnnotationColour;
import com.belbelio.utils.collections.Pair;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class AsyncAnnotationTracker implements IAsyncAnnotationTextTracker {
    /**
     * New channel numbers count down from here: the first concurrent span of a pair gets
     * Integer.MAX_VALUE, the second Integer.MAX_VALUE - 1, and so on.
     */
    public static final int BASE_CHANNEL = Integer.MAX_VALUE;
    public static final int GROUP = 0;

    private static class ChannelData {
        private boolean createdGroup;
        private int channelAllocator = BASE_CHANNEL;
        /**
         * Channels freed by ended spans, kept sorted ascending so the last element is the highest
         * freed number.
         */
        private final @NonNull TIntList channelsAvailable = new TIntArrayList();
        /**
         * Maps span id to channel; Integer.MIN_VALUE is set as the value returned for an absent
         * id, so it marks an id that has no channel yet.
         */
        private final @NonNull TIntIntMap channelsInUse =
                new TIntIntHashMap(10, 0.5f, Integer.MIN_VALUE, Integer.MIN_VALUE);

        private final @NonNull IUniqueThread uniqueThread;
        private final @NonNull String title;

        public ChannelData(final @NonNull IUniqueThread uniqueThread,
                           final @NonNull String title) {
            this.uniqueThread = uniqueThread;
            this.title = title;
        }

        /**
         * Writes text for span id, giving it a channel first if it has none; a repeated call for
         * an active id keeps its channel and only writes the new text.
         */
        public void async(final @NonNull IAnalysisAnnotationsWriter annotationsWriter,
                          final long timestamp, final int id,
                          final @NonNull AnnotationColour colour,
                          final @NonNull String text) throws IOException {
            // The group name has to reach the writer before any channel that refers to it, so it
            // is written on the first call only.
            if (!createdGroup) {
                createdGroup = true;
                annotationsWriter.consumeAnnotationNameGroup(uniqueThread, timestamp,
                        AnnotationTextGroupChannelIdentifier.async(uniqueThread, title, GROUP),
                        title);
            }
            int channel = channelsInUse.get(id);
            if (channel == channelsInUse.getNoEntryValue()) {
                // Only fresh numbers get a name record, because reused numbers were named when
                // first allocated. Example: ids 7 and 9 begin and take MAX and MAX-1, id 7 ends,
                // then id 12 begins and takes MAX again with no new name record.
                if (channelsAvailable.isEmpty()) {
                    channel = channelAllocator--;
                    annotationsWriter.consumeAnnotationNameChannel(uniqueThread, timestamp,
                            AnnotationTextGroupChannelIdentifier.async(uniqueThread, title, channel),
                            AnnotationTextGroupChannelIdentifier.async(uniqueThread, title, GROUP),
                            title);
                } else {
                    // Taking from the end of the sorted list reuses the highest freed number, so
                    // live spans stay on the top channels.
                    channel = channelsAvailable.removeAt(channelsAvailable.size() - 1);
                }
                channelsInUse.put(id, channel);
            }
            annotationsWriter.consumeAnnotationText(uniqueThread, timestamp,
                    AnnotationTextGroupChannelIdentifier.async(uniqueThread, title, channel),
                    colour.toInt(), text);
        }

        /**
         * Releases the channel of id and writes an empty text entry with a fixed colour value on
         * it; an id with no channel is ignored.
         */
        public void end(final @NonNull IAnalysisAnnotationsWriter annotationsWriter,
                        final long timestamp, final int id) throws IOException {
            final int channel = channelsInUse.remove(id);
            if (channel != channelsInUse.getNoEntryValue()) {
                channelsAvailable.add(channel);
                channelsAvailable.sort();
                annotationsWriter.consumeAnnotationText(uniqueThread, timestamp,
                        AnnotationTextGroupChannelIdentifier.async(uniqueThread, title, channel),
                        -3092272, "");
            }
        }
    }

    private static @NonNull Pair<@NonNull IUniqueThread, @NonNull String> makeKey(
            final @NonNull IUniqueThread uniqueThread, final @NonNull String title) {
        return new Pair<>(uniqueThread, title);
    }

    private final @NonNull Map<@NonNull Pair<@NonNull IUniqueThread, @NonNull String>,
                @NonNull ChannelData> channelData = new HashMap<>();

    @Override
    public void annotationTextAsync(
            final @NonNull IAnalysisAnnotationsWriter annotationsWriter,
            final long timestamp,
            final @NonNull IUniqueThread uniqueThread,
            final @NonNull String title, final int id,
            final @NonNull AnnotationColour colour,
            final @NonNull String text) throws IOException {
        final @NonNull Pair<@NonNull IUniqueThread, @NonNull String> key =
                makeKey(uniqueThread, title);
        // Begin calls create the per-pair state on demand; the Pair key keeps the same title on
        // different threads independent.
        final @NonNull ChannelData channel = channelData.computeIfAbsent(key,
                k -> new ChannelData(k.first, k.second));
        channel.async(annotationsWriter, timestamp, id, colour, text);
    }
    @Override
    public void annotationTextAsyncEnd(
            final @NonNull IAnalysisAnnotationsWriter annotationsWriter,
            final long timestamp,
            final @NonNull IUniqueThread uniqueThread,
            final @NonNull String title, final int id) throws IOException {
        final @NonNull Pair<@NonNull IUniqueThread, @NonNull String> key =
                makeKey(uniqueThread, title);
        // Uses get rather than computeIfAbsent, so an end for a pair that never began creates no
        // state.
        final @Nullable ChannelData channel = channelData.get(key);
        if (channel != null) {
            channel.end(annotationsWriter, timestamp, id);
        }
    }
}
