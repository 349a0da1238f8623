package net.customware.confluence.reporting;

import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.v2.RenderMode;

import net.customware.confluence.reporting.macro.AbstractReportingMacro;

import org.randombits.facade.Facadable;

/**
 * <p>
 * The context in which a report is processed.
 * 
 * @see Report
 */
@Facadable
public interface ReportContext
{
    
    /**
     * Returns the current reporting status. If this is currently reporting, it
     * will allow the various context methods, and will allow reports to be
     * processed.
     * 
     * @return <code>true</code> if reporting is able to take place.
     */
    public boolean isReporting();
    
    /**
     * Executes some code at the root of this context, regardless of any
     * sub-scoping. This may be a content page being previewed, rendered, etc.
     * This can be used to obtain a more relevant PageContext from when a report
     * is being run. For example, macros like HtmlInclude may require specific
     * page contexts.
     * 
     * @param execution
     *            the execution to perform in this context.
     * @return the result of the execution.
     * @throws ReportException
     */
    public <T> T executeRoot( PageContext context, Executor<? extends T> execution ) throws ReportException;
    
    /**
     * Executes a report <b>Report</b> within the specified context,
     * returning a collection of the <b>ReportOutput</b> that is generated.
     * 
     * @param context
     *            the outer execution context to use.
     * @param execution
     *            the <b>Executor</b> that is responsible for doing the actual
     *            work within the context.
     * @return the result of the operation.
     * @throws ReportException
     *             if anything goes wrong during the operation.
     * @see Executor
     */
    public <T> T executeContext( Object context, Executor<? extends T> execution ) throws ReportException;
    
    /**
     * Report counterpart of executeContext: the executor runs with the given report in scope.
     * getCurrentPageContext is documented as the innermost report being processed, so nested calls
     * form layers, and executeRoot is the documented way to run outside that sub-scoping. The
     * executor's result is returned as T, and failures surface as ReportException.
     */
    public <T> T executeReport( Report<?, ?> report, Executor<? extends T> execution ) throws ReportException;
    
    /**
     * Reports also link through setParent and getParent, so the current report may sit inside
     * outer layers reachable by walking getParent. Per the isReporting doc, context methods are
     * only allowed while reporting, so check isReporting before relying on this and the other
     * current-state accessors.
     */
    public Report<?, ?> getCurrentReport() throws ReportException;
    
    /**
     * @return the current reported content (the ContentEntityObject currently
     *         being processed).
     */
    public Object getCurrentReportItem() throws ReportException;
    
    /**
     * Returns the current query context, which is the type of object that the
     * queries are currently positioned at.
     * 
     * @return the current object for this query.
     */
    public Object getCurrentContext() throws ReportException;
    
    /**
     * Returns the current query context, if one exists and if it matches the
     * required type.
     * 
     * @param type
     *            the class of object required.
     * @return the query context if the type matches.
     * @throws ReportException
     *             if an invalid type is requested.
     */
    public <C> C getCurrentContext( Class<C> type ) throws ReportException;
    
    /**
     * Returns the root page context associated with this context. This page
     * context is either the preview page or the top-level page being viewed.
     * 
     * @return The root page context for this report context.
     * @throws ReportException
     */
    public PageContext getRootPageContext() throws ReportException;
    
    /**
     * Returns the page context of the report being processed. This should be
     * used in preference to the rootPageContext whenver invoking methods that
     * deal with current page content (e.g. comments macro).
     * 
     * @return The page context for the innermost report that is currently being
     *         processed.
     * @throws ReportException
     */
    public PageContext getCurrentPageContext() throws ReportException;
    
    /**
     * Renders the wiki content in the specified report in the specified render
     * mode.
     * 
     * @param wiki
     *            the wiki text to render.
     * @param renderMode
     *            the render mode to use.
     * @param report
     *            the macro referencing the report currently being executed.
     * @return the rendered wiki.
     * @throws ReportException
     *             if an error occurred while rendering.
     */
    public String renderWiki( String wiki, RenderMode renderMode, AbstractReportingMacro report )
        throws ReportException;
}
