/*
 * Lays nested push/pop annotations out as a stack across channels, one channel per nesting depth,
 * and forwards them to an IAnalysisAnnotationsWriter. State is kept per (thread, title) pair in a
 * ChannelData created on the first push or pop. Each call resolves its depth through setupChannel,
 * which names the group on the first call and names a channel the first time a depth is reached. A
 * push then writes its text and colour on that channel, while a pop writes an empty entry there.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two.annotations;

import com.belbelio.streamline.analysis.database.api.annotations.AnnotationTextGroupChannelIdentifier;
import com.belbelio.streamline.analysis.database.api.annotations.IAnalysisAnnotationsWriter;
import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.common.analysis.model.AnnotationColour;
import com.belbelio.utils.collections.Pair;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

public class PushPopAnnotationTracker implements IPushPopAnnotationTextTracker {
    public static final int GROUP = 0;
    public static final int BASE_CHANNEL = 0;

    private static class ChannelData {
        private boolean createdGroup = false;
        /**
         * Nesting depth. Push, push, pop, pop yields channels 0, 1, 1, 0 and leaves it at 0 again.
         */
        private int currentChannel = BASE_CHANNEL;
        /**
         * These start outside any reachable depth so that the first call always names its channel;
         * afterwards they bound the depths already named.
         */
        private int highestChannel = Integer.MIN_VALUE;
        private int lowestChannel = Integer.MAX_VALUE;

        private final @NonNull IUniqueThread uniqueThread;
        private final @NonNull String title;

        public ChannelData(final @NonNull IUniqueThread uniqueThread,
                           final @NonNull String title) {
            this.uniqueThread = uniqueThread;
            this.title = title;
        }

        /**
         * A pop with no earlier push drives the depth below zero, to -1 for the first one, and
         * that depth is named like any other.
         */
        public void pop(final @NonNull IAnalysisAnnotationsWriter annotationsWriter,
                        final long timestamp) throws IOException {
            final int channel = setupChannel(annotationsWriter, timestamp, false);

            annotationsWriter.consumeAnnotationText(uniqueThread, timestamp,
                    AnnotationTextGroupChannelIdentifier.pushPop(uniqueThread, title, channel),
                    -3092272, "");
        }

        public void push(final @NonNull IAnalysisAnnotationsWriter annotationsWriter,
                         final long timestamp,
                         final @NonNull AnnotationColour colour,
                         final @NonNull String text) throws IOException {
            final int channel = setupChannel(annotationsWriter, timestamp, true);

            annotationsWriter.consumeAnnotationText(uniqueThread, timestamp,
                    AnnotationTextGroupChannelIdentifier.pushPop(uniqueThread, title, channel),
                    colour.toInt(), text);
        }

        /**
         * Returns the channel for this call after issuing any name records it needs, so the
         * caller's text always lands on a named channel.
         */
        private int setupChannel(final @NonNull IAnalysisAnnotationsWriter annotationsWriter,
                                 final long timestamp,
                                 final boolean inc) throws IOException {
            // Only the first run of line breaks splits the title: "Net\r\nRequests\nmore" gives
            // group "Net" and channel title "Requests\nmore"; a title without breaks names both
            // the group and the channel.
            final @NonNull String[] split = title.split("[\\n\\r]+", 2);

            final @NonNull String groupTitle = split.length == 2 ? split[0] : title;
            final @NonNull String channelTitle = split.length == 2 ? split[1] : title;

            if (!createdGroup) {
                createdGroup = true;
                // The identifiers use the full title, while the displayed names use the split
                // parts.
                annotationsWriter.consumeAnnotationNameGroup(uniqueThread, timestamp,
                        AnnotationTextGroupChannelIdentifier.pushPop(uniqueThread, title, GROUP),
                        groupTitle);
            }

            // a push uses the current depth, a pop the depth it returns to
            final int channel = inc ? currentChannel++ : --currentChannel;

            // The depth changes by one per call starting from 0, so the named depths form one
            // contiguous range, and checking its two bounds is enough to spot a depth not yet
            // named.
            if (channel > highestChannel || channel < lowestChannel) {
                highestChannel = Math.max(channel, highestChannel);
                lowestChannel = Math.min(channel, lowestChannel);

                annotationsWriter.consumeAnnotationNameChannel(uniqueThread, timestamp,
                        AnnotationTextGroupChannelIdentifier.pushPop(uniqueThread, title, channel),
                        AnnotationTextGroupChannelIdentifier.pushPop(uniqueThread, title, GROUP),
                        channelTitle);
            }

            return channel;
        }
    }

    private static @NonNull Pair<@NonNull IUniqueThread, @NonNull String> makeKey(
            final @NonNull IUniqueThread uniqueThread, final @NonNull String title) {
        return new Pair<>(uniqueThread, title);
    }

    private final @NonNull Map<@NonNull Pair<@NonNull IUniqueThread, @NonNull String>,
            @NonNull ChannelData> channelData = new HashMap<>();

    @Override
    public void annotationTextPop(final @NonNull IAnalysisAnnotationsWriter annotationsWriter,
                                  final long timestamp,
                                  final @NonNull IUniqueThread uniqueThread,
                                  final @NonNull String title) throws IOException {
        final @NonNull Pair<@NonNull IUniqueThread, @NonNull String> key =
                makeKey(uniqueThread, title);
        // Pops create state on demand as well, so a pop before any push starts the pair at depth 0
        // and yields channel -1.
        final @NonNull ChannelData channel = channelData.computeIfAbsent(key,
                k -> new ChannelData(k.first, k.second));
        channel.pop(annotationsWriter, timestamp);
    }

    @Override
    public void annotationTextPush(final @NonNull IAnalysisAnnotationsWriter annotationsWriter,
                                   final long timestamp,
                                   final @NonNull IUniqueThread uniqueThread,
                                   final @NonNull String title,
                                   final @NonNull AnnotationColour colour,
                                   final @NonNull String text) throws IOException {
        final @NonNull Pair<@NonNull IUniqueThread, @NonNull String> key =
                makeKey(uniqueThread, title);
        final @NonNull ChannelData channel = channelData.computeIfAbsent(key,
                k -> new ChannelData(k.first, k.second));
        channel.push(annotationsWriter, timestamp, colour, text);
    }
}
