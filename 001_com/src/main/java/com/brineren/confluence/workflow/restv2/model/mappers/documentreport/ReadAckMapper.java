/*
 * Stores read-acknowledgement data on a report when the property key equals KEY, ignoring case.
 * The JSON is parsed by ReadAckContentPropertyModelMapper.map, and any other key returns the
 * report unchanged.
 */
package com.brineren.confluence.workflow.restv2.model.mappers.documentreport;

import com.brineren.confluence.readack.mapper.ReadAckContentPropertyModelMapper;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.restv2.model.documentreport.WorkflowsReportData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadAckMapper implements DocumentReportJsonPropertyMapper {

    private static final Logger log = LoggerFactory.getLogger( ReadAckMapper.class );
    private static final String KEY = "readAck";

    @Override
    public WorkflowsReportData map( String key, String json, WorkflowsReportData result ) {

        if ( result == null ) {
            result = new WorkflowsReportData();
        }

        if ( KEY.equalsIgnoreCase( key ) ) {
            try {
                result.setReadAck( ReadAckContentPropertyModelMapper.map( json ) );
            } catch ( WorkflowException e ) {
                log.warn( "Cannot map {}  to object : {}  ", KEY, json, e );
            }
        }

        return result;
    }
}
