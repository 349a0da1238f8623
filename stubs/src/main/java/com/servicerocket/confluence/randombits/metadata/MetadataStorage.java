// Stand-in for the vendor type com.servicerocket.confluence.randombits.metadata.MetadataStorage: the metadata values
// of one page (a map of names to values).
package com.servicerocket.confluence.randombits.metadata;

import java.util.Map;

public interface MetadataStorage {
    String getString(String name, String defaultValue);

    void setString(String name, String value);

    Map<String, Object> getBaseMap();
}
