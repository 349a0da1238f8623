/*
 * Exposes a REST endpoint under /analytics that lets a client acknowledge collected statistics
 * through the injected AnalyticsManager.
 */
package com.brineren.confluence.publishing.analytics;

import com.brineren.confluence.analytics.AnalyticsManager;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

@Path("/analytics")
public class AnalyticsResource {

    private final AnalyticsManager analyticsManager;

    public AnalyticsResource(AnalyticsManager analyticsManager){
        this.analyticsManager = analyticsManager;
    }

    /**
     * POST /analytics/ack delegates to ackStats and replies 200 with an empty body.
     */
    @POST
    @Path("/ack")
    public Response ack(){
        analyticsManager.ackStats();
        return Response.ok().build();
    }
}
