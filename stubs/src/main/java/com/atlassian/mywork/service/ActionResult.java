// Stand-in for the host type com.atlassian.mywork.service.ActionResult: the outcome of an ActionService action.
package com.atlassian.mywork.service;

public final class ActionResult {
    public static final ActionResult SUCCESS = new ActionResult();

    private ActionResult() { }
}
