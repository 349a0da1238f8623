package net.customware.confluence.reporting;

import org.randombits.confluence.intercom.thing.ThingConnection;

/**
 * Used to expose the <code>ReportContext</code> if the context is exposed
 * in another, potentially remote VM.
 */
public interface ReportContextConnection extends ThingConnection<ReportContext>
{
}
