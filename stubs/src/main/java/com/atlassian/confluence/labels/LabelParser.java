// Stand-in for the host type com.atlassian.confluence.labels.LabelParser: checks and splits a typed label name.
package com.atlassian.confluence.labels;

import com.atlassian.confluence.user.ConfluenceUser;

public final class LabelParser {
    private static final String INVALID_CHARACTERS = ":;,.?&[]()#^*@!<>";
    public static final int MAX_LABEL_NAME_LENGTH = 255;

    private LabelParser() { }

    public static String getInvalidCharactersAsString() {
        StringBuilder out = new StringBuilder();
        for (char c : INVALID_CHARACTERS.toCharArray()) out.append(c).append(' ');
        return out.toString().trim();
    }

    /** null when the name is blank, too long or holds a character that labels may not hold. */
    public static ParsedLabelName parse(String labelString, ConfluenceUser user) {
        if (labelString == null) return null;
        String s = labelString.trim().toLowerCase();
        String prefix = null;
        int colon = s.indexOf(':');
        if (colon > 0) {
            String p = s.substring(0, colon);
            if (p.equals("my") || p.equals("global") || p.equals("team") || p.equals("system")) {
                prefix = p;
                s = s.substring(colon + 1);
            }
        } else if (s.startsWith("~")) {
            return null;
        }
        if (s.isEmpty() || s.length() > MAX_LABEL_NAME_LENGTH || s.chars().anyMatch(Character::isWhitespace)) return null;
        for (char c : INVALID_CHARACTERS.toCharArray()) {
            if (s.indexOf(c) >= 0) return null;
        }
        return new ParsedLabelName(s, prefix, user);
    }

    public static ParsedLabelName parse(String labelString) { return parse(labelString, null); }

    /** The parsed name of an existing label (its name, namespace and owner). */
    public static ParsedLabelName create(Label label) {
        Namespace ns = label.getNamespace() == null ? Namespace.GLOBAL : label.getNamespace();
        return new ParsedLabelName(label.getName(), ns == Namespace.GLOBAL ? null : ns.getPrefix(), label.getOwnerUser());
    }

    public static Label create(String labelString) {
        ParsedLabelName parsed = parse(labelString);
        return parsed == null ? null : parsed.toLabel();
    }

}
