// Stand-in for the vendor type com.communardo.confluence.metadata.DataObject (Communardo Metadata app):
// a stored metadata value.
package com.communardo.confluence.metadata;

public interface DataObject {
}
