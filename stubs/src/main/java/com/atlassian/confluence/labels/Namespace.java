// Stand-in for the host type com.atlassian.confluence.labels.Namespace: the namespace of a label (global, personal "my:", team, system).
package com.atlassian.confluence.labels;

public final class Namespace {
    public static final Namespace GLOBAL = new Namespace("global", "");
    public static final Namespace PERSONAL = new Namespace("my", "my:");
    public static final Namespace TEAM = new Namespace("team", "team:");
    public static final Namespace SYSTEM = new Namespace("system", "system:");

    private final String prefix;
    private final String labelPrefix;

    private Namespace(String prefix, String labelPrefix) {
        this.prefix = prefix;
        this.labelPrefix = labelPrefix;
    }

    public String getPrefix() { return prefix; }
    public String getLabelPrefix() { return labelPrefix; }

    public static Namespace getNamespace(String prefix) {
        for (Namespace ns : new Namespace[] {GLOBAL, PERSONAL, TEAM, SYSTEM}) {
            if (ns.prefix.equals(prefix)) return ns;
        }
        return GLOBAL;
    }

    public static boolean isPersonal(Label label) { return label != null && PERSONAL.equals(label.getNamespace()); }
    public static boolean isGlobal(Label label) { return label != null && GLOBAL.equals(label.getNamespace()); }
    public static boolean isTeam(Label label) { return label != null && TEAM.equals(label.getNamespace()); }

    @Override
    public String toString() { return prefix; }
}
