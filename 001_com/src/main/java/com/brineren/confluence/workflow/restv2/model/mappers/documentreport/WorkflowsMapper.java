/*
 * Reads the workflow JSON property into a temporary WorkflowsReportData and copies its workflow
 * fields onto the report passed in, using copyComalaWorkflowsKeyProperties. It acts only when the
 * key equals KEY, ignoring case, and any other key returns the report unchanged.
 */
package com.brineren.confluence.workflow.restv2.model.mappers.documentreport;

import com.brineren.confluence.workflow.restv2.model.documentreport.WorkflowsReportData;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowsMapper implements DocumentReportJsonPropertyMapper {

    private static final Logger log = LoggerFactory.getLogger( WorkflowsMapper.class );
    private static final String KEY = "comalaworkflows";
    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        // Dates in this JSON are parsed with the pattern yyyy-MM-dd HH:mm:ss, and unknown fields
        // are ignored.
        DateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
        mapper.setDateFormat( df );
        mapper.configure( DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false );
    }

    @Override
    public WorkflowsReportData map( String key, String json, WorkflowsReportData result ) {
        if ( result == null ) {
            result = new WorkflowsReportData();
        }

        // Here the call is made on key, so key must not be null, unlike in the other mappers.
        if ( key.equalsIgnoreCase( KEY ) ) {
            try {
                result.copyComalaWorkflowsKeyProperties( mapper.readValue( json, WorkflowsReportData.class ) );
            } catch ( IOException e ) {
                log.warn( "Cannot map " + KEY + " to object : {}  ", json, e );
            }
        }

        return result;
    }


}
