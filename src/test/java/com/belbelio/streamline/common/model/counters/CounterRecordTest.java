/*
 * Round-trip tests for CounterRecord's XML form. write serialises a record into a counter element
 * with XMLGenerator, and read parses it back with XMLParser, so a record can be compared with its
 * reread copy. Other tests check the defaults applied when attributes are missing, the refusal of
 * a constant without a mode, the unsigned range of colour and event, and the copy constructor.
 */
package com.belbelio.streamline.common.model.counters;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.utility.Ternary;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.common.xml.counters.BadXmlException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CounterRecordTest {
    /**
     * The counter element is opened and the record writes its own content into it; the generator
     * is closed before the bytes are read.
     */
    private static String write(CounterRecord record) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XMLGenerator xml = new XMLGenerator(out)) {
            xml.startDocument();
            xml.startTag("counter");
            record.write(xml);
            xml.endDocument();
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static CounterRecord read(String xml) throws IOException, BadXmlException {
        try (XMLParser in = new XMLParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))) {
            // nextTag moves onto the counter element, which the CounterRecord constructor then
            // reads.
            in.nextTag();
            return new CounterRecord(in);
        }
    }

    @Test
    void writtenRecordReadsBackEqual() throws Exception {
        // The description mixes newline, tab, carriage return, angle brackets, quotes and an
        // ampersand, so writing and reading must both keep them exactly.
        CounterRecord record = new CounterRecord("ARMv8_Cortex_A53_cnt0", "Cortex-A53", "L1D refill", "Refills\n\tof <L1D> \"&\"\r", null,
                0x03L, 26);
        record.setDeviceType(DeviceType.CPU);
        record.setMode(CounterMode.PER_CORE);
        record.setCounterClass(CounterClass.ABSOLUTE);
        record.setDisplay(CounterDisplay.AVERAGE);
        record.setRenderingType(GraphRenderingType.BAR);
        record.setSeriesComposition(SeriesComposition.STACKED);
        record.setColor(0xFF00FF00);
        record.setCluster(1);
        record.setCores(4);
        record.setEventCount(7);
        record.setMultiplier(0.5);
        record.setUnits("refills");
        record.setProc(Ternary.TRUE);
        record.setSelected(false);
        record.setIsAvailableLive(false);
        record.addAdditionalAlias("l1d");
        // Core 1 is listed before core 0, so the check covers channel order and not just
        // membership.
        record.setChannelDescriptions(new ProcessingElementReference[] {
                ProcessingElementReference.create(DeviceType.CPU, 0, 1),
                ProcessingElementReference.create(DeviceType.CPU, 0, 0) });

        CounterRecord back = read(write(record));
        assertEquals(record, back);
        // Aliases and channel descriptions are compared on their own, besides the record equality.
        assertEquals(record.getAdditionalAliases(), back.getAdditionalAliases());
        assertArrayEquals(record.getChannelDescriptions(), back.getChannelDescriptions());
        // The title format joins the title with the suffix variable for cluster 1.
        assertEquals("Cortex-A53 (&cluster_suffix_1;)", back.getTitleFormat());
    }

    @Test
    void readingAppliesDefaultsAndRefusesAConstantWithoutModeOrDevice() throws Exception {
        // This XML has no display or mode, and it reads back with display AVERAGE, mode
        // SYSTEM_WIDE and device SYSTEM_WIDE.
        CounterRecord plain = read("<counter type='Linux_meminfo_memused' title='Memory' name='Used' class='absolute'/>");
        assertEquals(CounterDisplay.AVERAGE, plain.getDisplay());
        assertEquals(CounterMode.SYSTEM_WIDE, plain.getMode());
        assertEquals(DeviceType.SYSTEM_WIDE, plain.getDeviceTypeOrDefault());
        // per_cpu='yes' without a class reads back as ACCUMULATE with a CPU device.
        CounterRecord perCpu = read("<counter type='c' title='T' name='N' per_cpu='yes' cores='2'/>");
        assertEquals(CounterDisplay.ACCUMULATE, perCpu.getDisplay());
        assertEquals(DeviceType.CPU, perCpu.getDeviceTypeOrDefault());
        // A constant counter with a device but no mode is refused; with both a mode and a device
        // it reads and is hidden by default.
        assertThrows(BadXmlException.class, () -> read("<counter type='c' title='T' name='N' class='constant' device='cpu'/>"));
        CounterRecord constant = read("<counter type='c' title='T' name='N' class='constant' mode='system-wide' device='system'/>");
        assertEquals(true, constant.hideByDefault());
    }

    @Test
    void numbersTakeTheUnsignedRangeInDecimalAndHex() throws Exception {
        // Both values are all-ones bit patterns at their widths, 2^32-1 and 2^64-1, so they read
        // into a signed int and a signed long as -1. 0x8000000000000003 has its top bit set, so it
        // only survives if all 64 bits are kept unsigned.
        CounterRecord record = read("<counter type='c' title='T' name='N' color='4294967295' event='18446744073709551615'/>");
        assertEquals(-1, record.getColor());
        assertEquals(-1L, record.getEvent());
        // the event is written in hex
        assertEquals(0x8000000000000003L, read(write(new CounterRecord("c", "T", "N", "", null, 0x8000000000000003L, 1)))
                .getEvent());
    }

    @Test
    void aCopyEqualsItsOriginal() throws Exception {
        // The key is given in hex, and order and is_available_live take non-default values that
        // the copy must carry over.
        CounterRecord record = read("<counter key='0x5' type='c' title='T' name='N' order='3' is_available_live='false'/>");
        // The copy constructor's result must equal its source and keep order 3.
        CounterRecord copy = new CounterRecord(record);
        assertEquals(record, copy);
        assertEquals(3, copy.getOrder());
    }
}
