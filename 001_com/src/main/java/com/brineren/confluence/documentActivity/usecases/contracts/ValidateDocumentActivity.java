/*
 * Checks a page's generated activity list and returns a boolean result. It also takes a debug flag
 * and a base folder path.
 */
package com.brineren.confluence.documentActivity.usecases.contracts;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Activity;

import java.nio.file.Path;
import java.util.List;

public interface ValidateDocumentActivity {
    boolean validate(AbstractPage page, List<Activity> activities, boolean isDebugEnabled, Path baseFolder) throws Exception;
}
