/*
 * Runs pass one over a small capture written with the V22 encoder and checks what it learns for
 * the single VM: perf event attributes, kernel symbols, aux data, the SPE clock mapping, capture
 * duration, core names and clusters. It also checks the frame index pass one builds, which holds
 * only the frames that carry a time, and the external message addresses it collects, which are
 * loaded back through APCFrameLoader. The writer sits in its own try block so that it is closed
 * before APCPassOne reads the directory.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_one;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbelio.streamline.analysis.model.KernelSymbol;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.perf.records.EventAttribute;
import com.belbelio.streamline.protocol.capture.apc.index.APCFrameAddressWithVmUIDAndTimestamp;
import com.belbelio.streamline.protocol.capture.apc.io.APCCaptureFrameWriter;
import com.belbelio.streamline.protocol.capture.apc.io.APCFrameAddress;
import com.belbelio.streamline.protocol.capture.apc.io.APCFrameLoader;
import com.belbelio.streamline.protocol.capture.apc.protocol.external.ExternalProtocolChannel;
import com.belbelio.streamline.protocol.capture.apc.protocol.v22.APCProtocolV22PassAdapter;
import com.belbelio.streamline.protocol.gator.messages.IMessage;
import com.belbelio.streamline.protocol.gator.v22.ExternalFrame;
import com.belbelio.streamline.protocol.gator.v22.ProcFrame;
import com.belbelio.streamline.protocol.gator.v22.SummaryFrame;
import com.belbelio.streamline.protocol.gator.v22.perf.PerfAuxFrame;
import com.belbelio.streamline.protocol.gator.v22.perf.PerfDataFrame;
import com.belbelio.streamline.protocol.gator.v22.perf.PerfSyncThreadFrame;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class APCPassOneTest {
    // A sample carrying only its time (PERF_SAMPLE_TIME)
    private static final EventAttribute ATTRIBUTE = new EventAttribute(0, 0, 1000, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

    @TempDir
    File dir;

    @Test
    void passOneIndexesFramesAndLearnsTheVm() throws Exception {
        final File capture = new File(dir, "capture");
        capture.mkdir();
        final APCFrameAddress proc, perf, external;
        try (APCCaptureFrameWriter writer = new APCCaptureFrameWriter(capture)) {
            write(writer, new SummaryFrame(List.of(new SummaryFrame.SummaryMessage(1, 2, 1_000_000, Map.of()),
                    new SummaryFrame.CoreNameMessage(1, 0xd0c, "Cortex-A76"))));
            // Registered under key 5, the attribute is later found under that key with its sample
            // type of 4.
            proc = write(writer, new ProcFrame(0, List.of(new ProcFrame.PerfEventAttributeMessage(5, ATTRIBUTE),
                    new ProcFrame.CommMessage(10, 11, "/bin/app", "app"),
                    new ProcFrame.MapsMessage(10, 11, "00400000-00401000 r-xp 00000000 08:02 7 /bin/app\n"),
                    new ProcFrame.KAllSymsMessage("ffff000008080000 T _text\nffff000000a00000 t fn\t[mod]\n"))));
            // A 16-byte perf record of type 9, made of the 8-byte header and then only the time
            // 1,500,000, which is all a sample type of 4 carries.
            final ByteBuffer sample = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(9)
                    .putShort((short) 0).putShort((short) 16).putLong(1_500_000);
            // This sample lies 500,000 past the 1,000,000 start, which gives both its index time
            // and the capture duration.
            perf = write(writer, new PerfDataFrame(List.of(new PerfDataFrame.PerfDataFrameRecord(1, sample.array()))));
            // Aux bytes 1 to 4 land at aux offsets 64 to 67 for CPU 2.
            write(writer, new PerfAuxFrame(2, 64, new byte[] { 1, 2, 3, 4 }));
            // Pairs counter value 100 with raw time 2,000,000 for CPU 1, the point that the SPE
            // clock is mapped from.
            write(writer, new PerfSyncThreadFrame(1, 7, 8, 1_000_000, new long[] { 2_000_000 }, new long[] { 100 }));
            // One external record of two bytes, whose channel is looked up below as (0, 3).
            external = write(writer, new ExternalFrame(List.of(new ExternalFrame.ExternalDataRecord(3, 0, new byte[] { 9, 8 }))));
        }

        try (APCPassOne passOne = new APCPassOne(capture, new File(dir, "aux"))) {
            passOne.run();
            final APCPassOne.APCPassOnePerVmState vm = passOne.getVmStates().get(0);
            // All frames came from one VM, so pass one knows exactly one.
            assertEquals(1, passOne.getVmStates().size());
            assertEquals(4, vm.getPerfProtocolStateTracker().getAllPerfEventAttributesByKey().get(5).getSampleType());
            final List<KernelSymbol> symbols = vm.getKallsymsTracker().getAllSymbols();
            assertEquals("ffff000008080000 T _text [], ffff000000a00000 t fn [mod]",
                    symbols.get(0) + ", " + symbols.get(1));
            assertArrayEquals(new byte[] { 2, 3 },
                    vm.getPerfProtocolStateTracker().getPerfAuxBufferReader(2).read(65, 2).readAllBytes());
            // 50 ticks of 1 MHz after the sync point, on the time line that starts at 1 ms raw
            assertEquals(1_050_000, vm.getTimestampMapper().mapSpeClock(1, 150));
            assertEquals(500_000, passOne.getDuration());
            assertEquals("Cortex-A76", passOne.getProcessingElementProperties()
                    .get(passOne.getProcessingElementReferenceSet().get(DeviceType.CPU, 0, 1)).name);
            // No cluster information was written, so none is reported.
            assertTrue(!passOne.getClustersInfo().hasClusters());

            // The proc frame before the start, the perf frame at its sample; the others carry no time.
            final List<APCFrameAddressWithVmUIDAndTimestamp> index = passOne.getFrameIndex().createIndex();
            assertEquals(List.of(proc + "=0", perf + "=500000"),
                    index.stream().map(e -> e.address + "=" + e.timestamp).toList());
            // The external message is a sub-address inside the external frame that points at just
            // its two data bytes.
            final APCFrameAddress message = passOne.getFrameIndex().createExternalMessages()
                    .get(new ExternalProtocolChannel(0, 3)).get(0);
            try (APCFrameLoader loader = new APCFrameLoader()) {
                assertEquals(external.file, message.file);
                assertArrayEquals(new byte[] { 9, 8 }, loader.load(message));
            }
        }
    }

    private static APCFrameAddress write(APCCaptureFrameWriter writer, IMessage<?> frame) throws Exception {
        // Encodes the frame with ATTRIBUTE answering every key lookup, writes it, and returns only
        // its address.
        return writer.writeFrame(APCProtocolV22PassAdapter.encode(frame, key -> ATTRIBUTE)).address;
    }
}
