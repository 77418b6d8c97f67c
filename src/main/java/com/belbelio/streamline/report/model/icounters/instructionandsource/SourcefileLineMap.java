/*
 * Loads and queries a per-line table read from icounter/lines.bin in the report directory, holding
 * for each entry a line number, an inline flag and a function id. load fills three parallel arrays
 * indexed by entry; lookups binary-search a source file's slice of the line array for a line
 * number, then use the found index to read the inline bit or turn the function id into a function
 * through the supplied lookup. An index of -1 means no entry was found.
 */
package com.belbelio.streamline.report.model.icounters.instructionandsource;

import com.belbelio.streamline.common.report.model.Messages;
import com.belbelio.streamline.common.utility.io.CountedInputStream;
import com.belbelio.streamline.common.utility.io.IProgressTracker;
import com.belbelio.streamline.common.utility.io.LittleEndianDataInputStream;
import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.ISourceFile;
import com.belbelio.streamline.report.model.icounters.ISourcefileLineMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.BitSet;
import java.util.function.IntFunction;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class SourcefileLineMap implements ISourcefileLineMap {
	
	/**
	 * Bytes per record: two little-endian 32-bit ints, the line number and then a packed
	 * function-and-inline word.
	 */
	private static final int DYNAMIC_DATA_SIZE = 8;
	private static final String DYNAMIC_FILENAME = "icounter/lines.bin";
	
	public static @NonNull ISourcefileLineMap load(@NonNull final File reportDir, @NonNull final IntFunction<@NonNull IFunction> intFunction, @NonNull final IProgressTracker progressTracker) throws IOException, InterruptedException {
		final File dynamicFile = getFile(reportDir);
		// Integer division drops a trailing partial record, e.g. 20 bytes give 2 records;
		// File.length returns 0 for a missing file, so the arrays are then empty.
		final int size = (int)(dynamicFile.length() / DYNAMIC_DATA_SIZE);
		
		final int[] lineMap = new int[size];
		final @NonNull BitSet isInlined = new BitSet(size);
		final int[] functionIdMap = new int[size];
			
		// dynamic data
		progressTracker.setSubTaskTitle(Messages.LINES);
		try (CountedInputStream cin = new CountedInputStream(dynamicFile))
		{
			progressTracker.setProgressProvider(cin);
			try (LittleEndianDataInputStream in = new LittleEndianDataInputStream(cin)) {
				for (int i = 0; i < size; i++) {
					
					final int line = in.readLEInt();
					final int functionAndInline = in.readLEInt();
					
					// Bit 24 holds the inline flag and the low 24 bits hold the function id, e.g.
					// 0x01000005 reads as an inlined line of function 5; bits above 24 are
					// ignored.
					final boolean inlineLine = (functionAndInline & 0x1000000) != 0;
					final int functionId = functionAndInline & 0xffffff;
					
					lineMap[i] = line;
					isInlined.set(i, inlineLine);
					functionIdMap[i] = functionId;
					
					// Reports progress every 50000 records, starting with the first.
					if (i % 50000 == 0) {
						progressTracker.update();
					}
				}
			}
		} catch (final FileNotFoundException e) {
			// no line data file: the maps stay empty
		}
		// Detaches the closed stream from the tracker before returning.
		progressTracker.setProgressProvider(null);
		return new SourcefileLineMap(intFunction, lineMap, isInlined, functionIdMap);
		
	}
	
	private static @NonNull File getFile(final File reportDir) {
		return new File(reportDir, DYNAMIC_FILENAME);
	}
	
	/**
	 * Parallel to lineMap and isInlined: entry i of each describes the same record.
	 */
	private final int @NonNull [] functionIdMap;
	private final @NonNull IntFunction<@NonNull IFunction> functionLookup;
	private final int @NonNull [] lineMap;
	private final @NonNull BitSet isInlined;
	
	public SourcefileLineMap(@NonNull final IntFunction<@NonNull IFunction> intToFunction,
			final int @NonNull [] lineMap, @NonNull final BitSet isInlined, final int @NonNull [] functionIdMap) {
		
		this.functionLookup = intToFunction;
		this.lineMap = lineMap;
		this.isInlined = isInlined;
		this.functionIdMap = functionIdMap;
	}
	
	@Override
	public void forEachIndexGetFunctionIndex(@NonNull final IFunctionIndexConsumer intBiConsumer) {
		for (int index = 0; index < functionIdMap.length; index++) {
			intBiConsumer.accept(index, functionIdMap[index]);
		}
	}
	
	@Override
	public @Nullable IFunction getFunction(final int index) {
		// A negative index, such as indexOf's not-found value, gives null; a non-negative index
		// must be below size() or the array access throws.
		if (index < 0) {
			return null;
		}
		
		final int id = functionIdMap[index];
		return functionLookup.apply(id);
	}
	
	@Override
	public final @Nullable IFunction getFunction(@NonNull final ISourceFile sourceFile, final int lineNumber) {
		final int lineIndex = indexOf(sourceFile, lineNumber);
		return getFunction(lineIndex);
	}
	
	@Override
	public final int indexOf(@NonNull final ISourceFile sourceFile, final int lineNumber) {
		// An empty table finds nothing, whatever range the file claims.
		if (size() <= 0) {
			return -1;
		}
		
		// Searches only entries offset through offset+count-1 inclusive, which must be sorted
		// ascending by line number; e.g. offset 10 and count 4 search entries 10 to 13, and a
		// count of zero or less leaves the range empty.
		int low = sourceFile.getIndexOffset();
		int high = low + sourceFile.getIndexCount() - 1;
		
	    while (low <= high) {
	        // The unsigned shift keeps the midpoint correct even when low + high overflows int.
	        final int mid = (low + high) >>> 1;
	        final int midVal = lineMap[mid];
	        
			if (midVal < lineNumber) {
				low = mid + 1;
			} else if (midVal > lineNumber) {
				high = mid - 1;
			} else {
				return mid;
			}
	    }
	    return -1;
	}
	
	@Override
	public final boolean isInlined(@NonNull final ISourceFile sourceFile, final int lineNumber) {
		final int lineIndex = indexOf(sourceFile, lineNumber);
		// A line with no entry counts as not inlined.
		if (lineIndex < 0) {
			return false;
		}
		return isInlined.get(lineIndex);
	}
	
	@Override
	public final int size() {
		return lineMap.length;
	}
}
