/*
 * Defines the version-22 proc frame: one CPU number followed by a tagged list of records about
 * process names, memory maps, kernel symbols, perf event setup, CPU hotplug, counters, metric keys
 * and build IDs. Each record kind pairs an immutable value class with a codec that reads and
 * writes its fields in a fixed order and reports a numeric token. The frame codec reads the CPU
 * and asks an IProcFrameConsumer for a per-frame IProcFrameMessageConsumer. It then streams each
 * record to the matching consume overload as soon as the record is read, and closes that consumer
 * at the end. Encoding writes the same properties in the same order, so each decode and encode
 * pair must stay in step. Some decoders also depend on the shared codec context, for the protocol
 * version or for perf attributes looked up by key.
 */
package com.belbelio.streamline.protocol.gator.v22;

import com.belbelio.streamline.perf.records.EventAttribute;
import com.belbelio.streamline.perf.records.ReadFormat;
import com.belbelio.streamline.protocol.gator.io.IAPCByteReader;
import com.belbelio.streamline.protocol.gator.io.IAPCByteWriter;
import com.belbelio.streamline.protocol.gator.messages.GatorStringProperty;
import com.belbelio.streamline.protocol.gator.messages.IIntProperty;
import com.belbelio.streamline.protocol.gator.messages.ILongProperty;
import com.belbelio.streamline.protocol.gator.messages.IMessage;
import com.belbelio.streamline.protocol.gator.messages.IMessageCodec;
import com.belbelio.streamline.protocol.gator.messages.IObjectProperty;
import com.belbelio.streamline.protocol.gator.messages.ITaggedMessageRecord;
import com.belbelio.streamline.protocol.gator.messages.ITaggedMessageRecordCodec;
import com.belbelio.streamline.protocol.gator.messages.ITaggedRecordListProperty;
import com.belbelio.streamline.protocol.gator.messages.NullTerminatedStringProperty;
import com.belbelio.streamline.protocol.gator.messages.PackedIntProperty;
import com.belbelio.streamline.protocol.gator.messages.PackedLongProperty;
import com.belbelio.streamline.protocol.gator.messages.PerfEventAttributeProperty;
import com.belbelio.streamline.protocol.gator.messages.TaggedRecordListProperty;
import com.belbelio.utils.ArrayUtils;
import com.belbelio.utils.NullChecking;

import gnu.trove.list.TIntList;
import gnu.trove.list.TLongList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A proc frame holds a CPU number, kept by the base class, and an unmodifiable list of records. It
 * names ProcFrame.Codec as its codec.
 */
final public class ProcFrame extends AbstractFrameWithCore implements IMessage<@NonNull ProcFrame.Codec> {

    /**
     * These are the wire tags for the record kinds, and each record codec below returns one of
     * them from token(). ONLINE and OFFLINE share one codec enum but use different tags, which is
     * the only way the online flag of a hotplug record survives a round trip.
     */
    public static final int TOKEN_PEA = 1;
    public static final int TOKEN_KEYS = 2;
    public static final int TOKEN_FORMAT = 3;
    public static final int TOKEN_MAPS = 4;
    public static final int TOKEN_COMM = 5;
    public static final int TOKEN_KEYS_OLD = 6;
    public static final int TOKEN_ONLINE_CPU = 7;
    public static final int TOKEN_OFFLINE_CPU = 8;
    public static final int TOKEN_KALLSYMS = 9;
    public static final int TOKEN_COUNTERS = 10;
    public static final int TOKEN_HEADER_PAGE = 11;
    public static final int TOKEN_HEADER_EVENT = 12;
    public static final int TOKEN_METRIC_KEY = 13;
    public static final int TOKEN_KERNEL_BUILD_ID = 14;
    public static final int TOKEN_KERNEL_MODULE_BUILD_ID = 15;

    /**
     * Called once per frame, before any of its records are read. The returned record consumer
     * receives every record of that frame, and the frame codec closes it when the record list ends
     * or when reading fails.
     */
    public interface IProcFrameConsumer {
        @NonNull
        IProcFrameMessageConsumer consume(@NonNull ProcFrame proc_messages) throws IOException;
    }

    /**
     * There is one overload per record class, and each record's consume method calls the overload
     * for its own type. A new record type therefore needs an overload here, a visit method in
     * IProcFrameRecordVisitor and its codec in PROPERTY_RECORDS. During decode, the proc_messages
     * argument is the frame header with an empty record list.
     */
    public interface IProcFrameMessageConsumer extends Closeable {
        void consume(@NonNull ProcFrame proc_messages, @NonNull CommMessage cursor) throws IOException;

        void consume(@NonNull ProcFrame proc_messages, @NonNull CountersMessage cursor) throws IOException;

        void consume(@NonNull ProcFrame proc_messages, @NonNull FormatMessage cursor) throws IOException;

        void consume(@NonNull ProcFrame proc_messages, @NonNull HeaderEventMessage cursor) throws IOException;

        void consume(@NonNull ProcFrame proc_messages, @NonNull HeaderPageMessage cursor) throws IOException;

        void consume(@NonNull ProcFrame proc_messages, @NonNull KAllSymsMessage cursor) throws IOException;

        void consume(@NonNull ProcFrame proc_messages, @NonNull MapsMessage cursor) throws IOException;

        void consume(@NonNull ProcFrame proc_messages, @NonNull MetricKeyMessage cursor) throws IOException;

        void consume(@NonNull ProcFrame proc_messages, @NonNull OnlineOfflineCpuMessage cursor) throws IOException;

        void consume(@NonNull ProcFrame proc_messages, @NonNull PerfEventAttributeMessage cursor) throws IOException;

        void consume(@NonNull ProcFrame proc_messages, @NonNull PerfKeysMessage cursor) throws IOException;

        void consume(@NonNull ProcFrame proc_messages, @NonNull PerfLegacyKeysMessage cursor) throws IOException;

        void consume(@NonNull ProcFrame proc_messages, @NonNull KernelBuildIdMessage cursor) throws IOException;

        void consume(@NonNull ProcFrame proc_messages, @NonNull KernelModuleBuildIdMessage cursor) throws IOException;
    }

    /**
     * Singleton codec for the whole frame. The frame layout is the CPU property followed by the
     * tagged record list.
     */
    public enum Codec implements IMessageCodec<ProcFrame, IProcFrameConsumer, @NonNull IMessageCodecContextV22> {
        INSTANCE;

        /**
         * Holds every record codec a frame can carry, each with its own token. The record list
         * property is built from these codecs, so a new record type must have its codec added here
         * as well as getting its own classes.
         */
        public static final @NonNull ITaggedRecordListProperty<IProcFrameRecord<?>, @NonNull IMessageCodecContextV22> PROPERTY_RECORDS = new TaggedRecordListProperty<>(
                "records", FormatMessage.CODEC, HeaderPageMessage.CODEC,
                HeaderEventMessage.CODEC, CommMessage.Codec.INSTANCE,
                PerfEventAttributeMessage.Codec.INSTANCE, PerfKeysMessage.Codec.INSTANCE,
                PerfLegacyKeysMessage.Codec.INSTANCE, MapsMessage.Codec.INSTANCE,
                OnlineOfflineCpuMessage.Codec.ONLINE, OnlineOfflineCpuMessage.Codec.OFFLINE,
                KAllSymsMessage.CODEC, CountersMessage.Codec.INSTANCE,
                MetricKeyMessage.Codec.INSTANCE,
                KernelBuildIdMessage.Codec.INSTANCE, KernelModuleBuildIdMessage.Codec.INSTANCE);

