/*
 * Exposes POST /analytics/ack, which deletes the pending stats through the manager and answers 200
 * OK once ackStats returns.
 */
package com.brineren.confluence.analytics;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

@Path("/analytics")
public class AnalyticsResource
{
    private final AnalyticsManager analyticsManager;

    public AnalyticsResource(AnalyticsManager analyticsManager)
    {
        this.analyticsManager = analyticsManager;
    }

    @POST
    @Path("/ack")
    public Response ack() {
        analyticsManager.ackStats();
        return Response.ok().build();
    }
}
