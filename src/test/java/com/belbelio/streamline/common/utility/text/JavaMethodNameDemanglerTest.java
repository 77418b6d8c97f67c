/*
 * Checks that a JVM method descriptor, a class type followed by a method name and its parameter
 * codes, is recognised and turned into readable text, and that a bare name is refused by both the
 * matcher and the parser.
 */
package com.belbelio.streamline.common.utility.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JavaMethodNameDemanglerTest {
    /** Job: JavaMethodNameDemangler turns JVM method descriptors into readable names. */
    @Test
    void demanglesMethodDescriptors() {
        final String sig = "Lcom/foo/Bar;baz([ILjava/lang/String;J)V";
        assertTrue(JavaMethodNameDemangler.matchesMangledJavaSignature(sig));
        assertEquals("class com/foo/Bar baz(int[], java/lang/String, long)", JavaMethodNameDemangler.parseMethodSignature(sig));
        assertFalse(JavaMethodNameDemangler.matchesMangledJavaSignature("baz"));
        // A string that fails the matcher is refused with an exception rather than returned
        // unchanged.
        assertThrows(IllegalArgumentException.class, () -> JavaMethodNameDemangler.parseMethodSignature("baz"));
    }
}
