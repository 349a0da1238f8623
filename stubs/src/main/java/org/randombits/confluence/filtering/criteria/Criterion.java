// Stand-in for the vendor type org.randombits.confluence.filtering.criteria.Criterion: a test an item
// must pass to be listed in a report.
package org.randombits.confluence.filtering.criteria;

public interface Criterion {
    boolean matches(Object object);
}
