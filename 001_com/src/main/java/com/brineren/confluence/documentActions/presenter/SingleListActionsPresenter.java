/*
 * Flattens a DocumentActionsSearchResult into one DocumentActionsReport, with no sorting or
 * paging. Search results are read in input order, and each one's approvals and tasks are handed to
 * the report as one list. presentSearchData then fills in the report's paging fields.
 */
package com.brineren.confluence.documentActions.presenter;

import com.brineren.confluence.documentActions.rest.model.ActionReport;
import com.brineren.confluence.documentActions.rest.model.DocumentActionsReport;
import com.brineren.confluence.documentActions.services.model.ActionsSearchResult;
import com.brineren.confluence.documentActions.services.model.DocumentActionsSearchResult;

import java.util.ArrayList;
import java.util.List;

public class SingleListActionsPresenter implements DocumentActionsPresenter<DocumentActionsReport, DocumentActionsSearchResult> {
    @Override
    public DocumentActionsReport present(DocumentActionsSearchResult documentActionsInput) {
        DocumentActionsReport documentActionsOutput = new DocumentActionsReport();
        for (ActionsSearchResult actionResult : documentActionsInput.getActionsSearchResults()) {
            List<ActionReport> actionsOutput = new ArrayList<>();

            // Within each result, approvals are placed before tasks.
            actionsOutput.addAll(actionResult.getPendingApprovals());
            actionsOutput.addAll(actionResult.getPendingTasks());

            documentActionsOutput.addDocumentActions(actionsOutput);
        }

        presentSearchData(documentActionsInput, documentActionsOutput);
        return documentActionsOutput;
    }

    private void presentSearchData(DocumentActionsSearchResult documentActionsInput, DocumentActionsReport documentActionsOutput) {
        // Start is always 0 and size equals total size, because nothing is paged here; limit is
        // copied from the input.
        documentActionsOutput.setStart(0);
        documentActionsOutput.setLimit(documentActionsInput.getLimit());
        documentActionsOutput.setSize(documentActionsOutput.getDocumentActions().size());
        documentActionsOutput.setTotalSize(documentActionsOutput.getDocumentActions().size());
    }

}