        /**
         * Decoding never fills a records list. Records are handed on one at a time, in stream
         * order, to the consumer returned for this frame. The assert runs only with assertions
         * enabled and checks that the caller passed this codec's token.
         */
        @Override
        public void decode(int token, @NonNull IMessageCodecContextV22 context, @NonNull IAPCByteReader stream,
                           @NonNull IProcFrameConsumer consumer) throws IOException {
            assert token == token();

            final int cpu = PROPERTY_CPU.read(stream);
            // The frame given to consumers carries the CPU but an empty record list, because
            // records are delivered one by one. Consumers must not expect message.records to hold
            // them.
            final ProcFrame message = new ProcFrame(cpu, Collections.emptyList());
            // try-with-resources closes the record consumer after the last record and also when
            // streaming throws, so its close method must cope with a partly read frame.
            try (final IProcFrameMessageConsumer recordConsumer = consumer.consume(message)) {
                // Each decoded record double-dispatches through its own consume method to the
                // overload of recordConsumer for its class.
                PROPERTY_RECORDS.stream(context, stream, record -> record.consume(message, recordConsumer));
            }
        }

        /**
         * Field order must match decode: the CPU first, then the record list taken from
         * message.records.
         */
        @Override
        public int encode(@NonNull ProcFrame message, @NonNull IMessageCodecContextV22 context,
                          @NonNull IAPCByteWriter stream) throws IOException {
            PROPERTY_CPU.write(stream, message.cpu);
            PROPERTY_RECORDS.write(context, stream, message.records);
            return token();
        }

        @Override
        public int token() {
            return TOKEN_HEADER_PAGE;
        }
    }

    /**
     * A record can be visited, for code that computes a result per record type, or consumed, on
     * the streaming path used by Codec.decode. Every implementation just passes itself to the
     * overload for its own class.
     */
    public interface IProcFrameRecord<T extends IProcFrameRecord<? extends T>>
            extends ITaggedMessageRecord<T, @NonNull IMessageCodecContextV22> {
        <U, R, E extends Throwable> R accept(@NonNull IProcFrameRecordVisitor<U, R, E> visitor, U data) throws E;

        void consume(@NonNull ProcFrame proc_messages, @NonNull IProcFrameMessageConsumer consumer)
                throws IOException;
    }

    /**
     * A typed visitor with a pass-through argument U, a result R and a checked exception E, so
     * callers can throw their own checked exceptions from visit methods.
     */
    public interface IProcFrameRecordVisitor<U, R, E extends Throwable> {
        R visit(@NonNull CommMessage record, U data) throws E;

        R visit(@NonNull CountersMessage record, U data) throws E;

        R visit(@NonNull FormatMessage record, U data) throws E;

        R visit(@NonNull HeaderEventMessage record, U data) throws E;

        R visit(@NonNull HeaderPageMessage record, U data) throws E;

        R visit(@NonNull KAllSymsMessage record, U data) throws E;

        R visit(@NonNull MapsMessage record, U data) throws E;

        R visit(@NonNull MetricKeyMessage record, U data) throws E;

        R visit(@NonNull OnlineOfflineCpuMessage record, U data) throws E;

        R visit(@NonNull PerfEventAttributeMessage record, U data) throws E;

        R visit(@NonNull PerfKeysMessage record, U data) throws E;

        R visit(@NonNull PerfLegacyKeysMessage record, U data) throws E;

        R visit(@NonNull KernelBuildIdMessage record, U data) throws E;

        R visit(@NonNull KernelModuleBuildIdMessage record, U data) throws E;
    }

    /**
     * Record whose payload is a single null-terminated ASCII string, tagged TOKEN_FORMAT. The
     * shared AbstractStringMessage codec does all the reading and writing.
     */
    public static final class FormatMessage extends AbstractStringMessage<@NonNull FormatMessage> {

        public final static @NonNull Codec<@NonNull FormatMessage> CODEC = new Codec<>(TOKEN_FORMAT,
                FormatMessage::new);

        public FormatMessage(@NonNull String fmt) {
            super(fmt);
        }

        /**
         * Passes itself to the visitor overload for its own class. The same pattern repeats in
         * every record class below, and consume works the same way with the message consumer.
         */
        @Override
        public <U, R, E extends Throwable> R accept(@NonNull IProcFrameRecordVisitor<U, R, E> visitor, U data)
                throws E {
            return visitor.visit(this, data);
        }

        @Override
        public void consume(@NonNull ProcFrame proc_messages, @NonNull IProcFrameMessageConsumer consumer)
                throws IOException {
            consumer.consume(proc_messages, this);
        }

        @Override
        public @NonNull ITaggedMessageRecordCodec<@NonNull FormatMessage, @NonNull IMessageCodecContextV22> getCodec() {
            return CODEC;
        }
    }

    /**
     * String record tagged TOKEN_HEADER_PAGE, handled by the shared string codec.
     */
    public static final class HeaderPageMessage extends AbstractStringMessage<@NonNull HeaderPageMessage> {
        public final static @NonNull Codec<@NonNull HeaderPageMessage> CODEC = new Codec<>(TOKEN_HEADER_PAGE,
                HeaderPageMessage::new);

        public HeaderPageMessage(@NonNull String fmt) {
            super(fmt);
        }

        @Override
        public <U, R, E extends Throwable> R accept(@NonNull IProcFrameRecordVisitor<U, R, E> visitor, U data)
                throws E {
            return visitor.visit(this, data);
        }

        @Override
        public void consume(@NonNull ProcFrame proc_messages, @NonNull IProcFrameMessageConsumer consumer)
                throws IOException {
            consumer.consume(proc_messages, this);
        }

        @Override
        public @NonNull ITaggedMessageRecordCodec<@NonNull HeaderPageMessage, @NonNull IMessageCodecContextV22> getCodec() {
            return CODEC;
        }
    }

    /**
     * String record tagged TOKEN_HEADER_EVENT, handled by the shared string codec.
     */
    public static final class HeaderEventMessage
            extends AbstractStringMessage<@NonNull HeaderEventMessage> {
        public final static @NonNull Codec<@NonNull HeaderEventMessage> CODEC = new Codec<>(TOKEN_HEADER_EVENT,
                HeaderEventMessage::new);

        public HeaderEventMessage(@NonNull String fmt) {
            super(fmt);
        }

        @Override
        public <U, R, E extends Throwable> R accept(@NonNull IProcFrameRecordVisitor<U, R, E> visitor, U data)
                throws E {
            return visitor.visit(this, data);
        }

        @Override
        public void consume(@NonNull ProcFrame proc_messages, @NonNull IProcFrameMessageConsumer consumer)
                throws IOException {
            consumer.consume(proc_messages, this);
        }

        @Override
        public @NonNull ITaggedMessageRecordCodec<@NonNull HeaderEventMessage, @NonNull IMessageCodecContextV22> getCodec() {
            return CODEC;
        }
    }

