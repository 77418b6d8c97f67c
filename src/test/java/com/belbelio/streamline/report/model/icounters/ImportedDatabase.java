/*
 * Builds inputs for the code-profile tests. write encodes the samples as perf sample records in
 * one PerfDataFrame. A summary frame and a proc frame go before it, declaring the two event
 * attributes, their sample ids, the process and thread names, and the memory maps. These are
 * written with a counters XML into a capture folder, and APCImport is then run into db.
 * assembleA64Library runs the aarch64 GNU assembler and linker, which must be on the PATH.
 */
package com.belbelio.streamline.report.model.icounters;

import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.counters.CountersXml;
import com.belbelio.streamline.perf.records.EventAttribute;
import com.belbelio.streamline.protocol.capture.apc.APCImport;
import com.belbelio.streamline.protocol.capture.apc.io.APCCaptureFrameWriter;
import com.belbelio.streamline.protocol.capture.apc.protocol.v22.APCProtocolV22PassAdapter;
import com.belbelio.streamline.protocol.gator.messages.IMessage;
import com.belbelio.streamline.protocol.gator.v22.ProcFrame;
import com.belbelio.streamline.protocol.gator.v22.SummaryFrame;
import com.belbelio.streamline.protocol.gator.v22.perf.PerfDataFrame;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test support: an analysis database that the import wrote from a capture of samples of the thread
 * "worker" (tid 11) of the process "/bin/app" (pid 10); and an aarch64 image with line info.
 */
public final class ImportedDatabase {
	/**
	 * Used as image paths in the maps; the profile tests' expected symbols and disassembly come
	 * from these libraries on the host.
	 */
	public static final String A64_LIBC = "/usr/aarch64-linux-gnu/lib/libc.so.6";
	public static final String ARMHF_LIBC = "/usr/arm-linux-gnueabihf/lib/libc.so.6";
	/** The source of the samples of the counter "Cycles (&cluster_suffix_0;)" */
	public static final String CYCLES = "Cycles (&cluster_suffix_0;): Cycles";
	/**
	 * The capture start in ns: the summary message carries it, and each sample's time is START
	 * plus its offset.
	 */
	private static final long START = 1_000_000_000L;
	/** IDENTIFIER, IP, TID, TIME, CPU and CALLCHAIN; sample_id_all, monotonic raw clock */
	private static final EventAttribute CPU_CLOCK = attribute(1, 1_000_000), CYCLES_ATTRIBUTE = attribute(0, 100_000);

	private ImportedDatabase() {
	}

	/**
	 * The two attributes differ only in type and sample period. The proc frame gives CPU_CLOCK key
	 * 3 and CYCLES_ATTRIBUTE key 4.
	 */
	private static EventAttribute attribute(int type, long period) {
		return new EventAttribute(type, 0, period, 0x100a7, 0,
				EventAttribute.Flags.SAMPLE_ID_ALL.value | EventAttribute.Flags.USE_CLOCKID.value, 0, 0, 0, 0, 0, 0, 0,
				4, 0, 0);
	}

