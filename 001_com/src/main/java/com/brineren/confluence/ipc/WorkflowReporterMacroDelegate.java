/*
 * Supplies the reporting plugin with a query whose results are the pages of a workflow report.
 * createQuery wraps the macro parameters in a WorkflowQuery. When the plugin asks for items,
 * findContent calls the workflow report manager entirely through reflection by method name: it
 * gets options built from the MacroInfo, builds a report paginated to the options' maximum entry
 * count, and collects each entry's page. findItems then keeps only the pages that satisfy every
 * criterion the plugin passes in.
 */
package com.brineren.confluence.ipc;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.util.pagination.PaginationSupport;
import com.servicerocket.confluence.randombits.filtering.core.criteria.Criteria;
import com.servicerocket.confluence.randombits.filtering.core.criteria.Criterion;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.customware.reporting.core.query.AbstractQuery;
import net.customware.reporting.core.query.Query;
import net.customware.reporting.core.query.QueryException;

import org.randombits.confluence.support.MacroInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowReporterMacroDelegate {
    private static final Logger log = LoggerFactory.getLogger(WorkflowReporterMacroDelegate.class);

    /**
     * Held as Object and never cast; findContent invokes its methods reflectively on the class
     * loaded by name.
     */
    private final Object workflowReportManager;

    public WorkflowReporterMacroDelegate(Object workflowReportManager) {
        this.workflowReportManager = workflowReportManager;
    }

    /**
     * No work happens here; the report is built only when the query's findItems runs.
     */
    public Query createQuery(MacroInfo macroInfo) throws QueryException {
        return new WorkflowQuery(macroInfo);
    }

    /**
     * Inner class, so every query reaches the enclosing delegate's workflowReportManager.
     */
    class WorkflowQuery extends AbstractQuery<AbstractPage> {

        // assigned from constructor
        MacroInfo macroInfo;

        public WorkflowQuery(MacroInfo macroInfo) throws QueryException {
            super(false);
            this.macroInfo = macroInfo;
        }

        @Override
        public Class<AbstractPage> getValueType() {
            return AbstractPage.class;
        }

        private List<ContentEntityObject> findContent(MacroInfo macroInfo) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
            List<ContentEntityObject> pages = new ArrayList<>();

            ClassLoader cl = this.getClass().getClassLoader();
            // Loaded through this class's loader; a missing class or method raises an exception
            // that findItems turns into QueryException.
            Class<?> workflowReportManagerClass = cl.loadClass("com.brineren.confluence.workflowreports.WorkflowReportManager");
            Class<?> workflowReportOptionsClass = cl.loadClass("com.brineren.confluence.workflowreports.model.WorkflowReportOptions");
            Class<?> workflowReportClass = cl.loadClass("com.brineren.confluence.workflowreports.model.WorkflowReport");
            Class<?> workflowReportEntryClass = cl.loadClass("com.brineren.confluence.workflowreports.model.WorkflowReportEntry");

            // Call order matters: the options come first, their getMaxEntries sizes the
            // PaginationSupport, and createReport uses both.
            Object workflowReportOptions = workflowReportManagerClass.getMethod("makeOptions", MacroInfo.class).invoke(workflowReportManager, macroInfo);
            Object optionsMaxEntries = workflowReportOptionsClass.getMethod("getMaxEntries").invoke(workflowReportOptions);
            Object workflowReport = workflowReportManagerClass.getMethod("createReport", workflowReportOptionsClass, PaginationSupport.class).invoke(workflowReportManager, workflowReportOptions, new PaginationSupport<>((Integer) optionsMaxEntries));
            Object reportEntries = workflowReportClass.getMethod("getEntries").invoke(workflowReport);
            // The entries result is cast to List, and each entry's getPage result is cast to
            // ContentEntityObject as it is collected.
            for (Object workflowReportEntry : (List<?>) reportEntries) {
                Object workflowReportEntryPage = workflowReportEntryClass.getMethod("getPage").invoke(workflowReportEntry);
                pages.add((ContentEntityObject) workflowReportEntryPage);
            }

            return pages;
        }

        @Override
        protected void findItems(List<AbstractPage> abstractPages, Criteria criteria) throws QueryException {
            // Any failure while fetching is logged and fails the query, and abstractPages is left
            // unchanged.
            List<ContentEntityObject> pages = null;
            try {
                pages = findContent(macroInfo);
            } catch (Exception e) {
                // The message and full stack trace are logged here because the thrown
                // QueryException carries no cause or text.
                log.error("findContent error {}", e.getMessage(), e);
                throw new QueryException();
            }

            if (Objects.isNull(pages)) return;

            // A page is kept only if every criterion matches, and with no criteria every page is
            // kept. The inner loop stops at the first mismatch: with criteria [A, B], where A
            // rejects a page, B is never evaluated for that page.
            for (ContentEntityObject page : pages) {
                boolean add = true;
                for (Criterion criterion : criteria.getCriteria())
                    if (!criterion.matches(page)) {
                        add = false;
                        break;
                    }
                if (add) abstractPages.add((AbstractPage) page);
            }
        }

    }
}