    /**
     * String record tagged TOKEN_KALLSYMS, handled by the shared string codec.
     */
    public static final class KAllSymsMessage extends AbstractStringMessage<@NonNull KAllSymsMessage> {
        public final static @NonNull Codec<@NonNull KAllSymsMessage> CODEC = new Codec<>(TOKEN_KALLSYMS,
                KAllSymsMessage::new);

        public KAllSymsMessage(@NonNull String fmt) {
            super(fmt);
        }

        @Override
        public <U, R, E extends Throwable> R accept(@NonNull IProcFrameRecordVisitor<U, R, E> visitor, U data)
                throws E {
            return visitor.visit(this, data);
        }

        @Override
        public void consume(@NonNull ProcFrame proc_messages, @NonNull IProcFrameMessageConsumer consumer)
                throws IOException {
            consumer.consume(proc_messages, this);
        }

        @Override
        public @NonNull ITaggedMessageRecordCodec<@NonNull KAllSymsMessage, @NonNull IMessageCodecContextV22> getCodec() {
            return CODEC;
        }
    }

    /**
     * Pairs an integer key with a perf event attribute. On the wire the attribute comes first and
     * the key second, the reverse of the constructor's argument order.
     */
    public static final class PerfEventAttributeMessage
            implements IProcFrameRecord<@NonNull PerfEventAttributeMessage> {
        public final @NonNull EventAttribute attribute;
        public final int key;

        public PerfEventAttributeMessage(int key, @NonNull EventAttribute attribute) {
            super();
            this.key = key;
            this.attribute = attribute;
        }

        @Override
        public <U, R, E extends Throwable> R accept(@NonNull IProcFrameRecordVisitor<U, R, E> visitor, U data)
                throws E {
            return visitor.visit(this, data);
        }

        @Override
        public void consume(@NonNull ProcFrame proc_messages, @NonNull IProcFrameMessageConsumer consumer)
                throws IOException {
            consumer.consume(proc_messages, this);
        }

        public enum Codec
                implements
                @NonNull ITaggedMessageRecordCodec<@NonNull PerfEventAttributeMessage, @NonNull IMessageCodecContextV22> {
            INSTANCE;

            /**
             * The attribute uses its own property type; the key is a packed int.
             */
            public final static @NonNull PerfEventAttributeProperty PROPERTY_EVENT_ATTRIBUTE = new PerfEventAttributeProperty(
                    "event_attribute");
            public final static @NonNull IIntProperty PROPERTY_KEY = new PackedIntProperty("key");

            @Override
            public @NonNull PerfEventAttributeMessage decode(int token, @NonNull IMessageCodecContextV22 context,
                    @NonNull IAPCByteReader stream) throws IOException {
                assert token == token();

                // Read order must mirror encode: the attribute first, then the packed key.
                final @NonNull EventAttribute attribute = PROPERTY_EVENT_ATTRIBUTE.read(stream);
                final int key = PROPERTY_KEY.read(stream);
                return new PerfEventAttributeMessage(key, attribute);
            }

            @Override
            public int encode(@NonNull PerfEventAttributeMessage message, @NonNull IMessageCodecContextV22 context,
                    @NonNull IAPCByteWriter stream) throws IOException {
                // Writes the attribute before the key, so decode can read them back in the same
                // order.
                PROPERTY_EVENT_ATTRIBUTE.write(stream, message.attribute);
                PROPERTY_KEY.write(stream, message.key);
                return token();
            }

            @Override
            public int token() {
                return TOKEN_PEA;
            }
        }

        @Override
        public @NonNull ITaggedMessageRecordCodec<@NonNull PerfEventAttributeMessage, @NonNull IMessageCodecContextV22> getCodec() {
            return PerfEventAttributeMessage.Codec.INSTANCE;
        }

        @Override
        public @NonNull String toString() {
            return String.format("PerfEventAttributeMessage(%d, %s)", key, attribute);
        }
    }

    /**
     * Parallel arrays that map perf IDs to keys, where ids[i] belongs with keys[i]. The arrays are
     * stored as given rather than copied, so changes to them after construction show in the
     * message.
     */
    public static final class PerfKeysMessage implements IProcFrameRecord<@NonNull PerfKeysMessage> {
        public final long @NonNull [] ids;
        public final int @NonNull [] keys;

        public PerfKeysMessage(long @NonNull [] ids,
                               int @NonNull [] keys) {
            super();
            // Enforces the parallel-array rule that the codec relies on when it writes pairs by
            // index.
            if (ids.length != keys.length) { throw new IllegalArgumentException("ids and keys must be same length"); }
            this.ids = ids;
            this.keys = keys;
        }

        @Override
        public <U, R, E extends Throwable> R accept(@NonNull IProcFrameRecordVisitor<U, R, E> visitor, U data)
                throws E {
            return visitor.visit(this, data);
        }

        @Override
        public void consume(@NonNull ProcFrame proc_messages, @NonNull IProcFrameMessageConsumer consumer)
                throws IOException {
            consumer.consume(proc_messages, this);
        }

        public enum Codec implements
                @NonNull ITaggedMessageRecordCodec<@NonNull PerfKeysMessage, @NonNull IMessageCodecContextV22> {
            INSTANCE;

            public final static @NonNull IIntProperty PROPERTY_COUNT = new PackedIntProperty("count");
            public final static @NonNull ILongProperty PROPERTY_ID = new PackedLongProperty("id");
            public final static @NonNull IIntProperty PROPERTY_KEY = new PackedIntProperty("key");

            /**
             * Wire layout is a packed count, then that many interleaved pairs of a packed id and a
             * packed key. For a count of 2 the stream holds id0, key0, id1, key1.
             */
            @Override
            public @NonNull PerfKeysMessage decode(int token, @NonNull IMessageCodecContextV22 context,
                    @NonNull IAPCByteReader stream) throws IOException {
                assert token == token();
                final int count = PROPERTY_COUNT.read(stream);
                // A negative count is a protocol error. Zero is accepted and gives two empty
                // arrays.
                if (count < 0) {
                    throw new IOException("Protocol error - invalid key count");
                }
                // Growable lists collect the pairs because the array size is only known once the
                // loop has run.
                final TLongList ids = new TLongArrayList();
                final TIntList keys = new TIntArrayList();

                final TLongSet idsSet = new TLongHashSet();
                for (int i = 0; i < count; ++i) {
                    final long id = PROPERTY_ID.read(stream);
                    final int key = PROPERTY_KEY.read(stream);
                    assert idsSet.add(id);
                    ids.add(id);
                    keys.add(key);
                }

                // Both lists grow once per loop pass, so toArray gives two arrays of equal length
                // and the constructor's length check always passes here.
                return new PerfKeysMessage(NullChecking.neverNull(ids.toArray()),
                        NullChecking.neverNull(keys.toArray()));
            }

            /**
             * Writes the same layout that decode reads. An empty message writes only a zero count.
             */
            @Override
            public int encode(@NonNull PerfKeysMessage message, @NonNull IMessageCodecContextV22 context,
                    @NonNull IAPCByteWriter stream) throws IOException {
                // The constructor already enforces equal lengths; the assert restates it so the
                // loop can index both arrays.
                assert message.ids.length == message.keys.length;
                final int count = message.ids.length;
                PROPERTY_COUNT.write(stream, count);
                for (int i = 0; i < count; ++i) {
                    PROPERTY_ID.write(stream, message.ids[i]);
                    PROPERTY_KEY.write(stream, message.keys[i]);
                }
                return token();
            }

            @Override
            public int token() {
                return TOKEN_KEYS;
            }
        }

