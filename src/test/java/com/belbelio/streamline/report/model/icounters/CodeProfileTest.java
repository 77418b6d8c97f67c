/*
 * Builds one analysis database for the whole class from synthetic samples and opens a CodeProfile
 * on it, which every test then queries. The setup assembles a small aarch64 library and imports
 * the samples. It then saves cluster variables with the database, moves the source file, and adds
 * a path override. The queries cover functions and call paths with counts, a time range,
 * per-instruction counts with disassembly, source lines, function bounds from symbols, paths after
 * the override, and counter titles after variable replacement. The last test checks that mutually
 * referring variables do not make replacement run forever.
 */
package com.belbelio.streamline.report.model.icounters;

import static com.belbelio.streamline.report.model.icounters.ImportedDatabase.A64_LIBC;
import static com.belbelio.streamline.report.model.icounters.ImportedDatabase.ARMHF_LIBC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.IInstructionsFile.IInstructionsFileInstructionEntry;
import com.belbelio.streamline.report.model.SourceFile;
import com.belbelio.streamline.report.model.VariableReplacer;
import com.belbelio.streamline.report.model.topology.XmlClustersInfo;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The code-profiling files of an imported capture, read back by the report model: samples in "work" of an
 * assembled aarch64 library (source dir/src/work.s, moved to dir/moved and mapped there by
 * path_overrides.xml), and in abs and getpid of Debian's arm64 and armhf C libraries.
 */
class CodeProfileTest {
	@TempDir
	static File dir;
	/**
	 * Opened once in importSamples, read by every test, and closed in close.
	 */
	static CodeProfile profile;

	@BeforeAll
	static void importSamples() throws Exception {
		File src = new File(dir, "src");
		File moved = new File(dir, "moved");
		src.mkdirs();
		moved.mkdirs();
		// The library is built in src, so the capture and the database record paths under src.
		String lib = ImportedDatabase.assembleA64Library(src).getPath();
		File db = new File(dir, "db");
		// times in ns; frames leaf first
		ImportedDatabase.write(dir, db, new Object[] { 500_000, "", lib, 0x198 },
				new Object[] { 1_500_000, "", lib, 0x19c, A64_LIBC, 0x3b9f4 },
				new Object[] { 2_500_000, "", A64_LIBC, 0x3b9f0 }, new Object[] { 2_700_000, "", lib, 0x19c },
				new Object[] { 3_500_000, "", A64_LIBC, 0x3b9f0 }, new Object[] { 3_600_000, "", A64_LIBC, 0x3b9f8 },
				// T32 code: the offset's low bit is set
				new Object[] { 3_700_000, "", ARMHF_LIBC, 0x2e1e9 },
				new Object[] { 3_800_000, "", ARMHF_LIBC, 0x89c43 },
				new Object[] { 3_900_000, ImportedDatabase.CYCLES, lib, 0x198 });
		// as the import writes it for a capture with clusters
		TIntObjectHashMap<String> clusters = new TIntObjectHashMap<>();
		// Cluster 0 is named here and cpu 0 is put in cluster 0. The last profile test expects
		// &cluster_suffix_0; in the cycles title to read Cortex-A53.
		clusters.put(0, "ARMv8_Cortex_A53");
		VariableReplacer variables = new VariableReplacer();
		variables.createClusterVariables(
				new XmlClustersInfo(clusters, new TIntIntHashMap(new int[] { 0 }, new int[] { 0 })));
		// The variables are saved for db, so CodeProfile can replace them in counter titles.
		try (OutputStream out = VariableReplacer.getOutPutStream(db)) {
			variables.writeXML(out);
		}
		// After the import, the source no longer exists at its recorded src path; only the
		// override written next can find it in moved.
		Files.move(new File(src, "work.s").toPath(), new File(moved, "work.s").toPath());
		// Written into dir, next to db, mapping the src prefix to moved.
		Files.writeString(new File(dir, "path_overrides.xml").toPath(), "<path_substitutions>"
				+ "<path_substitution prefix=\"" + src + "\" replacement=\"" + moved + "\"/></path_substitutions>");
		// Opened last, so it sees the variables, the moved source and the override file.
		profile = new CodeProfile(db);
	}

	@AfterAll
	static void close() throws Exception {
		profile.close();
	}

	/**
	 * Returns the first function with this name in the image at this unrecorded-override path, and
	 * throws NoSuchElementException if none matches.
	 */
	private static IFunction function(String name, String image) {
		return profile.functions.stream()
				.filter(f -> f.getName().equals(name) && f.getImageFile().getUnadjustedFullPath().equals(image))
				.findFirst().orElseThrow();
	}

