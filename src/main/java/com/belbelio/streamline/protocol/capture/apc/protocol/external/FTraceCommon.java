/*
 * Turns a CPU frequency change into a value of that CPU's frequency counter. Two constructors pick
 * where the value goes. The first sends it to a pass-two event stream, with the processing element
 * resolved from the reference set for the VM. The second sends it to an external protocol stream
 * on the raw monotonic clock, with the element mapped by the pass-two state. onCpuFrequency
 * converts kHz to Hz the same way for both.
 */
package com.belbelio.streamline.protocol.capture.apc.protocol.external;

import com.belbelio.streamline.analysis.model.ICounterSeriesKey;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.streamline.protocol.capture.apc.pass_two.IGatorPassTwoEventStream;
import com.belbelio.streamline.protocol.capture.apc.time.ClockSource;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * What the perf tracepoint decoder and the ftrace text decoder share: a CPU's frequency change
 * becomes a value of its frequency counter on that CPU.
 */
public final class FTraceCommon {
    private interface ICpuCounterOutput {
        void counter(@NonNull ICounterSeriesKey key, long time, int cpu, long value) throws IOException;
    }

    private final @NonNull ICpuCounterOutput output;

    /**
     * For times already mapped onto the capture's time line.
     */
    public FTraceCommon(long vmUID, @NonNull ProcessingElementReferenceSet peReferenceSet,
            @NonNull IGatorPassTwoEventStream output) {
        // The device type of the counter key picks the element type. The task is null, so the
        // value is per CPU and not per task.
        this.output = (key, time, cpu, value) -> output.counter(key, time,
                peReferenceSet.get(key.getDeviceTypeOrDefault(), vmUID, cpu), null, value);
    }

    /**
     * For raw ftrace times, on the raw monotonic clock.
     */
    public FTraceCommon(@NonNull IExternalProtocolPassTwoState state, @NonNull IExternalProtocolEventStream output) {
        // The time is passed as raw, with its clock source, and mapped later.
        this.output = (key, time, cpu, value) -> output.counter(key, ClockSource.MONOTONIC_RAW, time,
                state.mapPeReference(key.getDeviceTypeOrDefault(), cpu), null, value);
    }

    /**
     * @param state the new frequency in kHz, as the cpu_frequency tracepoint gives it; the
     *            counter gets it in Hz
     */
    public void onCpuFrequency(@NonNull ICounterSeriesKey key, long time, int cpu, int state) throws IOException {
        // The int is treated as unsigned before multiplying. So 1800000 kHz gives 1800000000 Hz,
        // and a value with the top bit set stays positive instead of going negative.
        output.counter(key, time, cpu, Integer.toUnsignedLong(state) * 1000);
    }
}
