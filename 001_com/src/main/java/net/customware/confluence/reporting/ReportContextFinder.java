package net.customware.confluence.reporting;

import org.randombits.confluence.intercom.thing.ThingFinder;

/**
 * A convenience class for getting the <code>ReportContextConnection</code>
 * from the confluence connector.
 */
public class ReportContextFinder extends ThingFinder<ReportContext, ReportContextConnection>
{
    /**
     * Both class tokens are passed because generic type arguments are erased at runtime.
     */
    public ReportContextFinder()
    {
        super( ReportContext.class, ReportContextConnection.class );
    }
}
