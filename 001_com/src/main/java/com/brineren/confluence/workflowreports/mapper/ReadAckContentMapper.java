/*
 * Maps a read-acknowledgement JSON content property through ReadAckContentPropertyModelMapper; a
 * WorkflowException is logged and turned into null, so callers must handle a null model for
 * unreadable input.
 */
package com.brineren.confluence.workflowreports.mapper;

import com.brineren.confluence.readack.mapper.ReadAckContentPropertyModelMapper;
import com.brineren.confluence.readack.model.ReadAckContentPropertyModel;
import com.brineren.confluence.workflow.WorkflowException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadAckContentMapper {
  private static final Logger log = LoggerFactory.getLogger(ReadAckContentMapper.class);

  public ReadAckContentPropertyModel map(String json) {
    try {
      return ReadAckContentPropertyModelMapper.map(json);
    } catch (WorkflowException e) {
      log.warn("Cannot map object : {}  ", json, e);
      return null;
    }
  }

}
