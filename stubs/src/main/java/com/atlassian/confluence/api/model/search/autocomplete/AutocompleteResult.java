// Stand-in for the host type com.atlassian.confluence.api.model.search.autocomplete.AutocompleteResult: values
// proposed while typing a CQL clause (suggested before typing, matching after).
package com.atlassian.confluence.api.model.search.autocomplete;

import java.util.Collections;
import java.util.List;

public class AutocompleteResult {
    private final List<AutocompleteResultItem> suggestedResults;
    private final List<AutocompleteResultItem> searchResults;

    private AutocompleteResult(List<AutocompleteResultItem> suggestedResults, List<AutocompleteResultItem> searchResults) {
        this.suggestedResults = suggestedResults;
        this.searchResults = searchResults;
    }
    public static Builder builder() { return new Builder(); }
    public List<AutocompleteResultItem> getSuggestedResults() { return suggestedResults; }
    public List<AutocompleteResultItem> getSearchResults() { return searchResults; }

    public static class Builder {
        private List<AutocompleteResultItem> suggestedResults = Collections.emptyList();
        private List<AutocompleteResultItem> searchResults = Collections.emptyList();

        public Builder suggestedResults(List<AutocompleteResultItem> items) { this.suggestedResults = items; return this; }
        public Builder searchResults(List<AutocompleteResultItem> items) { this.searchResults = items; return this; }
        public AutocompleteResult build() { return new AutocompleteResult(suggestedResults, searchResults); }
    }
}
