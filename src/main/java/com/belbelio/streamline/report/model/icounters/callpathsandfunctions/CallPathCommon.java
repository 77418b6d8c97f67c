/*
 * Gives call paths value equality: any two ICallPath objects are equal when both ID and type
 * match. The hash is the ID alone, so equal objects always hash alike.
 */
package com.belbelio.streamline.report.model.icounters.callpathsandfunctions;

import com.belbelio.streamline.report.model.ICallPath;

/**
 * Common implementation of the {@link ICallPath} interface.
 *
 */
public abstract class CallPathCommon implements ICallPath {
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof ICallPath) {
            final ICallPath that = (ICallPath) obj;
            if (this.getID() == that.getID() && this.getType() == that.getType()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getID();
    }
}
