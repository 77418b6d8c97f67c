/*
 * Checks number formatting: durations in long and compact forms, a clock-style duration parsed
 * back to seconds, a value shown with an SI prefix, and addresses padded to a fixed hex width.
 */
package com.belbelio.streamline.common.utility.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NumberUtilsTest {
    /** Job: NumberUtils formats values with units and prefixes. */
    @Test
    void formatsTimesAddressesAndSiPrefixes() throws Exception {
        // 3725 seconds splits into 3600 + 120 + 5, so one hour, two minutes and five seconds.
        assertEquals("1 hour 2 minutes 5 seconds", NumberUtils.formatTime(3725, 0, true, true, false));
        // With counts of one the unit names are singular.
        assertEquals("1 minute 1 second", NumberUtils.formatTime(61, 0, true, true, false));
        assertEquals("1h2m5s", NumberUtils.formatTime(3725, 0, true, false, false));
        // Parsing is the reverse of the first case: 1 hour, 02 minutes and 05 seconds add up to
        // 3725.
        assertEquals(3725.0, NumberUtils.parseTime("1:02:05"));
        // 0.0123456 is 12.3456 milli; with a step of 0.001 only 12 is kept, with the m prefix.
        assertEquals("12m", NumberUtils.formatInSiUnits(0.0123456, 0.001, false));
        assertEquals("0x00001234", NumberUtils.formatAddress(0x1234L));
        // 0x123456789 needs more than 32 bits, so it is padded to 16 hex digits instead of the 8
        // used just above.
        assertEquals("0x0000000123456789", NumberUtils.formatAddress(0x123456789L));
    }
}
