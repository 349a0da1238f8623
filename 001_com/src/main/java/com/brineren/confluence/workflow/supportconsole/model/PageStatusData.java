/*
 * Immutable holder for one published page status string, created through its builder, that returns
 * fixed label and filename text for SupportData.
 */
package com.brineren.confluence.workflow.supportconsole.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@Builder
public class PageStatusData implements SupportData {

  String publishedPageStatus;

  @Override
  public String getLogClassName() {
    return "page status";
  }

  @Override
  public String getFilename() {
    return "page_status_data.txt";
  }
}
