// Stand-in for the host type com.atlassian.core.util.PairType: a key and a value.
package com.atlassian.core.util;

import java.io.Serializable;

public class PairType implements Serializable {
    private Serializable key;
    private Serializable value;

    public PairType() {
    }

    public PairType(Serializable key, Serializable value) {
        this.key = key;
        this.value = value;
    }

    public Serializable getKey() { return key; }

    public void setKey(Serializable key) { this.key = key; }

    public Serializable getValue() { return value; }

    public void setValue(Serializable value) { this.value = value; }

    @Override
    public String toString() { return key + "/" + value; }
}
