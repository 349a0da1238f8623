/*
 * Builds activity entries for a page from its read acknowledgement records. Callers pass the page
 * together with the records they have already loaded.
 */
package com.brineren.confluence.documentActivity.usecases.contracts;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.readack.activity.ReadAckActivityModel;

import java.util.List;

public interface GenerateDocumentActivityReadAcks {
    List<Activity> generate(AbstractPage page, List<ReadAckActivityModel> readAcks) throws Exception;
}
