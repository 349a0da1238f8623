/*
 * Contract for adding a contributor to a page, reading its contributors and clearing them.
 */
package com.brineren.confluence.contributors;

import com.atlassian.confluence.pages.AbstractPage;

public interface ContributorsManager {

    void addContributor(final AbstractPage page, final String user);

    String getContributors(final AbstractPage page);

    void deleteContributors(final AbstractPage page);
}
