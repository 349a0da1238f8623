/*
 * Payload-free event holding only its source, with no page or user attached.
 */
package com.brineren.confluence.readack.events.stats;

import com.atlassian.confluence.event.events.ConfluenceEvent;

public class ReadAckSupressReadConfirmation extends ConfluenceEvent {

    public ReadAckSupressReadConfirmation(Object src) {
        super(src);
    }
}
