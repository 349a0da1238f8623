// Stand-in for the vendor type com.servicerocket.confluence.randombits.filtering.core.criteria.Criterion
// (Reporting app, newer package): a test an item must pass to be listed.
package com.servicerocket.confluence.randombits.filtering.core.criteria;

public interface Criterion {
    boolean matches(Object object);
}
