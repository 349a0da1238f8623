/*
 * Two-valued access mode; isReadOnly is true only for READ_ONLY.
 */
package com.brineren.confluence.compatibility.readonlymode;

public enum AccessModeWrapper {

    READ_ONLY,
    READ_WRITE;

    public boolean isReadOnly() {
        return this.equals(READ_ONLY);
    }
}