	/**
	 * Writes a capture folder dir/capture and imports it into db. A sample is its time in ns since
	 * the capture's start, its source ("" for periodic, else {@link #CYCLES}), then its frames, leaf
	 * first, each an image path and a file offset; image i is mapped at (i + 1) * 0x10000000.
	 */
	public static void write(File dir, File db, Object[]... samples) throws Exception {
		File capture = new File(dir, "capture");
		capture.mkdirs();
		// Insertion order fixes each image's base by first appearance. In CodeProfileTest the
		// library gets 0x10000000, A64_LIBC 0x20000000 and ARMHF_LIBC 0x30000000. The maps lines
		// come out in the same order.
		Map<String, Long> bases = new LinkedHashMap<>();
		// Each sample takes 64 + 8 * frames bytes, so too many samples overflow the 4096-byte
		// buffer with BufferOverflowException.
		ByteBuffer perf = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		for (Object[] sample : samples) {
			// After time and source come image/offset pairs; for example a 6-element sample has (6
			// - 2) / 2 = 2 frames.
			int frames = (sample.length - 2) / 2;
			// The record header: type 9, misc 2, then the total size. The size is 8 header bytes,
			// 7 fixed longs or int pairs, and 8 per frame, giving 64 + 8 * frames.
			perf.putInt(9).putShort((short) 2).putShort((short) (64 + 8 * frames));
			List<Long> addresses = new ArrayList<>();
			for (int i = 0; i < frames; ++i) {
				// Address = base + file offset; for example the library's offset 0x19c becomes
				// 0x1000019c.
				long base = bases.computeIfAbsent((String) sample[2 + 2 * i], p -> (bases.size() + 1) * 0x10000000L);
				addresses.add(base + ((Number) sample[3 + 2 * i]).longValue());
			}
			// Id 1 marks periodic samples and 2 cycles samples; the keys message maps these ids to
			// keys 3 and 4. Next come the leaf address as IP, pid 10 and tid 11, the time, a zero,
			// and a chain of frames + 1 entries: -512 followed by the addresses.
			perf.putLong(sample[1].equals("") ? 1 : 2).putLong(addresses.get(0)).putInt(10).putInt(11)
					.putLong(START + ((Number) sample[0]).longValue()).putLong(0).putLong(frames + 1).putLong(-512);
			addresses.forEach(perf::putLong);
		}
		StringBuilder maps = new StringBuilder();
		// Each image is mapped r-xp for 0x1000000 bytes at file offset 0, so an address minus its
		// base is its file offset.
		bases.forEach((path, base) -> maps.append(String.format("%x-%x r-xp 00000000 08:02 7 %s%n", base,
				base + 0x1000000, path)));
		// The counter's key 4 and event count 100_000 match CYCLES_ATTRIBUTE; its title keeps
		// &cluster_suffix_0; for later replacement.
		CounterRecord cycles = new CounterRecord("ARMv8_Cortex_A53_ccnt", "Cycles (&cluster_suffix_0;)", "Cycles", "",
				null);
		cycles.setKey(4);
		cycles.setEventCount(100_000);
		CountersXml.write(new File(capture, CountersXml.FILE_NAME), List.of(cycles));
		// The writer is closed, ending the frames, before the import reads the folder.
		try (APCCaptureFrameWriter writer = new APCCaptureFrameWriter(capture)) {
			write(writer, new SummaryFrame(List.of(new SummaryFrame.SummaryMessage(1, 2, START, Map.of()),
					new SummaryFrame.CoreNameMessage(0, 0xd03, "Cortex-A53"))));
			// The attributes come before the keys message that refers to them. Threads 10 and 11
			// of pid 10 are named app and worker, and the maps belong to pid 10.
			write(writer, new ProcFrame(0, List.of(new ProcFrame.PerfEventAttributeMessage(3, CPU_CLOCK),
					new ProcFrame.PerfEventAttributeMessage(4, CYCLES_ATTRIBUTE),
					new ProcFrame.PerfKeysMessage(new long[] { 1, 2 }, new int[] { 3, 4 }),
					new ProcFrame.CommMessage(10, 10, "/bin/app", "app"),
					new ProcFrame.CommMessage(10, 11, "/bin/app", "worker"),
					new ProcFrame.MapsMessage(10, 10, maps.toString()))));
			// Only the bytes written so far, up to the buffer's position, go into the frame.
			write(writer, new PerfDataFrame(List.of(new PerfDataFrame.PerfDataFrameRecord(0,
					Arrays.copyOf(perf.array(), perf.position())))));
		}
		APCImport.run(capture, db);
	}

	private static void write(APCCaptureFrameWriter writer, IMessage<?> frame) throws Exception {
		// Encoding looks attributes up by key: 3 gives CPU_CLOCK and every other key gives
		// CYCLES_ATTRIBUTE.
		writer.writeFrame(APCProtocolV22PassAdapter.encode(frame, key -> key == 3 ? CPU_CLOCK : CYCLES_ATTRIBUTE));
	}

	/**
	 * Assembles, with line info, dir/work.s into the aarch64 library dir/libwork.so: its function
	 * "work" is at 0x198, lines 5 to 7 at 0x198, 0x19c and 0x1a0.
	 */
	public static File assembleA64Library(File dir) throws Exception {
		File source = new File(dir, "work.s");
		Files.writeString(source.toPath(), "\t.text\n\t.globl\twork\n\t.type\twork, %function\nwork:\n"
				+ "\tadd\tx0, x0, #1\n\tadd\tx0, x0, #2\n\tret\n\t.size\twork, .-work\n");
		File object = new File(dir, "work.o");
		File library = new File(dir, "libwork.so");
		run(dir, "aarch64-linux-gnu-as", "-g", "-o", object.getPath(), source.getPath());
		run(dir, "aarch64-linux-gnu-ld", "-shared", "-o", library.getPath(), object.getPath());
		return library;
	}

	private static void run(File dir, String... command) throws Exception {
		// The tools run in dir and share this process's output. A nonzero exit throws
		// IllegalStateException naming the command.
		Process process = new ProcessBuilder(command).directory(dir).inheritIO().start();
		if (process.waitFor() != 0) {
			throw new IllegalStateException(String.join(" ", command) + " failed");
		}
	}
}