        @Override
        public @NonNull ITaggedMessageRecordCodec<@NonNull PerfKeysMessage, @NonNull IMessageCodecContextV22> getCodec() {
            return PerfKeysMessage.Codec.INSTANCE;
        }

        @Override
        public @NonNull String toString() {
            return String.format("PerfKeysMessage(%s, %s)", Arrays.toString(ids), Arrays.toString(keys));
        }
    }

    /**
     * Older form of the ID-to-key mapping. The IDs are not sent alongside each key but packed into
     * one perf read-format block, whose layout comes from readFormat, the read-format bits of the
     * matching event attribute.
     */
    public static final class PerfLegacyKeysMessage implements IProcFrameRecord<@NonNull PerfLegacyKeysMessage> {
        /**
         * Holds the read-format bits copied from the event attribute at decode time. Encode checks
         * them against the context before it rebuilds the block.
         */
        public final long readFormat;
        public final long @NonNull [] ids;
        public final int @NonNull [] keys;

        public PerfLegacyKeysMessage(long readFormat, long @NonNull [] ids,
                                     int @NonNull [] keys) {
            super();
            if(ids.length != keys.length) {
                throw new IllegalArgumentException("ids and keys must be same length");
            }
            this.readFormat = readFormat;
            this.ids = ids;
            this.keys = keys;
        }

        @Override
        public <U, R, E extends Throwable> R accept(@NonNull IProcFrameRecordVisitor<U, R, E> visitor, U data)
                throws E {
            return visitor.visit(this, data);
        }

        @Override
        public void consume(@NonNull ProcFrame proc_messages, @NonNull IProcFrameMessageConsumer consumer)
                throws IOException {
            consumer.consume(proc_messages, this);
        }

        public enum Codec implements
                @NonNull ITaggedMessageRecordCodec<@NonNull PerfLegacyKeysMessage, @NonNull IMessageCodecContextV22> {
            INSTANCE;

            public final static @NonNull IIntProperty PROPERTY_COUNT = new PackedIntProperty("count");
            public final static @NonNull IIntProperty PROPERTY_KEY = new PackedIntProperty("key");

            /**
             * This decoder needs the codec context. The first key selects an event attribute, and
             * that attribute's read format decides how the following little-endian longs are
             * parsed into IDs.
             */
            @Override
            public @NonNull PerfLegacyKeysMessage decode(int token, @NonNull IMessageCodecContextV22 context,
                    @NonNull IAPCByteReader stream) throws IOException {
                assert token == token();
                final int count = PROPERTY_COUNT.read(stream);
                // At least one key is required, because keys[0] is used to look up the attribute.
                if (count < 1) {
                    throw new IOException("Protocol error - invalid key count");
                }
                // The keys are packed ints read back to back, before the read-format block.
                final TIntList keyList = new TIntArrayList();
                for (int i = 0; i < count; ++i) {
                    keyList.add(PROPERTY_COUNT.read(stream));
                }
                final int keys[] = NullChecking.neverNull(keyList.toArray());

                // Only keys[0] is consulted, and its attribute's read format is applied to the
                // whole block. If the context has no attribute for that key, the block cannot be
                // parsed and the message is rejected.
                final @Nullable EventAttribute eventAttribute = context.getPerfEventAttributeByKey(keys[0]);
                if (eventAttribute == null) {
                    throw new IOException("Protocol error - cannot decode perf readformat without perf_event_attr");
                }
                // ReadFormat parses the block by pulling little-endian longs from the stream as
                // its layout requires.
                final @NonNull ReadFormat readFormat = new ReadFormat(null, eventAttribute.getReadFormat(),
                        stream::getLELong);
                final long @NonNull [] ids = readFormat.getIds();

                // The number of IDs in the block must equal the number of keys, or the pairs could
                // not be matched by index.
                if (keys.length != ids.length) {
                    throw new IOException("Protocol error - key vs. id length mismatch");
                }
                // Keeps the read-format bits so that encode can check them and write an identical
                // block.
                return new PerfLegacyKeysMessage(eventAttribute.getReadFormat(), ids, keys);
            }

            /**
             * Encode mirrors decode: the count, then the keys, then the read-format block. It
             * needs the same attribute in the context that decode found for keys[0].
             */
            @Override
            public int encode(@NonNull PerfLegacyKeysMessage message, @NonNull IMessageCodecContextV22 context,
                    @NonNull IAPCByteWriter stream) throws IOException {
                assert message.ids.length == message.keys.length;
                final int count = message.ids.length;
                // The count is written with PROPERTY_COUNT and each key with PROPERTY_KEY; both
                // are packed int properties, matching how decode reads them.
                PROPERTY_COUNT.write(stream, count);
                for (int key : message.keys) {
                    PROPERTY_KEY.write(stream, key);
                }
                // Looks up the attribute by the first key, just as decode does. An empty keys
                // array would fail on this index.
                final @Nullable EventAttribute eventAttribute = context.getPerfEventAttributeByKey(message.keys[0]);
                if (eventAttribute == null) {
                    throw new IOException("Protocol error - cannot decode perf readformat without perf_event_attr");
                }
                // The stored format must equal the context's, because the block written below can
                // only be read back with the format decode will look up from keys[0]. A mismatch
                // fails hard with an AssertionError.
                if (eventAttribute.getReadFormat() != message.readFormat) {
                    throw new AssertionError();
                }

                final long[] nums = new long[count];
                // Emits the block in the layout given by message.readFormat, writing each long in
                // little-endian order.
                ReadFormat.write(message.readFormat, message.ids, nums, stream::writeLELong);
                return token();
            }

            @Override
            public int token() {
                return TOKEN_KEYS_OLD;
            }
        }

        @Override
        public @NonNull ITaggedMessageRecordCodec<@NonNull PerfLegacyKeysMessage, @NonNull IMessageCodecContextV22> getCodec() {
            return Codec.INSTANCE;
        }

        @Override
        public @NonNull String toString() {
            return String.format("PerfLegacyKeysMessage(0x%x, %s, %s)", readFormat, Arrays.toString(ids),
                    Arrays.toString(keys));
        }

    }

