// Stand-in for the host type com.atlassian.confluence.xhtml.api.MacroDefinition: a macro as it stands in a storage
// body: name, parameters and body.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.definition.MacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;

import java.util.LinkedHashMap;
import java.util.Map;

public class MacroDefinition {
    private String name;
    private Map<String, String> parameters = new LinkedHashMap<>();
    private MacroBody body;

    public MacroDefinition() { }

    public MacroDefinition(String name, MacroBody body, Map<String, String> parameters) {
        this.name = name;
        this.body = body;
        if (parameters != null) this.parameters = new LinkedHashMap<>(parameters);
    }

    public static Builder builder(String name) { return new Builder(name); }

    /** The id of the macro in its page (the ac:macro-id attribute), if it has one. */
    private com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId macroId;
    public com.atlassian.fugue.Option<com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId> getMacroId() { return com.atlassian.fugue.Option.option(macroId); }
    public void setMacroId(com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId macroId) { this.macroId = macroId; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Map<String, String> getParameters() { return parameters; }
    public void setParameters(Map<String, String> parameters) { this.parameters = new LinkedHashMap<>(parameters); }
    public String getParameter(String key) { return parameters.get(key); }
    /** The unnamed parameter: key "" (storage format) or "0" (wiki markup). */
    public String getDefaultParameterValue() { return parameters.containsKey("") ? parameters.get("") : parameters.get("0"); }
    public void setParameter(String key, String value) { parameters.put(key, value); }

    /**
     * In this stub the typed parameters are only the string parameters copied, unlike Confluence,
     * which keeps typed values apart from the string ones.
     */
    public Map<String, Object> getTypedParameters() { return new LinkedHashMap<>(parameters); }

    public void setTypedParameters(Map<String, Object> typed) {
        parameters = new LinkedHashMap<>();
        typed.forEach((k, v) -> { if (v != null) parameters.put(k, String.valueOf(v)); });
    }

    public MacroBody getBody() { return body; }
    public void setBody(MacroBody body) { this.body = body; }
    public String getBodyText() { return body == null ? "" : body.getBodyText(); }
    public boolean isRichTextBody() { return body instanceof RichTextMacroBody; }

    public static class Builder {
        private final MacroDefinition definition = new MacroDefinition();

        Builder(String name) { definition.name = name; }

        public MacroDefinition build() { return definition; }
    }
}
