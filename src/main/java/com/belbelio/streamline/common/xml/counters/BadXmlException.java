/*
 * A checked exception that carries only a message, for XML elements whose content is not
 * acceptable.
 */
package com.belbelio.streamline.common.xml.counters;

/** Thrown when an XML element lacks what it needs or holds what it must not. */
public class BadXmlException extends Exception {
    private static final long serialVersionUID = 1L;

    public BadXmlException(String message) {
        super(message);
    }
}