    /**
     * CPU hotplug event made of a timestamp, a CPU number and whether the CPU came online or went
     * offline. The flag is never sent as a field; it is carried by which of the two tags is used.
     */
    public static final class OnlineOfflineCpuMessage
            implements IProcFrameRecord<@NonNull OnlineOfflineCpuMessage> {
        public final long timestamp;
        public final int cpu;
        public final boolean online;

        public OnlineOfflineCpuMessage(long timestamp, int cpu, boolean online) {
            super();
            this.timestamp = timestamp;
            this.cpu = cpu;
            this.online = online;
        }

        @Override
        public <U, R, E extends Throwable> R accept(@NonNull IProcFrameRecordVisitor<U, R, E> visitor, U data)
                throws E {
            return visitor.visit(this, data);
        }

        @Override
        public void consume(@NonNull ProcFrame proc_messages, @NonNull IProcFrameMessageConsumer consumer)
                throws IOException {
            consumer.consume(proc_messages, this);
        }

        public enum Codec
                implements
                @NonNull ITaggedMessageRecordCodec<@NonNull OnlineOfflineCpuMessage, @NonNull IMessageCodecContextV22> {
            /**
             * Two constants of one codec with identical payloads. ONLINE reads and writes
             * TOKEN_ONLINE_CPU, and OFFLINE reads and writes TOKEN_OFFLINE_CPU.
             */
            ONLINE(TOKEN_ONLINE_CPU), OFFLINE(TOKEN_OFFLINE_CPU);

            public final static @NonNull IIntProperty PROPERTY_CPU = new PackedIntProperty("cpu");
            public final static @NonNull ILongProperty PROPERTY_TIMESTAMP = new PackedLongProperty("timestamp");

            /**
             * Each constant keeps its own tag, which token() returns.
             */
            private final int token;

            Codec(int token) {
                this.token = token;
            }

            /**
             * The wire order is timestamp then cpu, for both constants.
             */
            @Override
            public @NonNull OnlineOfflineCpuMessage decode(int token, @NonNull IMessageCodecContextV22 context,
                    @NonNull IAPCByteReader stream) throws IOException {
                assert token == token();
                final long timestamp = PROPERTY_TIMESTAMP.read(stream);
                final int cpu = PROPERTY_CPU.read(stream);
                // online is true only when the record was decoded by the ONLINE constant. For
                // example, a record under TOKEN_OFFLINE_CPU gives online false.
                return new OnlineOfflineCpuMessage(timestamp, cpu, this == ONLINE);
            }

            @Override
            public int encode(@NonNull OnlineOfflineCpuMessage message, @NonNull IMessageCodecContextV22 context,
                    @NonNull IAPCByteWriter stream) throws IOException {
                // Writing an online message through OFFLINE, or the reverse, would flip its
                // meaning on read-back, so encode fails with an AssertionError instead. getCodec
                // picks the right constant.
                if (message.online != (this == ONLINE)) {
                    throw new AssertionError(this);
                }
                PROPERTY_TIMESTAMP.write(stream, message.timestamp);
                PROPERTY_CPU.write(stream, message.cpu);
                return token();
            }

            @Override
            public int token() {
                return token;
            }
        }

        /**
         * Chooses the codec constant from the flag, so encoding through getCodec always passes the
         * check in encode.
         */
        @Override
        public @NonNull ITaggedMessageRecordCodec<@NonNull OnlineOfflineCpuMessage, @NonNull IMessageCodecContextV22> getCodec() {
            return online ? OnlineOfflineCpuMessage.Codec.ONLINE : OnlineOfflineCpuMessage.Codec.OFFLINE;
        }

        @Override
        public @NonNull String toString() {
            return String.format("OnlineOfflineCpuMessage(%d, %d, %s)", timestamp, cpu, online);
        }
    }

    /**
     * Names a process thread with its pid and tid, an image string and a comm string. Both strings
     * are null-terminated ASCII on the wire.
     */
    public static final class CommMessage implements IProcFrameRecord<@NonNull CommMessage> {
        public final int pid;
        public final int tid;
        public final @NonNull String image;
        public final @NonNull String comm;

        public CommMessage(int pid, int tid, @NonNull String image,
                           @NonNull String comm) {
            super();
            this.pid = pid;
            this.tid = tid;
            this.image = image;
            this.comm = comm;
        }

        @Override
        public <U, R, E extends Throwable> R accept(@NonNull IProcFrameRecordVisitor<U, R, E> visitor, U data)
                throws E {
            return visitor.visit(this, data);
        }

        @Override
        public void consume(@NonNull ProcFrame proc_messages, @NonNull IProcFrameMessageConsumer consumer)
                throws IOException {
            consumer.consume(proc_messages, this);
        }

        public enum Codec
                implements
                @NonNull ITaggedMessageRecordCodec<@NonNull CommMessage, @NonNull IMessageCodecContextV22> {
            INSTANCE;

            public final static @NonNull IObjectProperty<@NonNull String> PROPERTY_COMM = new NullTerminatedStringProperty(
                    "comm", StandardCharsets.US_ASCII);
            public final static @NonNull IObjectProperty<@NonNull String> PROPERTY_IMAGE = new NullTerminatedStringProperty(
                    "image", StandardCharsets.US_ASCII);
            public final static @NonNull IIntProperty PROPERTY_PID = new PackedIntProperty("pid");
            public final static @NonNull IIntProperty PROPERTY_TID = new PackedIntProperty("tid");

            @Override
            public @NonNull CommMessage decode(int token, @NonNull IMessageCodecContextV22 context,
                    @NonNull IAPCByteReader stream) throws IOException {
                assert token == token();
                // The protocol version comes from the shared context, not from this record.
                final int protocolVersion = context.getProtocolVersionNo();
                // Protocol versions from 810 up to (but excluding) 830 may send
                // the comm in the image slot.
                final boolean isPossiblyBroken = (protocolVersion >= 810 && protocolVersion < 830);

                // Read order is pid, tid, image, comm, the same order encode writes.
                final int pid = PROPERTY_PID.read(stream);
                final int tid = PROPERTY_TID.read(stream);
                final @NonNull String image = PROPERTY_IMAGE.read(stream);
                final @NonNull String comm = PROPERTY_COMM.read(stream);

                // Handle the broken case:
                final boolean isBroken = isPossiblyBroken && comm.isEmpty() && !image.isEmpty();
                // Example: at protocol version 820, a record with image "app" and an empty comm
                // becomes image "" and comm "app". At version 830, or whenever comm is non-empty,
                // both fields are kept as read.
                if (isBroken) {
                    return new CommMessage(pid, tid, "", image);
                } else {
                    return new CommMessage(pid, tid, image, comm);
                }
            }

            /**
             * Encode always writes each field in its own slot, whatever the protocol version, so a
             * repaired record is written back with an empty image and the text in the comm slot.
             */
            @Override
            public int encode(@NonNull CommMessage message, @NonNull IMessageCodecContextV22 context,
                    @NonNull IAPCByteWriter stream) throws IOException {
                PROPERTY_PID.write(stream, message.pid);
                PROPERTY_TID.write(stream, message.tid);
                PROPERTY_IMAGE.write(stream, message.image);
                PROPERTY_COMM.write(stream, message.comm);
                return token();
            }

            @Override
            public int token() {
                return TOKEN_COMM;
            }
        }

        @Override
        public @NonNull ITaggedMessageRecordCodec<@NonNull CommMessage, @NonNull IMessageCodecContextV22> getCodec() {
            return CommMessage.Codec.INSTANCE;
        }

