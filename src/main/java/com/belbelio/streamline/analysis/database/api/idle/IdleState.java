/*
 * Two states stored by ordinal, so ONLINE is 0 and IDLE is 1; reordering them changes files
 * already written.
 */
package com.belbelio.streamline.analysis.database.api.idle;

/**
 * The state a processing element enters.
 */
public enum IdleState {
    ONLINE, IDLE
}
