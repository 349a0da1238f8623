package net.customware.confluence.reporting;

import org.randombits.confluence.filtering.criteria.Criterion;
import org.randombits.facade.Facadable;

/**
 * Defines the output from a report. This may be used to output a report into
 * HTML in a simple list, a table row, a pie chart, etc.
 */
@Facadable
public interface ReportOutput
{
    /**
     * Value and criterion each have a setter, so an output can be changed after it is created,
     * including injected defaults.
     */
    public String getValue();
    
    public void setValue( String value );
    
    public void setCriterion( @Facadable Criterion criterion );
    
    @Facadable
    public Criterion getCriterion();
    
    /**
     * Indicates if this output was a default option (i.e. not explicitly
     * created as a ReportOutput).
     */
    public boolean isInjected();
    
    /**
     * Sets whether this output is a default (i.e. injected) option or not.
     * Typically used internally during reporting.
     */
    public void setInjected( boolean injected );
    
}
