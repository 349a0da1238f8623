/*
 * Reads a JSON string into StateReportData with Jackson, ignoring properties the model lacks.
 * Unreadable JSON is logged and yields an empty StateReportData, so a parse failure gives an
 * object rather than null.
 */
package com.brineren.confluence.workflowreports.mapper;

import com.brineren.confluence.workflowreports.model.StateReportData;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateReportMapper {
  private static final Logger log = LoggerFactory.getLogger(StateReportMapper.class);

  private static final ObjectMapper mapper = new ObjectMapper();

  static {
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  public StateReportData map(String json) {
    try {
      return mapper.readValue(json, StateReportData.class);
    } catch (IOException e) {
      log.warn("Cannot map comalaworkflows to object : {}  ", json, e);
      return new StateReportData();
    }
  }
}
