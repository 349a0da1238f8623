/*
 * Binds the request's action name, parameters, request and response into the webwork/xwork action
 * context and the struts2 one; each part is skipped with a debug log when its classes fail to link
 * (LinkageError), and leave drops both contexts again.
 */
package standin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.util.HashMap;
import java.util.Map;

/** Sets the xwork/webwork and struts2 action contexts of the request for action code that reads them. */
final class ActionContexts {
    private static final Logger log = LoggerFactory.getLogger(ActionContexts.class);

    private ActionContexts() { }

    static void enter(String actionName, HttpServletRequest req, HttpServletResponse res, ServletContext servletContext) {
        Map<String, Object> parameters = new HashMap<>(req.getParameterMap());
        try {
            com.opensymphony.xwork.ActionContext context = new com.opensymphony.xwork.ActionContext(new HashMap<>());
            context.setName(actionName);
            context.setParameters(parameters);
            context.setSession(new HashMap<>());
            com.opensymphony.xwork.ActionContext.setContext(context);
            com.opensymphony.webwork.ServletActionContext.setRequest(req);
            com.opensymphony.webwork.ServletActionContext.setResponse(res);
        } catch (LinkageError e) {
            log.debug("No webwork action context: {}", e.toString());
        }
        try {
            com.opensymphony.xwork2.ActionContext.of(new HashMap<>())
                    .withActionName(actionName)
                    .withParameters(org.apache.struts2.dispatcher.HttpParameters.create(req.getParameterMap()).build())
                    .bind();
            org.apache.struts2.ServletActionContext.setRequest(req);
            org.apache.struts2.ServletActionContext.setResponse(res);
            org.apache.struts2.ServletActionContext.setServletContext(servletContext);
        } catch (LinkageError e) {
            log.debug("No struts2 action context: {}", e.toString());
        }
    }

    static void leave() {
        try {
            com.opensymphony.xwork.ActionContext.setContext(null);
        } catch (LinkageError ignored) {
            // no webwork
        }
        try {
            com.opensymphony.xwork2.ActionContext.clear();
        } catch (LinkageError ignored) {
            // no struts2
        }
    }
}
