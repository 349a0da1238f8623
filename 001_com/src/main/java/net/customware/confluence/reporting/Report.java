package net.customware.confluence.reporting;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

import java.util.Collection;
import java.util.List;

import net.customware.confluence.reporting.query.Query;

import org.randombits.facade.Facadable;

/**
 * This represents a general purpose reporting object, and provides access to
 * any common reporting calls.
 * <p>
 * Individual reports should implement their functionality in a concrete class
 * that extends this class. As much of the higher level reporting functionality
 * as possible should be implemented here for consistency's sake.
 * </p>
 * 
 * 
 * @see Query
 * @see ReportOutput
 */
@Facadable
public interface Report<S extends ReportSetup<O>, O extends ReportOutput>
{
    
    /**
     * Returns the outputs in use for this report.
     * 
     * @return the collection of output strategies.
     */
    @Facadable
    public List<O> getOutputs();
    
    /**
     * @return the current output item (ContentEntityObject or Label) being
     *         processed.
     */
    public Object getCurrentItem();
    
    /**
     * Sets the current output item (ContentEntityObject or Label) being processed.
     */
    public void setCurrentItem( Object oj );
    
    /**
     * @return the number of the current output item (ContentEntityObject or Label) being
     *         processed. Starts counting at 1.
     */
    public long getCurrentItemNumber();
    
    /**
     * Returns the parent top-level content (the content being actively
     * viewed/indexed).
     * 
     * @return This content.
     * @throws ReportException
     */
    public ContentEntityObject getContent() throws ReportException;
    
    /**
     * Returns the current page context. It is combationation of the root page context
     * and the definitions for each of the report layers (i.e. base query criteria, etc).
     * 
     * @return the current page context.
     * @throws ReportException
     */
    public PageContext getPageContext() throws ReportException;
    
    /**
     * Sets the parent query, for determining the current outerContext and content.
     * 
     * @param parent
     *            the parent query.
     */
    public void setParent( Report<?, ?> parent );
    
    /**
     * Returns the report that is this report's outer layer.
     * 
     * @return the parent report.
     */
    public Report<?, ?> getParent();
    
    /**
     * Returns the query that defines this report. Don't modify the definition
     * directly. Use the setup to change instead.
     * 
     * @return The query representing this report.
     */
    public Query<? extends Object> getQuery();
    
    /**
     * Returns the 'setup' that is used by this particular Report.
     * 
     * @return The setup.
     */
    public S getSetup();
    
    /**
     * Returns the names of the 'transient' attributes currently known.
     * 
     * @return the set of names.
     */
    public Collection<String> getAttributeNames();
    
    /**
     * Sets a 'transient' attribute of the query. This data is considered
     * transient and will not be persisted. It is up to the various bits of code
     * deriving from ReportContext to save/resave this information if required.
     * 
     * @param name
     *            The name of the attribute to set.
     * @param value
     *            The value to set, or null to remove.
     */
    public void setAttribute( String name, Object value );
    
    /**
     * Returns a 'transient' attribute of the query. This data is considered
     * transient and will not be persisted. It is up to the various bits of code
     * deriving from ReportContext to save/resave this information if required.
     * 
     * @param name
     *            The name of the attribute to set.
     */
    public Object getAttribute( String name );
}
