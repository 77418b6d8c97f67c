package com.belbelio.streamline.report.model;

/**
 * The kind of a call path link: a virtual machine, a process or thread, or a function.
 */
public enum CallPathNodeType {
    /** A virtual machine link */
    VMUID,
    /** A process or thread link */
    UID,
    /** A function link */
    FUNCTION
}
