/*
 * Round-trips each v22 frame codec. The frame is encoded with the shared CONTEXT into a byte
 * writer, and the bytes are decoded into a dynamic-proxy consumer that records a text description
 * of every value it receives. That list is then compared, in order, with descriptions of the
 * expected values. frames() supplies each codec with a frame and the values its consumer should
 * see, and describe renders both sides the same way, so equality never relies on the message
 * classes' own equals. Decoding the same bytes one byte short, or an external record with an
 * oversized length, must raise ProtocolException.
 */
package com.belbelio.streamline.protocol.gator.v22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbelio.streamline.perf.records.EventAttribute;
import com.belbelio.streamline.perf.records.ReadFormat;
import com.belbelio.streamline.protocol.ProtocolException;
import com.belbelio.streamline.protocol.gator.io.ByteArrayOutputStreamAPCByteWriter;
import com.belbelio.streamline.protocol.gator.io.ByteBufferAPCByteReader;
import com.belbelio.streamline.protocol.gator.messages.IMessageCodec;
import com.belbelio.streamline.protocol.gator.v22.BlockCounterFrame.BlockCounterRecord;
import com.belbelio.streamline.protocol.gator.v22.ExternalFrame.ExternalDataChannelCloseRecord;
import com.belbelio.streamline.protocol.gator.v22.ExternalFrame.ExternalDataRecord;
import com.belbelio.streamline.protocol.gator.v22.ProcFrame.*;
import com.belbelio.streamline.protocol.gator.v22.SummaryFrame.CoreNameMessage;
import com.belbelio.streamline.protocol.gator.v22.SummaryFrame.SummaryMessage;
import com.belbelio.streamline.protocol.gator.v22.perf.IMessageCodecContextPerfV22;
import com.belbelio.streamline.protocol.gator.v22.perf.IStreamingMessageConsumerPerfV22;
import com.belbelio.streamline.protocol.gator.v22.perf.PerfAuxFrame;
import com.belbelio.streamline.protocol.gator.v22.perf.PerfDataFrame;
import com.belbelio.streamline.protocol.gator.v22.perf.PerfDataFrame.PerfDataFrameRecord;
import com.belbelio.streamline.protocol.gator.v22.perf.PerfSyncThreadFrame;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Every v22 frame kind is encoded, decoded into a consumer, and compared field by field; then it is
 * decoded again one byte short.
 */
class V22FrameRoundTripTest {
    /**
     * The one attribute in these frames: the PEA message carries it, the legacy keys message takes
     * its read format, and CONTEXT returns it for key 7.
     */
    private static final EventAttribute ATTRIBUTE = new EventAttribute(4, 0x11, 1000, 0x10003, //
            ReadFormat.FORMAT_GROUP | ReadFormat.FORMAT_ID | ReadFormat.FORMAT_TOTAL_TIME_ENABLED, //
            EventAttribute.Flags.FREQ.value, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0);

    /** Knows the attribute of key 7, as if learned from the frame's earlier PEA record. */
    private static final IMessageCodecContextPerfV22 CONTEXT = new IMessageCodecContextPerfV22() {
        @Override
        public int getProtocolVersionNo() {
            return 910;
        }

        @Override
        public EventAttribute getPerfEventAttributeByKey(int key) {
            // Any other key, including the 8 listed beside 7 in the keys messages, yields null.
            return key == 7 ? ATTRIBUTE : null;
        }
    };

