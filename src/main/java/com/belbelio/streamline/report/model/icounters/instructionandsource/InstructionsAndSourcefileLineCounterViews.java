/*
 * Indexes which instructions map to each line of each source file, and serves per-instruction and
 * per-line counter values for each event id and data point index. The constructor runs every
 * instruction's source info through InstructionToSourceLineIndexBuilder. convert then groups the
 * entries by file, sorts them by line, merges each line's entries into one LineDetails, and
 * collects the instructions seen for each function. Accumulators from createAccumulator pass
 * finished values to setValues, which runs them through the IValueMapper and stores the result in
 * a jagged array indexed by event id, then data point index. Line views are cached per file and
 * line, and sum instruction values each time they are read.
 */
package com.belbelio.streamline.report.model.icounters.instructionandsource;

import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.IInstructionsFile;
import com.belbelio.streamline.report.model.IRawInstructionsFile;
import com.belbelio.streamline.report.model.ISourceFile;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterInstructionCounterSet;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterSourceLineCounterSet;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterSourcefileView;
import com.belbelio.utils.ArrayUtils;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.collections.LRUCache;
import com.belbelio.utils.collections.ObjIntPair;
import com.belbelio.utils.collections.Pair;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class InstructionsAndSourcefileLineCounterViews
	implements IInstructionsAndSourcefileLineCounterViews, Closeable {

	/**
	 * Called by setValues while it holds the object lock. oldValues is the slot's current content,
	 * which is null on the first store, and the returned object replaces that slot.
	 */
	@FunctionalInterface
	public interface IValueMapper {

		/**
		 * If memory is tight and the number of instructions large, we may wish to write the data files to disk
		 *
		 * @return the values section after update, or new if the accumulator will take ownership of the accumulation
		 */
		@NonNull
		IInstructionsAndSourcefileLineIncidentCounterValues map(int eventId, int dataPointIndex,
			@Nullable IInstructionsAndSourcefileLineIncidentCounterValues oldValues,
			@NonNull InMemoryInstructionsAndSourcefileLineIncidentCounterValues values) throws IOException;
	}

	public static class DefaultValueMapper implements IValueMapper {

		@FunctionalInterface
		public interface IFileStreamFactory {
			@NonNull
			SeekableByteChannel create(@NonNull String suffix, int eventId, int dataPointIndex) throws IOException;
		}

		/**
		 * Size threshold for a first store. At 1024 or more instruction counts, values go to disk
		 * unless alwaysInMemory is set.
		 */
		private static final long MAX_ENTRIES_FOR_IN_MEMORY_STORAGE = 1024;
		private final boolean alwaysInMemory;
		@NonNull
		private final IFileStreamFactory fileStreamFactory;

		public DefaultValueMapper(boolean alwaysInMemory, @NonNull IFileStreamFactory fileStreamFactory) {
			this.alwaysInMemory = alwaysInMemory;
			this.fileStreamFactory = fileStreamFactory;
		}

		@NonNull
		@Override
		public IInstructionsAndSourcefileLineIncidentCounterValues map(int eventId, int dataPointIndex,
			@Nullable IInstructionsAndSourcefileLineIncidentCounterValues old,
			@NonNull InMemoryInstructionsAndSourcefileLineIncidentCounterValues values) throws IOException {
			// An existing slot takes priority and is asked to replace itself, so the size
			// threshold only matters on the first store. For example, with n = 1024,
			// alwaysInMemory false and old null, the values go on disk; with n = 1023 the
			// in-memory values are kept as given.
			final long n = values.instructionCount.length;
			if (old != null) {
				return old.replace(values);
			} else if (n >= MAX_ENTRIES_FOR_IN_MEMORY_STORAGE && !alwaysInMemory) {
				// The lambda captures eventId and dataPointIndex, so the on-disk values only need
				// to pass a suffix to open each channel.
				return new OnDiskInstructionsAndSourcefileLineIncidentCounterValues(
					suffix -> fileStreamFactory.create(suffix, eventId, dataPointIndex), values.instructionCount);
			} else {
				return values;
			}
		}

	}

	/**
	 * Per-file result of the builder. getSourceLineView's binary search relies on each
	 * lineMappings array being sorted by ascending lineNo, with one entry per distinct line.
	 */
	public static final class SourceLineModel {
		/**
		 * functionInstructions maps an original function index (always zero or more) to the
		 * sorted, de-duplicated instruction indexes of every line attributed to that function.
		 */
		private record SourceLineModelEntry(
			IInstructionCounterSourcefileView.@NonNull LineDetails @NonNull [] lineMappings,
			@NonNull TIntObjectMap<int[]> functionInstructions) {
		}

		@NonNull
		private final Map<@NonNull ISourceFile, @NonNull SourceLineModelEntry> sourceLineMappings;

		public SourceLineModel(
			@NonNull Map<@NonNull ISourceFile, @NonNull SourceLineModelEntry> sourceLineMappings) {
			this.sourceLineMappings = sourceLineMappings;
		}
	}

	/**
	 * Receives one callback per instruction; convert is then called once to build the immutable
	 * model.
	 */
	public static final class InstructionToSourceLineIndexBuilder
		implements IRawInstructionsFile.IInstructionSourceLineInfoConsumer {
		private record FileState(int lineNo, int instructionIndex, int functionIndex, boolean isInline)
			implements
			Comparable<@NonNull FileState> {

			/**
			 * Orders by line, then by instruction index; functionIndex and isInline are ignored.
			 * Because List.sort is stable, entries that tie keep the order in which they were
			 * added.
			 */
			@Override
			public int compareTo(@NonNull FileState that) {
				int result = Integer.compare(this.lineNo(), that.lineNo());
				if (result == 0) {
					result = Integer.compare(this.instructionIndex(), that.instructionIndex());
				}
				return result;
			}
		}

		/**
		 * Entries for each source file, in arrival order until convert sorts them in place.
		 */
		private final @NonNull Map<@NonNull ISourceFile, @NonNull List<@NonNull FileState>> perFileModel =
			new HashMap<>();

		@Override
		public void accept(int instructionIndex, int functionIndex, @Nullable ISourceFile originalSourceFile,
			int originalLine, @Nullable ISourceFile inlineSourceFile, int inlineLine) {
			// One instruction can add two entries, one for its original location and one flagged
			// inline for its inlined location. Both carry the same instruction index.
			this.accept(instructionIndex, functionIndex, originalSourceFile, originalLine, false);
			this.accept(instructionIndex, functionIndex, inlineSourceFile, inlineLine, true);
		}

		@NonNull
		public SourceLineModel convert() {
			final HashMap<ISourceFile, SourceLineModel.SourceLineModelEntry> result = new HashMap<>();
			this.perFileModel.forEach((k, v) -> {
				v.sort(Comparator.naturalOrder());
				// count the distinct lines in the sorted entries
				int lastLine = -1;
				int numLines = 0;
				for (final FileState entry : v) {
					if (entry.lineNo() != lastLine) {
						numLines++;
						lastLine = entry.lineNo();
					}
				}
				final IInstructionCounterSourcefileView.LineDetails @NonNull [] lineModel =
					new IInstructionCounterSourcefileView.LineDetails @NonNull [numLines];
				numLines = lastLine = -1;
				int baseIndex = 0;
				// each run of entries with the same line becomes one LineDetails
				for (int ndx = 0; ndx < v.size(); ndx++) {
					final FileState entry = v.get(ndx);
					if (entry.lineNo() != lastLine) {
						if (baseIndex < ndx) {
							final int numIndexes = ndx - baseIndex;
							final int[] newInstructionIndexes = new int[numIndexes];
							final int[] newFunctionIndexes = new int[numIndexes];
							final boolean[] newIsInlines = new boolean[numIndexes];
							int functionIndex = -1;
							boolean functionIndexValid = true;
							for (int n = 0; n < numIndexes; n++) {
								final FileState e = v.get(baseIndex + n);
								assert e.lineNo() == lastLine;
								newInstructionIndexes[n] = e.instructionIndex();
								newFunctionIndexes[n] = e.functionIndex();
								newIsInlines[n] = e.isInline();
								// Only non-inline entries decide the line's function. It stays
								// valid while all of them share one index, so 3, 3 gives 3 but 3,
								// 4 gives -1. A line with only inline entries also gets -1.
								if (functionIndexValid && !e.isInline()) {
									functionIndexValid = functionIndex < 0 || functionIndex == e.functionIndex();
									functionIndex = e.functionIndex();
								}
							}
							lineModel[numLines] =
								new IInstructionCounterSourcefileView.LineDetails(lastLine, newInstructionIndexes, newFunctionIndexes,
									newIsInlines, functionIndexValid ? functionIndex : -1);
						}
						numLines++;
						lastLine = entry.lineNo();
						baseIndex = ndx;
					}
				}
				// the final run of entries
				if (baseIndex < v.size()) {
					final int numIndexes = v.size() - baseIndex;
					final int[] newInstructionIndexes = new int[numIndexes];
					final int[] newFunctionIndexes = new int[numIndexes];
					final boolean[] newIsInlines = new boolean[numIndexes];
					int functionIndex = -1;
					boolean functionIndexValid = true;
					for (int n = 0; n < numIndexes; n++) {
						final FileState e = v.get(baseIndex + n);
						assert e.lineNo() == lastLine;
						newInstructionIndexes[n] = e.instructionIndex();
						newFunctionIndexes[n] = e.functionIndex();
						newIsInlines[n] = e.isInline();
						if (functionIndexValid && !e.isInline()) {
							functionIndexValid = functionIndex < 0 || functionIndex == e.functionIndex();
							functionIndex = e.functionIndex();
						}
					}
					lineModel[numLines] =
						new IInstructionCounterSourcefileView.LineDetails(lastLine, newInstructionIndexes, newFunctionIndexes,
							newIsInlines, functionIndexValid ? functionIndex : -1);
				}
				assert numLines + 1 == lineModel.length;
				// Collects each function's instructions from every line with originalFunctionIndex
				// of zero or more, including that line's inline entries. The last set used is kept
				// so consecutive lines of the same function avoid a map lookup. Lines with -1 add
				// nothing.
				final TIntObjectHashMap<TIntSet> functionRangeMap = new TIntObjectHashMap<>(10, 0.5f);
				int lastFunctionIndex = -1;
				TIntSet lastInstructionSet = null;
				for (final IInstructionCounterSourcefileView.LineDetails line : lineModel) {
					final int functionIndex = line.originalFunctionIndex;
					if (functionIndex >= 0 && lastFunctionIndex != functionIndex) {
						lastInstructionSet = functionRangeMap.get(functionIndex);
						if (lastInstructionSet == null) {
							// Trove arguments are initial capacity, load factor and a no-entry
							// value of -1.
							lastInstructionSet = new TIntHashSet(10, 0.5f, -1);
							functionRangeMap.put(functionIndex, lastInstructionSet);
						}
						lastFunctionIndex = functionIndex;
						lastInstructionSet.addAll(line.instructionIndexes);
					} else if (lastInstructionSet != null && functionIndex >= 0) {
						lastInstructionSet.addAll(line.instructionIndexes);
					}
				}
				// Turns each set into a sorted array and skips empty sets. Each function key comes
				// from a distinct map entry, so the assertion that nothing was replaced holds.
				final TIntObjectHashMap<int[]> functionInstructions = new TIntObjectHashMap<>(10, 0.5f);
				functionRangeMap.forEachEntry((kf, vf) -> {
					if (!vf.isEmpty()) {
						final int[] instructionIndexes = vf.toArray();
						Arrays.sort(instructionIndexes);
						final int[] prev = functionInstructions.put(kf, instructionIndexes);
						assert prev == null;
					}
					return true;
				});
				result.put(k, new SourceLineModel.SourceLineModelEntry(lineModel, functionInstructions));
			});
			return new SourceLineModel(result);
		}

		private void accept(int instructionIndex, int functionIndex, @Nullable ISourceFile sourceFile, int lineNo,
			boolean isInline) {
			// Drops entries with no file, with a binary file, or with a line number of zero or
			// less, so only positive lines of non-binary files are indexed.
			if (sourceFile != null && !sourceFile.isBinary() && lineNo > 0) {
				final List<FileState> list = this.perFileModel.computeIfAbsent(sourceFile, k -> new ArrayList<>());
				list.add(new FileState(lineNo, instructionIndex, functionIndex, isInline));
			}
		}
	}

	@NonNull
	private final IInstructionsFile instructionsFile;

	/**
	 * Line views keyed by file and line number, created with 1_000 as its size. Views read counter
	 * values live, so a cached view never shows stale counts.
	 */
	private final @NonNull LRUCache<@NonNull ObjIntPair<@NonNull ISourceFile>,
		@NonNull IInstructionCounterSourcefileView> lineViewCache = new LRUCache<>(1_000);
	@NonNull
	private final SourceLineModel perFileSourceMapping;
	@NonNull
	private final IValueMapper valueMapper;

	/**
	 * Outer index is eventId. Inner length is numberOfDataPointIndexesByEventId[eventId]. A slot
	 * stays null until its first setValues and reads as zero while null.
	 */
	private final IInstructionsAndSourcefileLineIncidentCounterValues @NonNull [] @NonNull [] valuesByDataPointIndex;

	public InstructionsAndSourcefileLineCounterViews(@NonNull IRawInstructionsFile instructionsFile,
		final int @NonNull [] numberOfDataPointIndexesByEventId,
		@NonNull IValueMapper valueMapper) {
		assert numberOfDataPointIndexesByEventId.length >= 0;
		this.instructionsFile = instructionsFile;
		this.valueMapper = valueMapper;
		final IInstructionsAndSourcefileLineIncidentCounterValues @NonNull [] @NonNull [] valuesByDataPointIndex =
			ArrayUtils.create(IInstructionsAndSourcefileLineIncidentCounterValues[][]::new,
				numberOfDataPointIndexesByEventId.length,
				i -> new IInstructionsAndSourcefileLineIncidentCounterValues[numberOfDataPointIndexesByEventId[i]]);
		this.valuesByDataPointIndex = valuesByDataPointIndex;
		final InstructionToSourceLineIndexBuilder builder = new InstructionToSourceLineIndexBuilder();
		// The whole instruction file is walked here, so construction cost grows with the number of
		// instructions.
		instructionsFile.forEachInstructionGetSourceInfo(builder);
		this.perFileSourceMapping = builder.convert();
	}

	@Override
	public synchronized void close() throws IOException {
		for (final IInstructionsAndSourcefileLineIncidentCounterValues @Nullable [] element : this.valuesByDataPointIndex) {
			final IInstructionsAndSourcefileLineIncidentCounterValues[] subarray = element;
			for (int d = 0; d < subarray.length; d++) {
				final IInstructionsAndSourcefileLineIncidentCounterValues values = subarray[d];
				subarray[d] = null;
				if (values instanceof Closeable) {
					try {
						((Closeable) values).close();
					} catch (final Throwable t) {
						t.printStackTrace();
					}
				}
			}
		}
	}

	@NonNull
	@Override
	public InstructionsAndSourcefileLineIncidentCounterAccumulator createAccumulator(final int eventId,
		final int dataPointIndex) {
		// The accumulator is sized to the instruction count and reports back through setValues.
		return new InstructionsAndSourcefileLineIncidentCounterAccumulator(eventId, dataPointIndex,
			instructionsFile.getCount(), this::setValues);
	}

	@Override
	@NonNull
	public IInstructionCounterInstructionCounterSet getCounters(
		final IInstructionsFile.@NonNull IInstructionsFileEntry entry) {
		// The returned set stores only the index and reads current values on each call.
		final int index = entry.getIndex();
		return new IInstructionCounterInstructionCounterSet() {

			@Override
			public IInstructionsFile.@NonNull IInstructionsFileEntry getInstruction() {
				return entry;
			}

			@Override
			public long getCounterValue(final int eventId, final int dataPointIndex) {
				return getInstructionCounterValue(eventId, dataPointIndex, index);
			}

		};

	}

	@Override
	public IInstructionsFile.@NonNull IInstructionsFileEntry getInstruction(final int index) {
		return instructionsFile.getEntry(index);
	}

	@Override
	public @Nullable IInstructionCounterSourcefileView @Nullable [] getSourceLineView(@NonNull ISourceFile file,
		final int fromLine,
		final int lineCount) {
		// Returns null for a non-positive count or a file with no indexed lines.
		if (lineCount <= 0) {
			return null;
		}
		final SourceLineModel.SourceLineModelEntry lineDataAndFunctionRange =
			this.perFileSourceMapping.sourceLineMappings.get(file);
		if (lineDataAndFunctionRange == null) {
			return null;
		}
		final int lineIndexRaw = ArrayUtils.binarySearch(lineDataAndFunctionRange.lineMappings,
			lineRange -> Integer.compare(fromLine, lineRange.lineNo));
		int lineIndex = lineIndexRaw >= 0 ? lineIndexRaw : -(1 + lineIndexRaw);
		// Slots for lines with no instructions stay null, and once the mapped lines run out the
		// loop stops, leaving the rest null.
		final IInstructionCounterSourcefileView[] result = new IInstructionCounterSourcefileView[lineCount];
		for (int entryNo = 0; entryNo < lineCount; entryNo++) {
			final int thisLine = entryNo + fromLine;
			// lineIndex only moves forward, so the walk costs about lineCount plus the number of
			// mapped lines.
			for (; lineIndex < lineDataAndFunctionRange.lineMappings.length
				&& lineDataAndFunctionRange.lineMappings[lineIndex].lineNo < thisLine; lineIndex++) {
			}
			if (lineIndex >= lineDataAndFunctionRange.lineMappings.length) {
				break;
			}
			final IInstructionCounterSourcefileView.LineDetails lineVal = lineDataAndFunctionRange.lineMappings[lineIndex];
			assert lineVal.lineNo >= thisLine;
			if (lineVal.lineNo == thisLine) {
				// A line with originalFunctionIndex -1 has no key in the map, so
				// functionInstructions is null and the cumulative view falls back to the line
				// counters.
				final int[] functionInstructions =
					lineDataAndFunctionRange.functionInstructions.get(lineVal.originalFunctionIndex);
				result[entryNo] = lineViewCache.computeIfAbsent(new ObjIntPair<>(file, thisLine),
					k -> makeInstructionCounterSourcefileView(file, lineVal, functionInstructions));
			}
		}
		return result;
	}

	@Override
	public int numberOfInstructions() {
		return instructionsFile.getCount();
	}

	protected final long getInstructionCounterValue(final int eventId, final int dataPointIndex,
		final int instructionIndex) {
		// eventId and dataPointIndex are not range-checked and must fall within the sizes given to
		// the constructor.
		final IInstructionsAndSourcefileLineIncidentCounterValues values = valuesByDataPointIndex[eventId][dataPointIndex];
		if (values == null) {
			return 0;
		}

		return values.getInstructionCount(instructionIndex);
	}

	protected synchronized void setValues(final int eventId, final int dataPointIndex,
		@NonNull final InMemoryInstructionsAndSourcefileLineIncidentCounterValues values) throws IOException {
		// Runs under the object lock, so the old slot value and the write of the mapper's result
		// happen together for concurrent accumulators.
		valuesByDataPointIndex[eventId][dataPointIndex] =
			valueMapper.map(eventId, dataPointIndex, valuesByDataPointIndex[eventId][dataPointIndex], values);
	}

	private @NonNull IInstructionCounterSourcefileView makeInstructionCounterSourcefileView(
		@NonNull ISourceFile file,
		IInstructionCounterSourcefileView.@NonNull LineDetails lineVal,
		final int @Nullable [] functionInstructions) {
		// Sums every instruction on the line, including inline entries, on each call.
		final IInstructionCounterSourceLineCounterSet counters = new IInstructionCounterSourceLineCounterSet() {

			@Override
			public long getCounterValue(final int eventId, final int dataPointIndex) {
				long result = 0;
				for (final int instNdx : lineVal.instructionIndexes) {
					result += getInstructionCounterValue(eventId, dataPointIndex, instNdx);
				}
				return result;
			}
		};

		// Sums all instructions of the line's function. It falls back to the line counters when
		// the function is unknown or has no instructions.
		final IInstructionCounterSourceLineCounterSet functionCounters =
			functionInstructions == null || functionInstructions.length == 0 ? counters
				: new IInstructionCounterSourceLineCounterSet() {

					@Override
					public long getCounterValue(final int eventId, final int dataPointIndex) {
						long result = 0;
						for (final int instNdx : functionInstructions) {
							result += getInstructionCounterValue(eventId, dataPointIndex, instNdx);
						}
						return result;
					}
				};

		return new IInstructionCounterSourcefileView() {

			// Built on the first getPerFunctionCounters call and reused afterwards.
			private @Nullable Pair<@NonNull IFunction,
				@NonNull IInstructionCounterSourceLineCounterSet> @Nullable [] perFunctionCounters = null;

			@Override
			public @NonNull IInstructionCounterSourceLineCounterSet getCounters() {
				return counters;
			}

			@Override
			public @NonNull IInstructionCounterSourceLineCounterSet getCumulativeFunctionView() {
				return functionCounters;
			}

			@Override
			public IInstructionCounterSourcefileView.@NonNull LineDetails getLineDetails() {
				return lineVal;
			}

			@Override
			public @Nullable
				Pair<@NonNull IFunction,
					@NonNull IInstructionCounterSourceLineCounterSet> @Nullable [] getPerFunctionCounters() {
				@Nullable
				Pair<@NonNull IFunction,
					@NonNull IInstructionCounterSourceLineCounterSet> @Nullable [] perFunctionCounters =
					this.perFunctionCounters;
				if (perFunctionCounters == null) {
					perFunctionCounters = this.makePerFunctionCounters();
					this.perFunctionCounters = perFunctionCounters;
				}
				return perFunctionCounters;
			}

			@Override
			public @NonNull ISourceFile getSourceFile() {
				return file;
			}

			private @NonNull
				Pair<@NonNull IFunction,
					@NonNull IInstructionCounterSourceLineCounterSet> @NonNull [] makePerFunctionCounters() {
				// One pair per distinct function index on the line. Each index must name a
				// function entry in the instructions file, or the cast fails.
				final @NonNull
				Pair<@NonNull IFunction,
					@NonNull IInstructionCounterSourceLineCounterSet> @NonNull [] perFunctionCounters =
					new Pair[lineVal.distinctFunctionIndexes.length];
				for (int fNdx = 0; fNdx < lineVal.distinctFunctionIndexes.length; fNdx++) {
					final int functionIndex = lineVal.distinctFunctionIndexes[fNdx];
					final IInstructionsFile.IInstructionsFileFunctionEntry functionEntry =
						(IInstructionsFile.IInstructionsFileFunctionEntry) NullChecking
							.neverNull(instructionsFile.getEntry(functionIndex));
					final IFunction function = functionEntry.getFunction();
					final IInstructionCounterSourceLineCounterSet view = new IInstructionCounterSourceLineCounterSet() {

						@Override
						public long getCounterValue(final int eventId, final int dataPointIndex) {
							long result = 0;
							for (int idx = 0; idx < lineVal.instructionIndexes.length; idx++) {
								if (lineVal.functionIndexes[idx] == functionIndex) {
									result += getInstructionCounterValue(eventId, dataPointIndex,
										lineVal.instructionIndexes[idx]);
								}
							}
							return result;

						}
					};
					perFunctionCounters[fNdx] = new Pair<>(function, view);
				}
				return perFunctionCounters;
			}
		};
	}

}
