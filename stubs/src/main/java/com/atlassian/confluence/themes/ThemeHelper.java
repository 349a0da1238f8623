// Stand-in for the host type com.atlassian.confluence.themes.ThemeHelper: what an action's views may ask, such as
// rendering a macro in wiki markup.
package com.atlassian.confluence.themes;

public interface ThemeHelper {
    String renderConfluenceMacro(String wikiMarkup);
}
