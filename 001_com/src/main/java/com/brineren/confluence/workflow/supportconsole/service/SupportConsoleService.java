/*
 * Builds a support archive for a space, plus one page's data when a page is given, and returns its
 * path; the storage format is optional.
 */
package com.brineren.confluence.workflow.supportconsole.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.WorkflowException;

import java.io.IOException;
import java.nio.file.Path;

public interface SupportConsoleService {
    Path getSupportFile(Space space, AbstractPage page, boolean hasStorageFormat) throws IOException, WorkflowException;
}
