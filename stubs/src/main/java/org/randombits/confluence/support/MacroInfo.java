// Stand-in for the vendor type org.randombits.confluence.support.MacroInfo (RandomBits support
// library): the parameters, body and page context of a macro call, and the request parameters.
package org.randombits.confluence.support;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.spaces.Space;
import com.opensymphony.webwork.ServletActionContext;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class MacroInfo {
    private final Params macroParams;
    private final String macroBody;
    private final PageContext pageContext;

    public MacroInfo(Map<?, ?> macroParams, String macroBody, PageContext pageContext) {
        Map<String, String> params = new HashMap<>();
        if (macroParams != null) {
            macroParams.forEach((k, v) -> params.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
        }
        this.macroParams = new Params(params);
        this.macroBody = macroBody;
        this.pageContext = pageContext;
    }

    public Params getMacroParams() {
        return macroParams;
    }

    public String getMacroBody() {
        return macroBody;
    }

    public PageContext getPageContext() {
        return pageContext;
    }

    public Space getSpace() {
        return pageContext != null && pageContext.getEntity() instanceof SpaceContentEntityObject
                ? ((SpaceContentEntityObject) pageContext.getEntity()).getSpace() : null;
    }

    /** The parameters of the current HTTP request (empty outside a request). */
    public Params getRequestParams() {
        Map<String, String> params = new HashMap<>();
        HttpServletRequest request = ServletActionContext.getRequest();
        if (request != null) {
            request.getParameterMap().forEach((k, v) -> params.put(k, v.length == 0 ? null : v[0]));
        }
        return new Params(params);
    }

    /** Named string parameters with typed reads. */
    public static class Params {
        private final Map<String, String> values;

        public Params(Map<String, String> values) {
            this.values = values;
        }

        public String getString(String name, String defaultValue) {
            String value = values.get(name);
            return value == null ? defaultValue : value;
        }

        public Integer getInteger(String name, Integer defaultValue) {
            String value = values.get(name);
            try {
                return value == null ? defaultValue : Integer.valueOf(value.trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        public Map<String, String> getMap() {
            return values;
        }
    }
}
