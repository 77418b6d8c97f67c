/*
 * Defines the summary frame message and its two record kinds, a summary record (timestamps plus
 * string attributes) and a core-name record, each with a singleton codec that reads and writes its
 * fields in a fixed order. The frame codec writes its record list through a tagged record list
 * property built from both record codecs. Decoding asks the frame consumer for a message consumer,
 * streams each decoded record into it, then closes it. Records also support a visitor, so callers
 * can branch on the record kind without casts. The protocol version from the codec context decides
 * whether the summary record carries one extra field.
 */
package com.belbelio.streamline.protocol.gator.v22;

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
import com.belbelio.streamline.protocol.gator.messages.PackedIntProperty;
import com.belbelio.streamline.protocol.gator.messages.PackedLongProperty;
import com.belbelio.streamline.protocol.gator.messages.TaggedRecordListProperty;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Summary frame.
 */
public final class SummaryFrame implements IMessage<SummaryFrame.Codec> {
    public static final int TOKEN_SUMMARY = 1;

    /**
     * Token for core-name records; summary records and the whole frame both use TOKEN_SUMMARY.
     */
    public static final int TOKEN_CORE = 3;

    public enum Codec implements IMessageCodec<SummaryFrame, ISummaryFrameConsumer, @NonNull IMessageCodecContextV22> {
        INSTANCE;

        /**
         * Handles every record of a frame; only SummaryMessage and CoreNameMessage codecs are
         * registered, so those are the only record kinds it builds or writes.
         */
        public static final @NonNull ITaggedRecordListProperty<ISummaryFrameRecord<?>, @NonNull IMessageCodecContextV22> PROPERTY_RECORDS = new TaggedRecordListProperty<>("records", SummaryMessage.Codec.INSTANCE, CoreNameMessage.Codec.INSTANCE);

        /**
         * Records are not collected into a SummaryFrame here; each one goes straight to the
         * consumer as soon as it is decoded.
         */
        @Override
        @SuppressWarnings("try")
        public void decode(int tag, @NonNull IMessageCodecContextV22 codecContext, @NonNull IAPCByteReader stream, @NonNull ISummaryFrameConsumer frameConsumer) throws IOException {
            assert tag == token();
            // The try-with-resources closes the message consumer after the last record, and also
            // when a record fails to decode, so the consumer always sees its close.
            try (ISummaryFrameMessageConsumer resolvedFrameConsumer = frameConsumer.consumeSummaryFrame()) {
                PROPERTY_RECORDS.stream(codecContext, stream, resolvedRecord -> resolvedRecord.consume(resolvedFrameConsumer));
            }
        }

        @Override
        public int encode(@NonNull SummaryFrame frame, @NonNull IMessageCodecContextV22 codecContext, @NonNull IAPCByteWriter stream) throws IOException {
            PROPERTY_RECORDS.write(codecContext, stream, frame.records);
            // The frame's token is the same value as a summary record's token, TOKEN_SUMMARY.
            return token();
        }

        @Override
        public int token() {
            return TOKEN_SUMMARY;
        }
    }

    /**
     * Holds three time values and a key/value attribute map; its codec writes them in a fixed
     * order after a check string.
     */
    public static final class SummaryMessage implements ISummaryFrameRecord<SummaryMessage> {
        public static final @NonNull String ATTRIBUTE_KEY_NOSYNC = "nosync";

        public enum Codec implements ITaggedMessageRecordCodec<SummaryMessage, @NonNull IMessageCodecContextV22> {
            INSTANCE;

            private static final @NonNull String MAGIC_KEY_END_OF_ATTRIBUTES = "";
            /**
             * Written first by encode and compared first by decode; any other value stops decoding
             * with an IOException before any other field is read.
             */
            public static final @NonNull String CANARY = "1\n2\r\n3\r4\n\r5";
            public static final @NonNull ILongProperty PROPERTY_WALLCLOCK_TIME = new PackedLongProperty("wallClockTime");
            public static final @NonNull ILongProperty PROPERTY_BOOT_TIME = new PackedLongProperty("bootTime");
            public static final @NonNull ILongProperty PROPERTY_MONOTONIC_TIME = new PackedLongProperty("monotonicTime");
            public static final @NonNull IObjectProperty<String> PROPERTY_KEY = new GatorStringProperty("attribute.key");
            public static final @NonNull IObjectProperty<String> PROPERTY_VALUE = new GatorStringProperty("attribute.value");
            public static final @NonNull ILongProperty PROPERTY_CLOCK_MONOTONIC_START = new PackedLongProperty("clockMonotonicStart");
            public static final @NonNull IObjectProperty<String> PROPERTY_CANARY = new GatorStringProperty("canary");

