// Stand-in for the host type com.atlassian.bonnie.Searchable: what the search index holds (pages, blog posts,
// comments, attachments).
package com.atlassian.bonnie;

public interface Searchable {
    long getId();
}
