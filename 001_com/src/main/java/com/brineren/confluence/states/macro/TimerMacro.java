/*
 * Renders nothing on the page. Each run reads a name and an optional period, then appends a Timer
 * to the workflow element list for the render context. A bad name or an unparseable period stops
 * rendering with a MacroException.
 */
package com.brineren.confluence.states.macro;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.macro.MacroParameters;
import com.brineren.confluence.states.model.Timer;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.workflow.macros.AbstractWorkflowElementMacro;
import com.opensymphony.util.TextUtils;

import java.util.Map;

import org.joda.time.Period;

public class TimerMacro extends AbstractWorkflowElementMacro {

  public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
    Parameters params = new Parameters(parameters, renderContext);
    // The Timer is recorded only as a side effect, and the empty return leaves no visible output.
    getElementsList(renderContext).add(new Timer(params.name, params.period));
    return "";
  }

  @Override
  public boolean hasBody() {
    return false;
  }

  @Override
  public boolean allowsAnonymousUser() {
    return false;
  }

  public class Parameters extends MacroParameters {
    String name;
    /**
     * Stays null when no period parameter is set, so the Timer is built without one.
     */
    Period period = null;

    public Parameters(Map map, RenderContext renderContext) throws MacroException {
      super(map, renderContext);
      // The name may be given under the key name or as the first positional parameter, key 0.
      name = get(new String[]{"name", "0"}, true);
      if (!Timer.isValidName(name))
        throw new MacroException("Invalid macro name " + name);
      String period = get("period");
      if (TextUtils.stringSet(period)) {
        try {
          this.period = TimerUtils.parsePeriod(period);
        } catch (Exception e) {
          throw new MacroException(ConfluenceActionSupport.getTextStatic("brineren.awp.container.workflowparameters.error.invalidperiod", new String[]{period}));
        }
      }
    }
  }
}
