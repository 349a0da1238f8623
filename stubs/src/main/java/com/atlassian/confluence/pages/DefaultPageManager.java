// Stand-in for the host type com.atlassian.confluence.pages.DefaultPageManager: Confluence's implementation class
// of the page manager (named by loggers).
package com.atlassian.confluence.pages;

public abstract class DefaultPageManager {
}
