/*
 * Queries the search index for read confirmation presence and counts, per space and overall.
 */
package com.brineren.confluence.readack.service;

public interface ReadAckSearchService {
    boolean spaceHasReadAck(String spaceKey);

    int getNumberOfPagesWithReadAck();

    int getNumberOfWorkflowsWithReadAck();

    int getNumberOfPagesWithStandaloneReadAck();

    int getSpacesWithStandaloneReadAck();

}
