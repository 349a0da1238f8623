/*
 * Turns a workflow report into a reporting query that yields pages, calling the report manager
 * only by reflection because its classes are loaded by name. createQuery wraps the macro info in a
 * WorkflowQuery; when the reporting framework asks for items, findItems runs findContent, which
 * builds report options from the macro info, creates a report paged at the options' maximum
 * entries and collects each entry's page. findItems then keeps only the pages that match every
 * criterion. Any reflection or report failure reaches the caller as a RuntimeException.
 */
package com.brineren.confluence.workflow.compatibility.reporting;

import bucket.core.actions.PaginationSupport;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.servicerocket.confluence.randombits.filtering.core.criteria.Criteria;
import com.servicerocket.confluence.randombits.filtering.core.criteria.Criterion;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import net.customware.reporting.core.query.AbstractQuery;
import net.customware.reporting.core.query.Query;
import net.customware.reporting.core.query.QueryException;

import org.randombits.confluence.support.MacroInfo;

public class WorkflowReporterMacroDelegate66 {

    /**
     * These names are resolved at query time through this class's loader, so those classes must be
     * visible to it.
     */
    private static final String WORKFLOW_REPORT_MANAGER_CLASS = "com.brineren.confluence.workflowreports.WorkflowReportManager";
    private static final String WORKFLOW_REPORT_CLASS = "com.brineren.confluence.workflowreports.model.WorkflowReport";
    private static final String WORKFLOW_REPORT_ENTRY_CLASS = "com.brineren.confluence.workflowreports.model.WorkflowReportEntry";
    private static final String WORKFLOW_REPORT_OPTIONS_CLASS = "com.brineren.confluence.workflowreports.model.WorkflowReportOptions";

    /**
     * Untyped; it must be an instance of the class loaded from WORKFLOW_REPORT_MANAGER_CLASS, or
     * the reflective invoke calls reject it.
     */
    private Object workflowReportManager;

    /**
     * Declares ClassNotFoundException but loads nothing; class loading happens later in
     * findContent.
     */
    public WorkflowReporterMacroDelegate66(Object workflowReportManager) throws ClassNotFoundException {
        this.workflowReportManager = workflowReportManager;
    }

    public Query createQuery(MacroInfo macroInfo) throws QueryException {
        return new WorkflowQuery(macroInfo);
    }


    /**
     * Inner class, so each query reads the enclosing delegate's workflowReportManager.
     */
    class WorkflowQuery extends AbstractQuery<AbstractPage> {

        MacroInfo macroInfo;

        public WorkflowQuery(MacroInfo macroInfo) throws QueryException {
            super(false);
            this.macroInfo = macroInfo;
        }

        @Override
        public Class<AbstractPage> getValueType() {
            return AbstractPage.class;
        }

        @SuppressWarnings("unchecked")
        private List<ContentEntityObject> findContent(MacroInfo macroInfo)
                throws QueryException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {

            List<ContentEntityObject> pages = new ArrayList<ContentEntityObject>();

            ClassLoader classLoader = this.getClass().getClassLoader();

            Class<?> workflowReportManagerClass = classLoader.loadClass(WORKFLOW_REPORT_MANAGER_CLASS);
            Class<?> workflowReportOptionsClass = classLoader.loadClass(WORKFLOW_REPORT_OPTIONS_CLASS);
            Class<?> workflowReportClass = classLoader.loadClass(WORKFLOW_REPORT_CLASS);
            Class<?> workflowReportEntryClass = classLoader.loadClass(WORKFLOW_REPORT_ENTRY_CLASS);

            // Options are built by the manager from the macro parameters and passed back to it
            // unchanged below.
            Object workflowReportOptions = workflowReportManagerClass.getMethod("makeOptions", new Class[]{MacroInfo.class})
                    .invoke(workflowReportManager, new Object[]{macroInfo});

            // The value is cast to Integer on the next call, so getMaxEntries must return an
            // Integer.
            Object optionsMaxEntries = workflowReportOptionsClass.getMethod("getMaxEntries").invoke(workflowReportOptions);

            // The options' maximum entries becomes the PaginationSupport size, so with a maximum
            // of 20 the report is created with a page size of 20.
            Object workflowReport = workflowReportManagerClass.getMethod("createReport", new Class[]{workflowReportOptionsClass, PaginationSupport.class})
                    .invoke(workflowReportManager, new Object[]{workflowReportOptions, new PaginationSupport((Integer)optionsMaxEntries)});

            Object reportEntries = workflowReportClass.getMethod("getEntries").invoke(workflowReport);

            // Entries are treated as a List, and each entry's page is cast to ContentEntityObject,
            // so any other type throws ClassCastException and aborts the whole report.
            for (Object workflowReportEntry : (List<?>)reportEntries) {
                Object workflowReportEntryPage = workflowReportEntryClass.getMethod("getPage").invoke(workflowReportEntry);
                pages.add((ContentEntityObject) workflowReportEntryPage);
            }

            return pages;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void findItems(List<AbstractPage> abstractPages, Criteria criteria) {

            List<ContentEntityObject> pages = null;
            try {
                pages = findContent(macroInfo);

            } catch (Exception e) {
                // Checked reflection errors, including InvocationTargetException thrown inside the
                // report code, are wrapped together with this message.
                throw new RuntimeException("Unable to create the workflow report", e);
            }

            if (pages == null) {
                return;
            }

            for (ContentEntityObject page : pages) {
                // A page is kept only if every criterion matches; with no criteria every page is
                // kept, and with three criteria the first failing one stops the loop.
                boolean add = true;
                for (Criterion criterion : criteria.getCriteria()) {
                    if (!criterion.matches(page)) {
                        add = false;
                        break;
                    }
                }
                if (add) {
                    // Matching content must also be an AbstractPage, otherwise this cast throws.
                    abstractPages.add((AbstractPage) page);
                }
            }
        }
    }

}