        @Override
        public @NonNull String toString() {
            return String.format("CommMessage(%d, %d, %s, %s)", pid, tid, image, comm);
        }
    }

    /**
     * Memory maps text for one pid and tid, sent as a single null-terminated ASCII string.
     */
    public final static class MapsMessage implements IProcFrameRecord<@NonNull MapsMessage> {
        public final int pid;
        public final int tid;
        public final @NonNull String maps;

        public MapsMessage(int pid, int tid, @NonNull String maps) {
            super();
            this.pid = pid;
            this.tid = tid;
            this.maps = maps;
        }

        @Override
        public <U, R, E extends Throwable> R accept(@NonNull IProcFrameRecordVisitor<U, R, E> visitor, U data)
                throws E {
            return visitor.visit(this, data);
        }

        @Override
        public void consume(@NonNull ProcFrame proc_messages, @NonNull IProcFrameMessageConsumer consumer)
                throws IOException {
            consumer.consume(proc_messages, this);
        }

        public enum Codec
                implements @NonNull ITaggedMessageRecordCodec<@NonNull MapsMessage, @NonNull IMessageCodecContextV22> {
            INSTANCE;

            public final static @NonNull IObjectProperty<@NonNull String> PROPERTY_MAPS = new NullTerminatedStringProperty(
                    "maps", StandardCharsets.US_ASCII);
            public final static @NonNull IIntProperty PROPERTY_PID = new PackedIntProperty("pid");
            public final static @NonNull IIntProperty PROPERTY_TID = new PackedIntProperty("tid");

            /**
             * Fields are read as pid, tid, maps, the same order encode writes them.
             */
            @Override
            public @NonNull MapsMessage decode(int token, @NonNull IMessageCodecContextV22 context,
                    @NonNull IAPCByteReader stream) throws IOException {
                assert token == token();

                final int pid = PROPERTY_PID.read(stream);
                final int tid = PROPERTY_TID.read(stream);
                final @NonNull String maps = PROPERTY_MAPS.read(stream);

                return new MapsMessage(pid, tid, maps);
            }

            @Override
            public int encode(@NonNull MapsMessage message, @NonNull IMessageCodecContextV22 context,
                    @NonNull IAPCByteWriter stream) throws IOException {
                PROPERTY_PID.write(stream, message.pid);
                PROPERTY_TID.write(stream, message.tid);
                PROPERTY_MAPS.write(stream, message.maps);
                return token();
            }

            @Override
            public int token() {
                return TOKEN_MAPS;
            }
        }

        @Override
        public @NonNull ITaggedMessageRecordCodec<@NonNull MapsMessage, @NonNull IMessageCodecContextV22> getCodec() {
            return MapsMessage.Codec.INSTANCE;
        }

        @Override
        public @NonNull String toString() {
            return String.format("MapsMessage(%d, %d, %s)", pid, tid, maps);
        }
    }

    /**
     * Links a metric key to an event code and an event key, with a type that says how the event is
     * used.
     */
    public final static class MetricKeyMessage implements IProcFrameRecord<@NonNull MetricKeyMessage> {
        /**
         * Declaration order differs from the wire codes: CYCLE_COUNTER is declared first but sent
         * as 1. The codec therefore maps each value explicitly and does not use ordinal().
         */
        public enum Type {
            CYCLE_COUNTER, EVENT, RETURN_EVENT
        }

        public final int metricKey;
        public final int eventCode;
        public final int eventKey;
        /**
         * Always one of the three enum constants after decode; decode rejects unknown codes.
         */
        public final MetricKeyMessage.@NonNull Type type;

        public MetricKeyMessage(int metricKey, int eventCode, int eventKey, @NonNull Type type) {
            super();
            this.metricKey = metricKey;
            this.eventCode = eventCode;
            this.eventKey = eventKey;
            this.type = type;
        }

        @Override
        public <U, R, E extends Throwable> R accept(@NonNull IProcFrameRecordVisitor<U, R, E> visitor, U data)
                throws E {
            return visitor.visit(this, data);
        }

        @Override
        public void consume(@NonNull ProcFrame proc_messages, @NonNull IProcFrameMessageConsumer consumer)
                throws IOException {
            consumer.consume(proc_messages, this);
        }

        public enum Codec
                implements
                @NonNull ITaggedMessageRecordCodec<@NonNull MetricKeyMessage, @NonNull IMessageCodecContextV22> {
            INSTANCE;

            public static final @NonNull IIntProperty PROPERTY_METRIC_KEY = new PackedIntProperty("metric_key");
            public static final @NonNull IIntProperty PROPERTY_EVENT_CODE = new PackedIntProperty("event_code");
            public static final @NonNull IIntProperty PROPERTY_EVENT_KEY = new PackedIntProperty("event_key");
            public static final @NonNull IIntProperty PROPERTY_TYPE = new PackedIntProperty("type");

            /**
             * These are the wire values of the type field; decode rejects any other value.
             */
            private static final int TYPE_CODE_EVENT = 0;
            private static final int TYPE_CODE_CYCLE_COUNTER = 1;
            private static final int TYPE_CODE_RETURN_EVENT = 2;

            @Override
            public @NonNull MetricKeyMessage decode(int token, @NonNull IMessageCodecContextV22 context,
                    @NonNull IAPCByteReader stream) throws IOException {
                assert token == token();

                // Read order is metric key, event code, event key, then type, the same order
                // encode writes.
                final int metricKey = PROPERTY_METRIC_KEY.read(stream);
                final int eventCode = PROPERTY_EVENT_CODE.read(stream);
                final int eventKey = PROPERTY_EVENT_KEY.read(stream);
                final int typeCode = PROPERTY_TYPE.read(stream);
                final MetricKeyMessage.@NonNull Type type;
                // Example: a type code of 2 decodes to RETURN_EVENT, and a code of 3 raises an
                // IOException.
                switch (typeCode) {
                case TYPE_CODE_EVENT:
                    type = MetricKeyMessage.Type.EVENT;
                    break;
                case TYPE_CODE_CYCLE_COUNTER:
                    type = MetricKeyMessage.Type.CYCLE_COUNTER;
                    break;
                case TYPE_CODE_RETURN_EVENT:
                    type = MetricKeyMessage.Type.RETURN_EVENT;
                    break;
                default:
                    throw new IOException("Unexpected metric key message type code value");
                }

                return new MetricKeyMessage(metricKey, eventCode, eventKey, type);
            }

            @Override
            public int encode(@NonNull MetricKeyMessage message, @NonNull IMessageCodecContextV22 context,
                    @NonNull IAPCByteWriter stream) throws IOException {
                PROPERTY_METRIC_KEY.write(stream, message.metricKey);
                PROPERTY_EVENT_CODE.write(stream, message.eventCode);
                PROPERTY_EVENT_KEY.write(stream, message.eventKey);
                // The reverse of the decode mapping, so a decoded message encodes back to the same
                // code.
                final int typeCode;
                switch (message.type) {
                case EVENT:
                    typeCode = TYPE_CODE_EVENT;
                    break;
                case CYCLE_COUNTER:
                    typeCode = TYPE_CODE_CYCLE_COUNTER;
                    break;
                case RETURN_EVENT:
                    typeCode = TYPE_CODE_RETURN_EVENT;
                    break;
                default:
                    typeCode = -1;
                    break;
                }
                PROPERTY_TYPE.write(stream, typeCode);
                return token();
            }

            @Override
            public int token() {
                return TOKEN_METRIC_KEY;
            }
        }

