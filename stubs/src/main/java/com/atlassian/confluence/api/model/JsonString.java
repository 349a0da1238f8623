// Stand-in for the host type com.atlassian.confluence.api.model.JsonString: a JSON text value.
package com.atlassian.confluence.api.model;

public class JsonString {
    private final String value;

    public JsonString(String value) { this.value = value; }
    public String getValue() { return value; }
    @Override public String toString() { return value; }
}
