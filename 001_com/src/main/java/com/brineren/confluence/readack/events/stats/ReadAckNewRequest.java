/*
 * Payload-free event that carries nothing beyond its source object.
 */
package com.brineren.confluence.readack.events.stats;

import com.atlassian.confluence.event.events.ConfluenceEvent;

public class ReadAckNewRequest extends ConfluenceEvent {

    public ReadAckNewRequest(Object src) {
        super(src);
    }
}