    /**
     * Each argument is a codec, the frame to encode, and the values the consumer must receive, in
     * order.
     */
    static Stream<Arguments> frames() {
        // The 16-byte payload is nonzero at both ends, and its last byte has the high bit set, so
        // a shifted, cut or sign-extended copy shows up in the comparison.
        final byte[] words = new byte[16];
        words[0] = 1;
        words[15] = (byte) 0x80;
        // Covers every proc message kind with edge values: a negative id, an id of 1L << 40 beyond
        // int range, counters of -1 and Long.MAX_VALUE, and both the online and offline forms of
        // the cpu message.
        final List<Object> proc = List.of(new PerfEventAttributeMessage(7, ATTRIBUTE),
                new PerfKeysMessage(new long[] { -5, 1L << 40 }, new int[] { 7, 8 }),
                new PerfLegacyKeysMessage(ATTRIBUTE.getReadFormat(), new long[] { 11, 12 }, new int[] { 7, 8 }),
                new FormatMessage("name: x"), new HeaderPageMessage("page"), new HeaderEventMessage("event"),
                new MapsMessage(1, 2, "00400000-00401000 r-xp"), new CommMessage(1, 2, "/bin/app", "app"),
                new OnlineOfflineCpuMessage(99, 1, true), new OnlineOfflineCpuMessage(100, 1, false),
                new KAllSymsMessage("ffff0000 T _text"),
                new CountersMessage(5, new int[] { 0, 1 }, new int[] { 3, 4 }, new long[] { -1, Long.MAX_VALUE }),
                new MetricKeyMessage(1, 2, 3, MetricKeyMessage.Type.RETURN_EVENT),
                new KernelBuildIdMessage(new byte[] { 1, 2 }), new KernelModuleBuildIdMessage("mod", new byte[] { 3, 4 }));
        // The empty "nosync" value checks that an empty string survives; describe sorts the map,
        // so Map.of's iteration order does not matter.
        final List<Object> summary = List.of(new SummaryMessage(1, 2, 3, Map.of("nosync", "", "k", "v")),
                new CoreNameMessage(0, 0xd0c, "Cortex"));
        // Both records share one byte array, so only the cpu numbers 0 and 1 tell them apart.
        final List<Object> perfData = List.of(new PerfDataFrameRecord(0, words), new PerfDataFrameRecord(1, words));
        // Key 9 and a negative value, -123456789, test values beyond a small unsigned count.
        final List<Object> block = List.of(new BlockCounterRecord(0, 5), new BlockCounterRecord(1, 42),
                new BlockCounterRecord(9, -123456789));
        // Data offsets count from the start of the frame body: tag, fd and length come first.
        final List<Object> external = List.of(new ExternalDataRecord(3, 3, new byte[] { 1, 2 }),
                new ExternalDataChannelCloseRecord(3), new ExternalDataRecord(4, 10, new byte[] { 5 }));
        // A single key/value record is enough to make both strings go through the codec.
        final List<Object> metadata = List.of(new MetadataFrame.Record("key", "value"));
        // An offset of 1L << 33 needs more than 32 bits, so a truncating long field would change
        // it.
        final PerfAuxFrame aux = new PerfAuxFrame(2, 1L << 33, new byte[] { 7, 8, 9 });
        // 1L << 50 in the second array likewise needs more than 32 bits.
        final PerfSyncThreadFrame sync = new PerfSyncThreadFrame(1, 10, 11, 1000, new long[] { 5, 6 },
                new long[] { 7, 1L << 50 });
        // Aux and sync frames reach the consumer whole, so each expects just itself. The proc
        // frame expects "cpu=3" first, which the recorder notes from the ProcFrame argument. The
        // block counter frame expects 6, its first constructor value, before its records.
        return Stream.of(
                Arguments.of(SummaryFrame.Codec.INSTANCE, new SummaryFrame(cast(summary)), summary),
                Arguments.of(ProcFrame.Codec.INSTANCE, new ProcFrame(3, cast(proc)), with("cpu=3", proc)),
                Arguments.of(PerfDataFrame.Codec.INSTANCE, new PerfDataFrame(cast(perfData)), perfData),
                Arguments.of(PerfAuxFrame.Codec.INSTANCE, aux, List.of(aux)),
                Arguments.of(PerfSyncThreadFrame.Codec.INSTANCE, sync, List.of(sync)),
                Arguments.of(BlockCounterFrame.Codec.INSTANCE, new BlockCounterFrame(6, cast(block)), with(6, block)),
                Arguments.of(ExternalFrame.Codec.INSTANCE, new ExternalFrame(cast(external)), external),
                Arguments.of(MetadataFrame.Codec.INSTANCE, new MetadataFrame(cast(metadata)), metadata));
    }

    /**
     * An unchecked view of the same list, so one List<Object> serves both as the frame
     * constructor's typed argument and as the expected values; nothing is copied.
     */
    @SuppressWarnings("unchecked")
    private static <T> List<T> cast(List<Object> list) {
        return (List<T>) list;
    }

    /**
     * Builds a new list: first, then every element of rest; rest itself is left unchanged.
     */
    private static List<Object> with(Object first, List<Object> rest) {
        final List<Object> result = new ArrayList<>(List.of(first));
        result.addAll(rest);
        return result;
    }

