package net.customware.confluence.reporting;

import org.randombits.facade.Facadable;

/**
 * Marks an object as having custom outputs.
 */
@Facadable
public interface Outputable<T extends ReportOutput>
{
    
    /**
     * Returns the class instance representing the <code>ReportOutput</code>
     * type used in this object.
     * 
     * @return the type of ReportOutput used.
     */
    public Class<T> getOutputType();
    
    /**
     * Adds a new ReportOutput.
     * 
     * @param output
     *            the output to add.
     * @return <code>true</code> if this output did not already exists prior
     *         to being added.
     */
    public boolean addOutput( @Facadable T output );
    
    /**
     * Indicates if this object was a default (i.e. not explicitly created via a
     * ReportOutput) option.
     * 
     * @return <code>true</code> if this output was not explicitly defined.
     */
    public boolean isInjected();
    
}
