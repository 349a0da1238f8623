// Stand-in for the host type com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId: the id of a macro
// in a page body.
package com.atlassian.confluence.content.render.xhtml.storage.macro;

public class MacroId {
    private final String id;

    private MacroId(String id) {
        this.id = id;
    }

    public static MacroId fromString(String id) {
        return new MacroId(id);
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MacroId && id.equals(((MacroId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