        @Override
        public @NonNull ITaggedMessageRecordCodec<@NonNull MetricKeyMessage, @NonNull IMessageCodecContextV22> getCodec() {
            return MetricKeyMessage.Codec.INSTANCE;
        }
    }

    /**
     * Counter samples that share one timestamp. Entry i is the value values[i] for key keys[i] on
     * CPU cpus[i].
     */
    public final static class CountersMessage implements IProcFrameRecord<@NonNull CountersMessage> {
        public final long timestamp;
        public final int @NonNull [] cpus;
        public final int @NonNull [] keys;
        public final long @NonNull [] values;

        public CountersMessage(long timestamp, int @NonNull [] cpus,
                               int @NonNull [] keys, long @NonNull [] values) {
            super();
            // The three arrays must have equal length, because both codec loops index them
            // together.
            if (cpus.length != keys.length || cpus.length != values.length) { throw new IllegalArgumentException(); }
            this.timestamp = timestamp;
            this.cpus = cpus;
            this.keys = keys;
            this.values = values;
        }

        @Override
        public <U, R, E extends Throwable> R accept(@NonNull IProcFrameRecordVisitor<U, R, E> visitor, U data)
                throws E {
            return visitor.visit(this, data);
        }

        @Override
        public void consume(@NonNull ProcFrame proc_messages, @NonNull IProcFrameMessageConsumer consumer)
                throws IOException {
            consumer.consume(proc_messages, this);
        }

        public enum Codec implements
                @NonNull ITaggedMessageRecordCodec<@NonNull CountersMessage, @NonNull IMessageCodecContextV22> {
            INSTANCE;
            public final static @NonNull IIntProperty PROPERTY_CPU = new PackedIntProperty("cpu");
            public final static @NonNull IIntProperty PROPERTY_KEY = new PackedIntProperty("key");
            public final static @NonNull ILongProperty PROPERTY_TIMESTAMP = new PackedLongProperty("timestamp");
            public final static @NonNull ILongProperty PROPERTY_VALUE = new PackedLongProperty("value");

            /**
             * A CPU value of -1 ends the list of entries, so real entries must never use it.
             */
            private final static int MAGIC_CPU_END_OF_LIST = -1;

            /**
             * Layout is a packed timestamp, then repeated packed cpu, key and value triples,
             * closed by a cpu of -1. Example: timestamp, 0, 5, 100, 1, 5, 90, -1 decodes to cpus
             * [0,1], keys [5,5] and values [100,90].
             */
            @Override
            public @NonNull CountersMessage decode(int token, @NonNull IMessageCodecContextV22 context,
                    @NonNull IAPCByteReader stream) throws IOException {
                assert token == token();
                final TIntList cpus = new TIntArrayList();
                final TIntList keys = new TIntArrayList();
                final TLongList values = new TLongArrayList();

                final long timestamp = PROPERTY_TIMESTAMP.read(stream);
                do {
                    // Reaching the end of the stream also ends the list, so input without the
                    // terminator still yields the entries read so far.
                    if (!stream.hasRemaining()) {
                        break;
                    }
                    final int cpu = PROPERTY_CPU.read(stream);
                    // The terminator is checked before the key and value are read, so it takes up
                    // only the cpu slot.
                    if (cpu == MAGIC_CPU_END_OF_LIST) {
                        break;
                    }
                    final int key = PROPERTY_KEY.read(stream);
                    final long value = PROPERTY_VALUE.read(stream);

                    cpus.add(cpu);
                    keys.add(key);
                    values.add(value);
                } while (true);

                // The three lists grow together in each pass, so the constructor's length check
                // always passes.
                return new CountersMessage(timestamp, NullChecking.neverNull(cpus.toArray()),
                        NullChecking.neverNull(keys.toArray()), NullChecking.neverNull(values.toArray()));
            }

            /**
             * Writes the triples in array order, then the terminator.
             */
            @Override
            public int encode(@NonNull CountersMessage message, @NonNull IMessageCodecContextV22 context,
                    @NonNull IAPCByteWriter stream) throws IOException {
                PROPERTY_TIMESTAMP.write(stream, message.timestamp);
                for (int i = 0; i < message.cpus.length; ++i) {
                    // An entry with cpu -1 would be read back as the end of the list, and the
                    // entries after it would be lost.
                    assert message.cpus[i] != MAGIC_CPU_END_OF_LIST;
                    PROPERTY_CPU.write(stream, message.cpus[i]);
                    PROPERTY_KEY.write(stream, message.keys[i]);
                    PROPERTY_VALUE.write(stream, message.values[i]);
                }
                // The terminator is always written, even for an empty message, which then encodes
                // as just the timestamp and -1.
                PROPERTY_CPU.write(stream, MAGIC_CPU_END_OF_LIST);
                return token();
            }

            @Override
            public int token() {
                return TOKEN_COUNTERS;
            }
        }

        @Override
        public @NonNull ITaggedMessageRecordCodec<@NonNull CountersMessage, @NonNull IMessageCodecContextV22> getCodec() {
            return CountersMessage.Codec.INSTANCE;
        }

        @Override
        public @NonNull String toString() {
            // Prints only the timestamp and the entry count, not the values.
            return String.format("CountersMessage(%d, %d)", timestamp, cpus.length);
        }
    }

    /**
     * Base for records whose whole payload is one string. Subclasses differ only in their token
     * and their visitor dispatch.
     */
    public abstract static class AbstractStringMessage<T extends AbstractStringMessage<T>> implements
            IProcFrameRecord<@NonNull T> {
        public final @NonNull String string;

        /**
         * One instance exists per subclass, built with that subclass's token and constructor
         * reference, so decode can return the concrete type.
         */
        public static final class Codec<T extends AbstractStringMessage<T>>
                implements
                @NonNull ITaggedMessageRecordCodec<@NonNull T, @NonNull IMessageCodecContextV22> {
            /**
             * Shared by all string records: the string is null-terminated and uses the ASCII
             * charset.
             */
            public static final @NonNull IObjectProperty<@NonNull String> PROPERTY_STRING = new NullTerminatedStringProperty(
                    "string", StandardCharsets.US_ASCII);

            /**
             * Turns the decoded string into the subclass instance, for example FormatMessage::new.
             */
            private final @NonNull Function<@NonNull String, @NonNull T> constructor;
            private final int token;

            public Codec(int token, @NonNull Function<@NonNull String, @NonNull T> constructor) {
                this.token = token;
                this.constructor = constructor;
            }

            @Override
            public @NonNull T decode(int token, @NonNull IMessageCodecContextV22 context,
                    @NonNull IAPCByteReader stream) throws IOException {
                assert token == token();

                final @NonNull String string = PROPERTY_STRING.read(stream);

                // The result's class is decided only by the constructor reference given to this
                // codec, not by the token passed in.
                return constructor.apply(string);
            }

            @Override
            public int encode(@NonNull T message, @NonNull IMessageCodecContextV22 context,
                    @NonNull IAPCByteWriter stream) throws IOException {
                PROPERTY_STRING.write(stream, message.string);

                return token();
            }

            @Override
            public int token() {
                return token;
            }
        }

        public AbstractStringMessage(@NonNull String string) {
            this.string = string;
        }

        @Override
        public @NonNull String toString() {
            // Uses the runtime class name, so every subclass prints under its own name.
            return String.format("%s(%s)", getClass().getSimpleName(), string);
        }
    }

