/*
 * Immutable holder for an instruction title, body and display style; the style falls back to INFO
 * when none is given.
 */
package com.brineren.confluence.workflow.model;

public class Instructions {
    private String title;
    private String body;
    private Style style;

    public Instructions(String title, String body, Style style)
    {
        this.title = title;
        this.body = body;
        if (style == null) {
            this.style = Style.DEFAULT;
        } else {
            this.style = style;
        }
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public Style getStyle() {
        return style;
    }

    public enum Style {
        /**
         * Each constant carries a class string that toString returns; TIP shares "success" with
         * SUCCESS, and NOTE shares "info" with INFO.
         */
        GENERIC("generic"),
        ERROR("error"),
        WARNING("warning"),
        SUCCESS("success"),
        INFO("info"),
        TIP("success"),
        NOTE("info"),
        HINT("hint");

        public static Style DEFAULT = INFO;

        private String styleClass;

        Style(String styleClass)
        {
            this.styleClass = styleClass;
        }

        public static Style parse(String name)
        {
            // Matches the constant name case-insensitively, so "tip" gives TIP, whose toString is
            // "success"; an unknown or null name returns null.
            for (Style style : values()) {
                if (style.name().equalsIgnoreCase(name)) {
                    return style;
                }
            }

            return null;
        }

        public String toString() {
            return styleClass;
        }

    }

}