            /**
             * Reads fields in exactly the order encode writes them, so a change to either method
             * must be made in both.
             */
            @Override
            public @NonNull SummaryMessage decode(int tag, @NonNull IMessageCodecContextV22 codecContext, @NonNull IAPCByteReader stream) throws IOException {
                assert tag == token();

                final @NonNull Map<@NonNull String, @NonNull String> attributes = new HashMap<>();

                final @NonNull String canary = PROPERTY_CANARY.read(stream);
                if (!CANARY.equals(canary)) {
                    throw new IOException("Invalid canary value");
                }

                final long wallClockTime = PROPERTY_WALLCLOCK_TIME.read(stream);
                final long bootTime = PROPERTY_BOOT_TIME.read(stream);
                final long monotonicTime = PROPERTY_MONOTONIC_TIME.read(stream);
                // A negative protocol version also takes this branch. The value is read only so
                // that the following attributes start at the right offset, and it is then dropped.
                // Encode writes the message's monotonic time here.
                if (codecContext.getProtocolVersionNo() >= 910 || codecContext.getProtocolVersionNo() < 0) {
                    PROPERTY_CLOCK_MONOTONIC_START.read(stream);
                }
                // The loop ends at the end-of-attributes key or when the stream runs out, so input
                // with no end marker still decodes.
                while (stream.hasRemaining()) {
                    final @NonNull String key = PROPERTY_KEY.read(stream);
                    if (key.equals(MAGIC_KEY_END_OF_ATTRIBUTES)) {
                        break;
                    }
                    final @NonNull String value = PROPERTY_VALUE.read(stream);
                    // A repeated key overwrites the earlier value, so with "a"="1" then "a"="2"
                    // the map holds only "a"="2".
                    attributes.put(key, value);
                }

                return new SummaryMessage(wallClockTime, bootTime, monotonicTime, attributes);
            }

            /**
             * Writes a key/value pair per attribute, then the end marker. A version below 910 but
             * not negative omits the clock start field. So does the matching decode.
             */
            @Override
            public int encode(@NonNull SummaryMessage message, @NonNull IMessageCodecContextV22 codecContext, @NonNull IAPCByteWriter stream) throws IOException {
                PROPERTY_CANARY.write(stream, CANARY);
                PROPERTY_WALLCLOCK_TIME.write(stream, message.wallClockTime);
                PROPERTY_BOOT_TIME.write(stream, message.bootTime);
                PROPERTY_MONOTONIC_TIME.write(stream, message.monotonicTime);
                if (codecContext.getProtocolVersionNo() >= 910 || codecContext.getProtocolVersionNo() < 0) {
                    PROPERTY_CLOCK_MONOTONIC_START.write(stream, message.monotonicTime);
                }
                // Pairs come out in the iteration order of the map given to the constructor; with
                // a HashMap that order is unspecified.
                for (Map.Entry<@NonNull String, @NonNull String> entry : message.attributes.entrySet()) {
                    // A key equal to the end marker would end decoding early. The assert only runs
                    // when Java assertions are enabled.
                    assert !entry.getKey().equals(MAGIC_KEY_END_OF_ATTRIBUTES);
                    PROPERTY_KEY.write(stream, entry.getKey());
                    PROPERTY_VALUE.write(stream, entry.getValue());
                }
                // Written even for an empty map, so an empty attribute set costs just one key
                // field.
                PROPERTY_KEY.write(stream, MAGIC_KEY_END_OF_ATTRIBUTES);

                return token();
            }

            @Override
            public int token() {
                return TOKEN_SUMMARY;
            }
        }

        public final long wallClockTime;

        public final long bootTime;

        public final long monotonicTime;

        public final @NonNull Map<@NonNull String, @NonNull String> attributes;

        public SummaryMessage(final long wallClockTime, final long bootTime, final long monotonicTime, @NonNull Map<@NonNull String, @NonNull String> attributes) {
            this.wallClockTime = wallClockTime;
            this.bootTime = bootTime;
            this.monotonicTime = monotonicTime;
            // Wraps the caller's map in a read-only view without copying it. Later changes to that
            // map still show through here.
            this.attributes = Collections.unmodifiableMap(attributes);
        }

        /**
         * Picks the SummaryMessage overload of the visitor, so visitors need no instanceof checks.
         */
        @Override
        public <U, R, E extends Throwable> R accept(@NonNull ISummaryFrameRecordVisitor<U, R, E> visitor, U data) throws E {
            return visitor.visit(this, data);
        }

        /**
         * Called by the frame codec's decode for each record, routing it to the consumer's
         * SummaryMessage overload.
         */
        @Override
        public void consume(@NonNull ISummaryFrameMessageConsumer consumer) throws IOException {
            consumer.consume(this);
        }

        @Override
        public @NonNull ITaggedMessageRecordCodec<SummaryMessage, IMessageCodecContextV22> getCodec() {
            return Codec.INSTANCE;
        }

