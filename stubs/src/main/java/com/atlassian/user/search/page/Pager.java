// Stand-in for the host type com.atlassian.user.search.page.Pager: a paged list of results (here: one page holding all).
package com.atlassian.user.search.page;

import java.util.List;

public interface Pager<T> extends Iterable<T> {
    List<T> getCurrentPage();

    void nextPage();

    boolean onLastPage();

    boolean isEmpty();
}
