/*
 * Both methods look the format's name up in staticCounterSerieses. isMaliSoftwareCounterTracepoint
 * adds the GPU-or-prefix test, while processTracepointData needs only a key, so it emits a value
 * for any tracepoint that has a configured counter. Values go to output.counter with no task.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two;

import com.belbelio.streamline.analysis.model.ICounterSeriesKey;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.streamline.ftrace.TracepointFormat;
import com.belbelio.streamline.protocol.misc.StaticCounterSerieses;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The Mali software counters: tracepoints of the Mali driver ("mali_" names) or of any GPU
 * counter that the capture configured. Each occurrence gives a value of the counter that reads
 * the tracepoint: its argument field, else 1 (one occurrence), on GPU 0 for a GPU counter and
 * system-wide otherwise.
 */
public class MaliUserspaceSoftwareCounters implements IMaliUserspaceSoftwareCounters {

    /**
     * Matched against the start of the tracepoint name with startsWith, which is case-sensitive.
     */
    private static final @NonNull String MALI_PREFIX = "mali_";

    private final long vmUID;
    private final @NonNull StaticCounterSerieses staticCounterSerieses;
    private final @NonNull ProcessingElementReferenceSet peReferenceSet;
    /**
     * Receives each counter value this class produces.
     */
    private final @NonNull IGatorPassTwoEventStream output;

    public MaliUserspaceSoftwareCounters(long vmUID, @NonNull StaticCounterSerieses staticCounterSerieses,
            @NonNull ProcessingElementReferenceSet peReferenceSet, @NonNull IGatorPassTwoEventStream output) {
        this.vmUID = vmUID;
        this.staticCounterSerieses = staticCounterSerieses;
        this.peReferenceSet = peReferenceSet;
        this.output = output;
    }

    /**
     * Both conditions need a key, so a mali_ name with no configured counter is rejected.
     */
    @Override
    public boolean isMaliSoftwareCounterTracepoint(@NonNull TracepointFormat tracepointFormat) {
        final @Nullable ICounterSeriesKey key =
                staticCounterSerieses.getTracepointCounterSeriesKeyByName(tracepointFormat.getName());
        return (key != null)
                && (key.getDeviceTypeOrDefault().isGPU() || tracepointFormat.getName().startsWith(MALI_PREFIX));
    }

    @Override
    public boolean processTracepointData(long mappedTimestamp, @NonNull TracepointFormat tracepointFormat,
            byte @NonNull [] raw) throws IOException {
        final @Nullable ICounterSeriesKey key =
                staticCounterSerieses.getTracepointCounterSeriesKeyByName(tracepointFormat.getName());
        if (key == null) {
            return false;
        }
        // A key with no argument field counts occurrences, so each event gives the value 1;
        // otherwise the named integer field is read from raw through the format.
        final @Nullable String arg = key.getTracepointArg();
        final long value = (arg != null) ? tracepointFormat.getInt(arg, raw) : 1;
        // Any device type that is not a GPU is reported system-wide, and both kinds go to element
        // index 0 of this VM.
        final DeviceType deviceType = key.getDeviceTypeOrDefault().isGPU() ? DeviceType.GPU : DeviceType.SYSTEM_WIDE;
        // The null task makes the value belong to no task.
        output.counter(key, mappedTimestamp, peReferenceSet.get(deviceType, vmUID, 0), null, value);
        return true;
    }
}
