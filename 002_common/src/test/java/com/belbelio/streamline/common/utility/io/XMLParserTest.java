package com.belbelio.streamline.common.utility.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class XMLParserTest {
    private static XMLParser parse(String xml) throws IOException {
        return new XMLParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void numbersReadDecimalAndUnsignedHex() throws IOException {
        try (XMLParser in = parse("<c key='0x1a' color='0xFF00FF00' big='4294967295' neg='-5' "
                + "event='0xFFFFFFFFFFFFFFFF' ulong='18446744073709551615' on='yes' bad='x'/>")) {
            assertEquals("c", in.nextTag());
            assertEquals(26, in.getIntegerAttribute("key"));
            assertEquals(0xFF00FF00, in.getIntegerAttribute("color", 0));
            assertEquals(-1, in.getIntegerAttribute("big"));
            assertEquals(-5, in.getIntegerAttribute("neg"));
            assertEquals(-1L, in.getLongAttribute("event"));
            assertEquals(-1L, in.getLongAttribute("ulong"));
            assertEquals(0, in.getIntegerAttribute("absent"));
            assertEquals(7, in.getIntegerAttribute("absent", 7));
            assertTrue(in.isAttributeSet("on"));
            assertFalse(in.isAttributeSet("absent"));
            assertThrows(NumberFormatException.class, () -> in.getIntegerAttribute("bad"));
        }
    }

    @Test
    void nextTagWithMarkerStaysInsideTheElement() throws IOException {
        try (XMLParser in = parse("<root><a x='1'><b/><c><d/></c></a><e/></root>")) {
            assertEquals("root", in.nextTag());
            final String root = in.getMarker();
            assertEquals("a", in.nextTag(root));
            final String a = in.getMarker();
            assertEquals("b", in.nextTag(a));
            assertEquals("c", in.nextTag(a));
            in.skip();
            assertNull(in.nextTag(a));
            assertNull(in.nextTag(a));
            in.skip();
            assertEquals("e", in.nextTag(root));
            assertNull(in.nextTag(root));
            assertNull(in.nextTag());
        }
    }
}
