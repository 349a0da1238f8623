/*
 * Immutable, builder-made holder of one storage format string; its SupportData methods return
 * constant text that does not depend on that string.
 */
package com.brineren.confluence.workflow.supportconsole.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@Builder
public class PageStorageFormatData implements SupportData {

  String storageFormat;

  @Override
  public String getLogClassName() {
    return "page storage format";
  }

  @Override
  public String getFilename() {
    return "page_storage_format_data.txt";
  }
}