    @ParameterizedTest
    @MethodSource("frames")
    @SuppressWarnings({ "unchecked", "rawtypes" })
    void framesRoundTrip(IMessageCodec codec, Object frame, List<Object> expected) throws Exception {
        final ByteArrayOutputStreamAPCByteWriter writer = new ByteArrayOutputStreamAPCByteWriter();
        // encode must report the codec's own token; the bytes it wrote are taken afterwards.
        assertEquals(codec.token(), codec.encode(frame, CONTEXT, writer));
        final byte[] bytes = writer.data();

        final List<String> decoded = new ArrayList<>();
        // The recorder implements the perf v22 streaming consumer. Any nested consumer returned by
        // its methods is another recorder logging into the same decoded list.
        codec.decode(codec.token(), CONTEXT, new ByteBufferAPCByteReader(bytes), recorder(IStreamingMessageConsumerPerfV22.class, decoded));
        // Order matters: the decoded values must arrive in the order the frame holds them.
        assertEquals(expected.stream().map(V22FrameRoundTripTest::describe).toList(), decoded);

        // With the last byte removed, every frame kind must fail as a ProtocolException. Its calls
        // go to a throwaway list because a partial decode may already have reported some values.
        assertThrows(ProtocolException.class, () -> codec.decode(codec.token(), CONTEXT,
                new ByteBufferAPCByteReader(Arrays.copyOf(bytes, bytes.length - 1)), recorder(IStreamingMessageConsumerPerfV22.class, new ArrayList<>())));
    }

    /**
     * Writes a data record tag, fd 3 and a length of Integer.MAX_VALUE with no data bytes after
     * it; decoding must end in ProtocolException.
     */
    @Test
    void aCorruptLengthIsAProtocolError() throws Exception {
        final ByteArrayOutputStreamAPCByteWriter writer = new ByteArrayOutputStreamAPCByteWriter();
        for (int value : new int[] { ExternalFrame.TOKEN_DATA, 3, Integer.MAX_VALUE }) {
            writer.writePackedInt(value);
        }
        assertThrows(ProtocolException.class, () -> ExternalFrame.Codec.INSTANCE.decode(ExternalFrame.Codec.INSTANCE.token(),
                CONTEXT, new ByteBufferAPCByteReader(writer.data()), (ExternalFrame.IExternalFrameConsumer) recorder(
                        ExternalFrame.IExternalFrameConsumer.class, new ArrayList<>())));
    }

    /** A consumer of any of the frame consumer interfaces that notes each value it is given. */
    private static Object recorder(Class<?> type, List<String> calls) {
        // Handles every interface method alike: each argument is described and added to calls. A
        // ProcFrame is recorded only as "cpu=N", and only when it is the sole argument;
        // no-argument calls (args null) record nothing.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            for (Object arg : args == null ? new Object[0] : args) {
                if (arg instanceof ProcFrame) {
                    if (args.length == 1) {
                        calls.add("cpu=" + ((ProcFrame) arg).cpu);
                    }
                }
                else {
                    calls.add(describe(arg));
                }
            }
            // Methods returning an interface get a fresh recorder sharing calls, so chained
            // consumers log into one list; any other return type gets null.
            return method.getReturnType().isInterface() ? recorder(method.getReturnType(), calls) : null;
        });
    }

    /** The class and public fields, arrays and maps by content. */
    private static String describe(Object value) {
        // Scalars use String.valueOf, so null becomes "null" and an enum its name.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Enum) {
            return String.valueOf(value);
        }
        if (value instanceof EventAttribute) {
            // Attributes are reduced to equality with ATTRIBUTE, so each decoded attribute must
            // equal it as a whole.
            return "attr equal=" + value.equals(ATTRIBUTE);
        }
        if (value instanceof Map) {
            // A TreeMap sorts by key, making the text independent of the map's iteration order;
            // the keys must be mutually comparable.
            return new TreeMap<>((Map<?, ?>) value).toString();
        }
        // Arrays, primitive or not, are described element by element through reflection; for
        // example long[] { -5, 1L << 40 } gives "[-5, 1099511627776]".
        if (value.getClass().isArray()) {
            final List<String> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(describe(Array.get(value, i)));
            }
            return items.toString();
        }
        // Any other object becomes its simple class name followed by " name=value" for each public
        // instance field. Private state and getter-only values take no part in the comparison.
        final StringBuilder result = new StringBuilder(value.getClass().getSimpleName());
        for (Field field : value.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    result.append(' ').append(field.getName()).append('=').append(describe(field.get(value)));
                }
                catch (IllegalAccessException e) {
                    // getFields returns only public fields, so access should succeed; if it does
                    // not, the test fails here instead of skipping the field.
                    throw new AssertionError(e);
                }
            }
        }
        return result.toString();
    }
}
