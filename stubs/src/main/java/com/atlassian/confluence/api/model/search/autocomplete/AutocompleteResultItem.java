// Stand-in for the host type com.atlassian.confluence.api.model.search.autocomplete.AutocompleteResultItem: one
// value proposed while typing a CQL clause.
package com.atlassian.confluence.api.model.search.autocomplete;

public class AutocompleteResultItem {
    private final String text;
    private final String id;

    private AutocompleteResultItem(String text, String id) {
        this.text = text;
        this.id = id;
    }
    public static Builder builder() { return new Builder(); }
    public String getText() { return text; }
    public String getId() { return id; }

    public static class Builder {
        private String text;
        private String id;

        public Builder text(String text) { this.text = text; return this; }
        public Builder id(String id) { this.id = id; return this; }
        public AutocompleteResultItem build() { return new AutocompleteResultItem(text, id); }
    }
}
