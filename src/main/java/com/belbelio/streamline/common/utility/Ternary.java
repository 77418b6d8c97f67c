/*
 * An enum for answers that may be unknown, using MAYBE besides TRUE and FALSE.
 */
package com.belbelio.streamline.common.utility;

/**
 * A three-valued truth: true, false, or not known.
 */
public enum Ternary {
    TRUE, FALSE, MAYBE
}