	@Test
	void functionsAndCallPathsWithTheirCountsInAllAndOverATimeRange() throws Exception {
		IFunction work = function("work", new File(dir, "src/libwork.so").getPath());
		IFunction abs = function("abs", A64_LIBC);
		var workCounts = profile.views.forFunction(work).getCounterSet();
		var absCounts = profile.views.forFunction(abs).getCounterSet();
		// work's self count is 3 periodic samples, at 0.5, 1.5 and 2.7 ms; the 3.9 ms cycles
		// sample is not in counter 0. abs has self 3, at 2.5, 3.5 and 3.6 ms, and total 4, adding
		// the 1.5 ms sample where abs calls work.
		assertEquals(List.of(3L, 3L, 3L, 4L), List.of(workCounts.getSelfCounterValue(0, 0),
				workCounts.getTotalCounterValue(0, 0), absCounts.getSelfCounterValue(0, 0),
				absCounts.getTotalCounterValue(0, 0)));
		// process, thread, then the functions from the outermost one
		Map<String, List<Long>> paths = profile.callPaths.getCallPathsByFunction(work).stream()
				.collect(Collectors.toMap(ICallPath::getFullName,
						p -> List.of(p.getCounters().getSelfCounterValue(0, 0), p.getTotalSamples())));
		// work alone is the stack at 0.5 and 2.7 ms; abs calling work is the stack at 1.5 ms.
		assertEquals(Map.of("app | worker | work", List.of(2L, 2L), "app | worker | abs | work", List.of(1L, 1L)),
				paths);
		// the samples from 1 ms up to 3 ms
		Map<String, Long> range = new HashMap<>();
		// Within 1 to 3 ms, work is the leaf at 1.5 and 2.7 ms and abs at 2.5 ms, so abs counts 1
		// here even though it is also the caller at 1.5 ms.
		profile.range(0, 1, 3).forEach(s -> range.put(s.getFunction().getName(), s.getTotalSamples()));
		assertEquals(Map.of("work", 2L, "abs", 1L), range);
	}

	@Test
	void instructionsWithTheirCountsAndDisassemblyAndSourceLines() {
		List<String> rows = new ArrayList<>();
		for (IFunction function : List.of(function("abs", A64_LIBC), function("abs", ARMHF_LIBC),
				function("__getpid", ARMHF_LIBC))) {
			function.forEachInstruction(e -> {
				if (e instanceof IInstructionsFileInstructionEntry i) {
					rows.add(Long.toHexString(i.getAddress()) + " " + profile.code.getCounters(i).getCounterValue(0, 0)
							+ " " + i.getDisassembly());
				}
			});
		}
		// 0x3b9f0 counts 2 (2.5 and 3.5 ms). 0x3b9f4 counts 0 because it appears only as a caller
		// frame. The T32 offsets 0x2e1e9 and 0x89c43 are listed with the low bit cleared, at
		// 0x2e1e8 and 0x89c42.
		assertEquals(List.of("3b9f0 2 cmp w0, #0", "3b9f4 0 cneg w0, w0, lt", "3b9f8 1 ret", "2e1e8 1 cmp r0, #0",
				"89c42 1 mov.w r7, #0x14"), rows);
		IFunction work = function("work", new File(dir, "src/libwork.so").getPath());
		var lines = profile.code.getSourceLineView(work.getSourceFile(), 5, 3);
		assertEquals(List.of(5, 1L, 6, 2L), List.of(lines[0].getLineDetails().lineNo,
				lines[0].getCounters().getCounterValue(0, 0), lines[1].getLineDetails().lineNo,
				lines[1].getCounters().getCounterValue(0, 0)));
		assertNull(lines[2]);
		assertEquals(work, work.getSourceFile().getFunction(6));
		assertFalse(work.getSourceFile().isInlined(6));
	}

	@Test
	void functionBoundsFromTheSymbolsNotTheSampledRange() {
		// work's last instruction (symbol table) and __getpid's first (dynamic table, T32: low bit set) are unsampled
		IFunction work = function("work", new File(dir, "src/libwork.so").getPath());
		IFunction getpid = function("__getpid", ARMHF_LIBC);
		// work spans 0x198 to 0x1a3, 12 bytes for three instructions, though only the first two
		// were sampled. __getpid starts at 0x89c40, below its only sampled instruction 0x89c42.
		assertEquals(List.of(0x198L, 12, 0x89c40L, 12),
				List.of(work.getAddress(), work.getSize(), getpid.getAddress(), getpid.getSize()));
	}

	@Test
	void imagesAndSourcesWithThePathOverrideAndCounterTitlesWithTheirVariablesReplaced() {
		// The image is reached through the source's image index, not by its own name.
		SourceFile source = profile.images.getFilesWithName("work.s").get(0);
		SourceFile image = profile.images.getFiles().get(source.getImageIndex());
		assertTrue(image.isBinary());
		assertEquals(new File(dir, "src/libwork.so").getPath(), image.getUnadjustedFullPath());
		assertEquals(new File(dir, "src/work.s").getPath(), source.getUnadjustedFullPath());
		// The unadjusted path keeps src; only computeFullPath applies the override, and exists()
		// holds because the file is in moved.
		assertEquals(new File(dir, "moved/work.s").getPath(), source.computeFullPath());
		assertTrue(source.exists());
		// The periodic counter comes first as Samples; the cycles title has its cluster variable
		// replaced.
		assertEquals(List.of("Samples", "Cycles (Cortex-A53): Cycles"), profile.titles);
	}

	@Test
	void variablesThatReferToEachOtherEndTheReplacement() {
		VariableReplacer variables = new VariableReplacer();
		variables.addVariable("&a", "&b/x");
		variables.addVariable("&b", "&a/y");
		// &a expands to &b/x and &b back to &a/y; the timeout runs replace on another thread and
		// fails the test if it does not finish within 5 s.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> variables.replace("&a"));
	}
}
