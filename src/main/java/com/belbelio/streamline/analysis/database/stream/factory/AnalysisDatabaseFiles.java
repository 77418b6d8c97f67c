/*
 * Defines the layout of an analysis database folder and both ends of its binary encoding.
 * RecordWriter appends Records to a file, and read turns a whole file back into its list of
 * Records. A Record is written field by field through IAPCByteWriter and read back in the same
 * order through IAPCByteReader, so the two must change together. Kind and DeviceType go to disk as
 * ordinals, so reordering or inserting constants changes the meaning of files already written.
 * Name helpers give one file per series, CAM view or SPE key.
 */
package com.belbelio.streamline.analysis.database.stream.factory;

import com.belbelio.streamline.analysis.model.threads.IExecutablePath;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.protocol.gator.io.ByteBufferAPCByteReader;
import com.belbelio.streamline.protocol.gator.io.IAPCByteReader;
import com.belbelio.streamline.protocol.gator.io.IAPCByteWriter;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The files of an analysis database folder, written and read here. Every binary file is a list of
 * {@link Record}s in the capture encodings (packed ints and longs are signed LEB128):
 * <ol>
 * <li>kind: packed int, the {@link Kind}'s ordinal</li>
 * <li>timestamp: packed long, nanoseconds since the capture's start (0 where a kind has none)</li>
 * <li>processing element: packed int 0 for none, else the device type's ordinal + 1 followed by the
 * VM uid (packed long) and the device number (packed int)</li>
 * <li>thread uid: packed int, -1 for none</li>
 * <li>numbers: packed count, then packed longs</li>
 * <li>texts: packed count, then each as a packed length (-1 for none) and UTF-8 bytes</li>
 * <li>data: packed length (-1 for none) and the bytes</li>
 * </ol>
 * Each {@link Kind} says what its numbers and texts hold. The counter series' records are in
 * {@link #COUNTERS}, an XML list of CounterRecords each with its series index.
 */
public final class AnalysisDatabaseFiles {
    /** Code samples ({@link Kind#SAMPLE}) */
    public static final @NonNull String SAMPLES = "samples.bin";
    /** Idle events ({@link Kind#IDLE}) */
    public static final @NonNull String IDLE = "idle.bin";
    /** Scheduler switches and frees */
    public static final @NonNull String SCHEDULER = "scheduler.bin";
    /** Annotations: markers, texts, channel and group names, visuals */
    public static final @NonNull String ANNOTATIONS = "annotations.bin";
    /** The capture-wide state that writeState writes */
    public static final @NonNull String STATE = "state.bin";
    /** The counter series' CounterRecords */
    public static final @NonNull String COUNTERS = "counters.xml";

    /**
     * Tag and attribute names for the XML of the COUNTERS file.
     */
    static final @NonNull String TAG_COUNTERS = "counters";
    static final @NonNull String TAG_COUNTER = "counter";
    static final @NonNull String ATTR_SERIES_INDEX = "series_index";

    /**
     * What a record is, with what its numbers [..] and texts (..) hold. Thread is the thread uid.
     */
    public enum Kind {
        /** thread; [offset or address of each frame, leaf first]; (backtrace source name, "" for periodic; image path of each frame, none for an address) */
        SAMPLE,
        /** processing element; [IdleState ordinal] */
        IDLE,
        /** processing element, thread; [state: 0 scheduled, 1 contention, 2 waiting for I/O] */
        SCHED_SWITCH,
        /** thread */
        SCHED_FREE,
        /** thread; [colour]; (text) */
        MARKER,
        /** thread; [colour, channel kind ordinal, channel thread uid, channel id]; (text, channel title) */
        TEXT,
        /** thread; [channel kind, thread uid, id, group kind, thread uid, id]; (name, channel title, group title) */
        NAME_CHANNEL,
        /** thread; [group kind, thread uid, id]; (name, group title) */
        NAME_GROUP,
        /** thread; (text); data: the image */
        VISUAL,
        /** processing element, thread or none; [activity, reason] */
        ACTIVITY_SWITCH,
        /** processing element; [activity] */
        ACTIVITY_STOP,
        /** thread */
        ACTIVITY_FREE,
        /** processing element, thread or none; [value] */
        COUNTER_VALUE,
        /** timestamp: start; [job uid, end, track, primary dependency, colour, dependencies...]; (name, detail text) */
        CAM_JOB,
        /** processing element, thread; [offset, operation type class ordinal or -1, subclass, events]; (image path) */
        SPE_EVENTS,
        /** processing element, thread; [offset, data source]; (image path) */
        SPE_DATA_SOURCE,
        /** processing element, thread; [offset, value, counter index]; (image path) */
        SPE_COUNTER,
        /** timestamp: duration; [1 with application tracing mode, else 0]; (capture name) */
        CAPTURE,
        /** [vm uid, end timestamp] */
        VM,
        /** [uid, process id, vm uid, start, end, earliest seen, last seen, 1 if ignored]; (executable path); -1 for a time not known */
        PROCESS,
        /** thread; [process uid, thread id, vm uid, start, end, earliest seen, last seen, flags: 1 idle, 2 kernel, 4 ignored]; (name, executable path) */
        THREAD,
        /** [series index]; (series key); the series' CounterRecord, if any, is in {@link AnalysisDatabaseFiles#COUNTERS} */
        SERIES,
        /** [key]; (SPE target id) */
        SPE_CAPTURE,
        /** [vm uid, view uid]; (name) */
        CAM_VIEW,
        /** [vm uid, view uid, parent track, track uid]; (name) */
        CAM_TRACK,
        /** (title, description) */
        WARNING,
        /** processing element: the CPU; [position in the sorted CPU list, cluster or -1, cpuid or -1]; (name) */
        CPU,
        /** [cluster id]; (name) */
        CLUSTER,
        /** [vm uid, address, type letter]; (name, module) */
        KERNEL_SYMBOL
    }

    /**
     * One record of a database file.
     */
    public static final class Record {
        /**
         * Cached values() arrays let read map an ordinal back to its constant without a new array
         * per record; index i holds the constant of ordinal i.
         */
        private static final @NonNull DeviceType @NonNull [] DEVICE_TYPES = DeviceType.values();
        private static final @NonNull Kind @NonNull [] KINDS = Kind.values();

        /**
         * Also decides how numbers and texts are read, as listed on Kind.
         */
        public final @NonNull Kind kind;
        /**
         * Nanoseconds from the capture's start, except that CAM_JOB puts its start here and
         * CAPTURE its duration.
         */
        public final long timestamp;
        public final @Nullable ProcessingElementReference pe;
        /**
         * Thread uid, or -1 when the record has none.
         */
        public final int thread;
        /**
         * Meaning of each position depends on kind; read sizes the array from the count written
         * before it.
         */
        public final long @NonNull [] numbers;
        /**
         * Entries may be null and are written with length -1, for example the image path of an
         * address frame.
         */
        public final @Nullable String @NonNull [] texts;
        /**
         * In the writer factory only VISUAL sets this; every other record writes -1 for it.
         */
        public final byte @Nullable [] data;

        /**
         * The arrays are stored, not copied, so later changes to them show in the record.
         */
        Record(@NonNull Kind kind, long timestamp, @Nullable ProcessingElementReference pe, int thread,
                long @NonNull [] numbers, @Nullable String @NonNull [] texts, byte @Nullable [] data) {
            this.kind = kind;
            this.timestamp = timestamp;
            this.pe = pe;
            this.thread = thread;
            this.numbers = numbers;
            this.texts = texts;
            this.data = data;
        }

        void write(@NonNull IAPCByteWriter out) throws IOException {
            // Fields go out in the fixed order of the class comment, and read takes them back in
            // exactly that order.
            out.writePackedInt(kind.ordinal());
            out.writePackedLong(timestamp);
            final ProcessingElementReference pe = this.pe;
            if (pe == null) {
                // 0 stands for no processing element, which is why real device types are shifted
                // by one.
                out.writePackedInt(0);
            } else {
                // For example, the device type of ordinal 0 is written as 1, and read subtracts 1
                // again.
                out.writePackedInt(pe.deviceType.ordinal() + 1);
                out.writePackedLong(pe.vmUID);
                out.writePackedInt(pe.deviceNumber);
            }
            // Written as is; -1 for none takes one byte in signed LEB128.
            out.writePackedInt(thread);
            // The count comes first so read can size the array before reading the values.
            out.writePackedInt(numbers.length);
            for (long number : numbers) {
                out.writePackedLong(number);
            }
            out.writePackedInt(texts.length);
            for (String text : texts) {
                // The length counts UTF-8 bytes, not chars; for example, a text of one ASCII
                // letter and one accented letter has length 3.
                writeBytes(out, text == null ? null : text.getBytes(StandardCharsets.UTF_8));
            }
            // data follows the texts on every record, as -1 when absent, so every record ends the
            // same way.
            writeBytes(out, data);
        }

        /**
         * -1 marks null and reads back as null; an empty array writes 0 and reads back empty, so
         * null and empty stay distinct.
         */
        private static void writeBytes(@NonNull IAPCByteWriter out, byte @Nullable [] bytes) throws IOException {
            if (bytes == null) {
                out.writePackedInt(-1);
            } else {
                out.writePackedInt(bytes.length);
                out.write(bytes);
            }
        }

        static @NonNull Record read(@NonNull IAPCByteReader in) throws IOException {
            // Ordinals index KINDS directly; an out-of-range value throws
            // ArrayIndexOutOfBoundsException, not IOException.
            final Kind kind = KINDS[in.getPackedInt()];
            final long timestamp = in.getPackedLong();
            final int deviceType = in.getPackedInt();
            // deviceType - 1 undoes write's + 1; Java evaluates arguments left to right, so the VM
            // uid is read before the device number, as write wrote them.
            final ProcessingElementReference pe = deviceType == 0 ? null
                    : ProcessingElementReference.create(DEVICE_TYPES[deviceType - 1], in.getPackedLong(),
                            in.getPackedInt());
            final int thread = in.getPackedInt();
            final long[] numbers = new long[in.getPackedInt()];
            for (int i = 0; i < numbers.length; ++i) {
                numbers[i] = in.getPackedLong();
            }
            final String[] texts = new String[in.getPackedInt()];
            for (int i = 0; i < texts.length; ++i) {
                final byte[] bytes = readBytes(in);
                // A null text survives a write and read as null.
                texts[i] = bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
            }
            // data is read after the texts, matching write's order.
            return new Record(kind, timestamp, pe, thread, numbers, texts, readBytes(in));
        }

        private static byte @Nullable [] readBytes(@NonNull IAPCByteReader in) throws IOException {
            final int length = in.getPackedInt();
            // Any negative length reads as null, not only -1.
            if (length < 0) {
                return null;
            }
            final byte[] bytes = new byte[length];
            in.get(bytes);
            return bytes;
        }
    }

    /**
     * Appends records to one file.
     */
    static final class RecordWriter implements IAPCByteWriter, Closeable {
        /**
         * Buffered, so bytes reach the file only when the buffer fills, on flush or on close.
         */
        private final @NonNull OutputStream out;

        RecordWriter(@NonNull File file) throws IOException {
            // FileOutputStream replaces an existing file's contents, so a new RecordWriter on a
            // name starts that file over.
            out = new BufferedOutputStream(new FileOutputStream(file));
        }

        /**
         * Shortcut for records without data; calling it with no texts gives an empty varargs array
         * and a text count of 0.
         */
        void write(@NonNull Kind kind, long timestamp, @Nullable ProcessingElementReference pe,
                int thread, long @NonNull [] numbers, @Nullable String... texts) throws IOException {
            new Record(kind, timestamp, pe, thread, numbers, texts, null).write(this);
        }

        void write(@NonNull Record record) throws IOException {
            record.write(this);
        }

        @Override
        public void write(int b) throws IOException {
            // RecordWriter supplies only these byte writes of IAPCByteWriter, and both forward to
            // the buffered stream.
            out.write(b);
        }

        @Override
        public void write(byte[] data) throws IOException {
            out.write(data);
        }

        @Override
        public void close() throws IOException {
            // Closing flushes the buffer, so a file is complete on disk only after close.
            out.close();
        }
    }

    /**
     * Private, as the class holds only constants, nested types and static helpers.
     */
    private AnalysisDatabaseFiles() {
    }

    /** @return the text of an image path, as a record holds it */
    static @Nullable String path(@Nullable IExecutablePath path) {
        // An image path is stored as its toString; null stays null and is written with length -1.
        return path == null ? null : path.toString();
    }

    /** @return the name of the file of a series' activities */
    public static @NonNull String activityFile(int seriesIndex) {
        // For example, series index 4 gives activity_4.bin, and counterFile with 4 gives
        // counter_4.bin.
        return "activity_" + seriesIndex + ".bin";
    }

    /** @return the name of the file of a series' counter values */
    public static @NonNull String counterFile(int seriesIndex) {
        return "counter_" + seriesIndex + ".bin";
    }

    /** @return the name of the file of a CAM view's jobs */
    public static @NonNull String camFile(long vmUID, int viewUID) {
        // For example, vmUID 1 and viewUID 2 give cam_1_2.bin; a negative uid keeps its minus sign
        // in the name.
        return "cam_" + vmUID + "_" + viewUID + ".bin";
    }

    /** @return the name of the file of an SPE capture key's values */
    public static @NonNull String speFile(int key) {
        // For example, key 3 gives spe_3.bin.
        return "spe_" + key + ".bin";
    }

    /**
     * @return the records of a database file, in the order written; none when the file is missing
     */
    public static @NonNull List<@NonNull Record> read(@NonNull File file) throws IOException {
        final List<@NonNull Record> result = new ArrayList<>();
        // A missing file reads as no records, so a kind never written needs no empty file.
        if (!file.exists()) {
            return result;
        }
        // The whole file is loaded into memory, then records are decoded back to back until the
        // reader has no bytes left.
        final IAPCByteReader in = new ByteBufferAPCByteReader(Files.readAllBytes(file.toPath()));
        while (in.hasRemaining()) {
            result.add(Record.read(in));
        }
        return result;
    }

    /**
     * @return every code sample of the database folder ({@link Kind#SAMPLE}), in time order
     */
    public static @NonNull List<@NonNull Record> readSamples(@NonNull File dbDirectory) throws IOException {
        // Reads the SAMPLES file of the folder, giving records in the order they were written.
        return read(new File(dbDirectory, SAMPLES));
    }

    /**
     * @return the capture-wide state of the database folder
     */
    public static @NonNull List<@NonNull Record> readState(@NonNull File dbDirectory) throws IOException {
        // Reads the STATE file of the folder the same way.
        return read(new File(dbDirectory, STATE));
    }
}