        @Override
        public @NonNull String toString() {
            return String.format("SummaryMessage(%d, %d, %d, %s)", Long.valueOf(wallClockTime), Long.valueOf(bootTime), Long.valueOf(monotonicTime), attributes);
        }
    }

    /**
     * Pairs a core number and cpuid with a name; the codec has no version-dependent fields.
     */
    public static final class CoreNameMessage implements ISummaryFrameRecord<CoreNameMessage> {
        public enum Codec implements ITaggedMessageRecordCodec<CoreNameMessage, @NonNull IMessageCodecContextV22> {
            INSTANCE;

            public static final @NonNull IIntProperty PROPERTY_CORE = new PackedIntProperty("core");
            public static final @NonNull IIntProperty PROPERTY_CPUID = new PackedIntProperty("cpuid");
            public static final @NonNull IObjectProperty<String> PROPERTY_NAME = new GatorStringProperty("name");

            @Override
            public @NonNull CoreNameMessage decode(int tag, @NonNull IMessageCodecContextV22 codecContext, @NonNull IAPCByteReader stream) throws IOException {
                assert tag == token();

                // Order on the wire is core, cpuid, name, matching encode below.
                final int core = PROPERTY_CORE.read(stream);
                final int cpuid = PROPERTY_CPUID.read(stream);
                final @NonNull String name = PROPERTY_NAME.read(stream);

                return new CoreNameMessage(core, cpuid, name);
            }

            @Override
            public int encode(@NonNull CoreNameMessage message, @NonNull IMessageCodecContextV22 codecContext, @NonNull IAPCByteWriter stream) throws IOException {
                PROPERTY_CORE.write(stream, message.core);
                PROPERTY_CPUID.write(stream, message.cpuid);
                PROPERTY_NAME.write(stream, message.name);

                return token();
            }

            @Override
            public int token() {
                return TOKEN_CORE;
            }
        }

        public final int core;

        public final int cpuid;

        public final @NonNull String name;

        public CoreNameMessage(int core, int cpuid, @NonNull String name) {
            this.core = core;
            this.cpuid = cpuid;
            this.name = name;
        }

        @Override
        public <U, R, E extends Throwable> R accept(@NonNull ISummaryFrameRecordVisitor<U, R, E> visitor, U data) throws E {
            return visitor.visit(this, data);
        }

        @Override
        public void consume(@NonNull ISummaryFrameMessageConsumer consumer) throws IOException {
            consumer.consume(this);
        }

        @Override
        public @NonNull ITaggedMessageRecordCodec<CoreNameMessage, IMessageCodecContextV22> getCodec() {
            return Codec.INSTANCE;
        }

        @Override
        public @NonNull String toString() {
            // The cpuid prints as hex, zero-padded to at least five digits, so a cpuid of 0x41
            // shows as 0x00041.
            return String.format("CoreNameMessage(%d, 0x%05x, %s)", Integer.valueOf(core), Integer.valueOf(cpuid), name);
        }
    }

    /**
     * One visit overload per record kind; adding a record kind needs a new overload here and an
     * accept in the new class.
     */
    public interface ISummaryFrameRecordVisitor<U, R, E extends Throwable> {
        R visit(@NonNull SummaryMessage message, U data) throws E;

        R visit(@NonNull CoreNameMessage message, U data) throws E;
    }

    /**
     * The self-referential type parameter ties each record to its own codec type through
     * ITaggedMessageRecord.
     */
    public interface ISummaryFrameRecord<T extends ISummaryFrameRecord<? extends T>> extends ITaggedMessageRecord<T, @NonNull IMessageCodecContextV22> {
        <U, R, E extends Throwable> R accept(@NonNull ISummaryFrameRecordVisitor<U, R, E> visitor, U data) throws E;

        void consume(@NonNull ISummaryFrameMessageConsumer consumer) throws IOException;
    }

    /**
     * Receives a frame's records in wire order; decode closes it once the frame is fully read or
     * decoding fails.
     */
    public interface ISummaryFrameMessageConsumer extends Closeable {
        void consume(@NonNull SummaryMessage message) throws IOException;

        void consume(@NonNull CoreNameMessage message) throws IOException;
    }

    /**
     * Decode calls consumeSummaryFrame once per frame to get the per-frame message consumer.
     */
    public interface ISummaryFrameConsumer {
        @NonNull ISummaryFrameMessageConsumer consumeSummaryFrame() throws IOException;
    }

    public final @NonNull List<@NonNull ISummaryFrameRecord<?>> records;

    public SummaryFrame(@NonNull List<@NonNull ISummaryFrameRecord<?>> records) {
        // Read-only view over the caller's list, not a copy, so encoding writes whatever that list
        // holds at that moment.
        this.records = Collections.unmodifiableList(records);
    }

    @Override
    public @NonNull Codec getCodec() {
        return Codec.INSTANCE;
    }

    @Override
    public @NonNull String toString() {
        return String.format("SummaryFrame(%s)", records);
    }
}