    /**
     * Kernel build ID as raw bytes, sent as a packed length followed by that many bytes.
     */
    public static final class KernelBuildIdMessage implements IProcFrameRecord<@NonNull KernelBuildIdMessage> {
        public static enum Codec
                implements @NonNull ITaggedMessageRecordCodec<@NonNull KernelBuildIdMessage, @NonNull IMessageCodecContextV22> {
            INSTANCE;

            public static final @NonNull IIntProperty PROPERTY_SIZE = new PackedIntProperty("size");

            @Override
            public @NonNull KernelBuildIdMessage decode(int token, @NonNull IMessageCodecContextV22 context,
                    @NonNull IAPCByteReader stream) throws IOException {
                assert token == token();
                // A negative size is rejected before any allocation; a size of zero gives an empty
                // array.
                final int size = PROPERTY_SIZE.read(stream);
                if (size < 0) {
                    throw new IOException("Protocol error - invalid size");
                }

                // stream.get fills the whole buffer from the stream, and the array is stored in
                // the message without copying.
                final byte buffer[] = new byte[size];
                stream.get(buffer);

                return new KernelBuildIdMessage(buffer);
            }

            @Override
            public int encode(@NonNull KernelBuildIdMessage message, @NonNull IMessageCodecContextV22 context,
                    @NonNull IAPCByteWriter stream) throws IOException {
                // The layout matches decode: the length as a packed int, then the bytes unchanged.
                stream.writePackedInt(message.data.length);
                stream.write(message.data);
                return token();
            }

            @Override
            public int token() {
                return TOKEN_KERNEL_BUILD_ID;
            }
        }

        /**
         * Stored as given, not copied.
         */
        public final byte data[];

        public KernelBuildIdMessage(byte @NonNull [] data) {
            this.data = data;
        }

        @Override
        public @NonNull ITaggedMessageRecordCodec<@NonNull KernelBuildIdMessage, @NonNull IMessageCodecContextV22> getCodec() {
            return Codec.INSTANCE;
        }

        @Override
        public @NonNull String toString() {
            // Each byte is masked with 0xff before formatting, so negative bytes print as two hex
            // digits. For example, byte -85 prints as 0xab rather than as a sign-extended value.
            return String.format("KernelBuildIdMessage(%s)",
                    ArrayUtils.toString(this.data, b -> String.format("0x%02x", Integer.valueOf(b & 0xff))));
        }

        @Override

        public <U, R, E extends Throwable> R accept(@NonNull IProcFrameRecordVisitor<U, R, E> visitor, U data)
                throws E {
            return visitor.visit(this, data);
        }

        @Override

        public void consume(@NonNull ProcFrame proc_messages, @NonNull IProcFrameMessageConsumer consumer)
                throws IOException {
            consumer.consume(proc_messages, this);
        }

    }

    /**
     * Build ID for one kernel module: the module name, then the build ID bytes.
     */
    public static final class KernelModuleBuildIdMessage implements IProcFrameRecord<@NonNull KernelModuleBuildIdMessage> {
        public static enum Codec
                implements @NonNull ITaggedMessageRecordCodec<@NonNull KernelModuleBuildIdMessage, @NonNull IMessageCodecContextV22> {
            INSTANCE;

            /**
             * The name uses GatorStringProperty, unlike the NullTerminatedStringProperty used by
             * the other string fields in this frame.
             */
            public static final @NonNull IObjectProperty<@NonNull String> PROPERTY_NAME = new GatorStringProperty("name");
            public static final @NonNull IIntProperty PROPERTY_SIZE = new PackedIntProperty("size");

            @Override
            public @NonNull KernelModuleBuildIdMessage decode(int token, @NonNull IMessageCodecContextV22 context,
                    @NonNull IAPCByteReader stream) throws IOException {
                assert token == token();
                // The name is read before the size and bytes, matching encode's order.
                final @NonNull String name = PROPERTY_NAME.read(stream);
                final int size = PROPERTY_SIZE.read(stream);
                // Negative sizes are rejected before the buffer is allocated.
                if (size < 0) {
                    throw new IOException("Protocol error - invalid size");
                }

                final byte buffer[] = new byte[size];
                stream.get(buffer);

                return new KernelModuleBuildIdMessage(name, buffer);
            }

            @Override
            public int encode(@NonNull KernelModuleBuildIdMessage message, @NonNull IMessageCodecContextV22 context,
                    @NonNull IAPCByteWriter stream) throws IOException {
                // Writes the name, the packed length and then the raw bytes, the order decode
                // expects.
                PROPERTY_NAME.write(stream, message.name);
                stream.writePackedInt(message.data.length);
                stream.write(message.data);
                return token();
            }

            @Override
            public int token() {
                return TOKEN_KERNEL_MODULE_BUILD_ID;
            }
        }

        public final @NonNull String name;
        public final byte data[];

        public KernelModuleBuildIdMessage(@NonNull String name, byte @NonNull [] data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public @NonNull ITaggedMessageRecordCodec<@NonNull KernelModuleBuildIdMessage, @NonNull IMessageCodecContextV22> getCodec() {
            return Codec.INSTANCE;
        }

        @Override
        public @NonNull String toString() {
            return String.format("KernelModuleBuildIdMessage(%s, %s)", name,
                    ArrayUtils.toString(this.data, b -> String.format("0x%02x", Integer.valueOf(b & 0xff))));
        }

        @Override

        public <U, R, E extends Throwable> R accept(@NonNull IProcFrameRecordVisitor<U, R, E> visitor, U data)
                throws E {
            return visitor.visit(this, data);
        }

        @Override

        public void consume(@NonNull ProcFrame proc_messages, @NonNull IProcFrameMessageConsumer consumer)
                throws IOException {
            consumer.consume(proc_messages, this);
        }
    }

    /**
     * Unmodifiable view of the list passed to the constructor. Frames built during streaming
     * decode keep it empty.
     */
    public final List<@NonNull IProcFrameRecord<?>> records;

    public ProcFrame(int cpu, @NonNull List<@NonNull IProcFrameRecord<?>> records) {
        super(cpu);
        // unmodifiableList wraps rather than copies, so later changes to the caller's list show
        // through this field.
        this.records = Collections.unmodifiableList(records);
    }

    @Override
    public @NonNull Codec getCodec() {
        return ProcFrame.Codec.INSTANCE;
    }

    @Override
    public @NonNull String toString() {
        // Prints only the CPU and the record count.
        return String.format("ProcFrame(%d, %d)", cpu, records.size());
    }
}
