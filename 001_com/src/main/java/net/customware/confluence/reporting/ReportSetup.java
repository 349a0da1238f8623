/*
 * Defines a report's settings, combining query, output and criterion handling from three parent
 * interfaces with display strings and paging values.
 */
package net.customware.confluence.reporting;

import java.util.List;

import net.customware.confluence.reporting.query.Query;
import net.customware.confluence.reporting.query.Queryable;

import org.randombits.facade.Facadable;

@Facadable
public interface ReportSetup<O extends ReportOutput> extends Queryable<Object>, Outputable<O>, Filterable
{

    public String getCssClass();
    
    public void setCssClass( String className );

    public String getEmpty();

    public void setEmpty( String empty );

    public String getFooter();

    public void setFooter( String footer );

    public String getHeader();

    public void setHeader( String header );
    
    /**
     * Unlike the display strings, these values have getters only, so this interface gives callers
     * no way to change them.
     */
    public boolean isMatchAll();
    
    public int getDepth();
    
    public int getMaxResults();
    
    public int getFirstResult();
    
    /**
     * Outputable declares the same method, so one implementation satisfies both.
     */
    public boolean isInjected();
    
    public boolean isSortDescendents();
    
    /**
     * Typed by O, matching Report.getOutputs.
     */
    @Facadable
    public List<O> getOutputs();
    
    /**
     * Returns the query associated with this report setup.
     * 
     * @return the query.
     */
    public Query<? extends Object> getQuery();
    
}
