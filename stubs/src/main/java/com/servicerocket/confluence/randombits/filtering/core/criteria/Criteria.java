// Stand-in for the vendor type com.servicerocket.confluence.randombits.filtering.core.criteria.Criteria:
// the criteria of a report query.
package com.servicerocket.confluence.randombits.filtering.core.criteria;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Criteria {
    private final List<Criterion> criteria = new ArrayList<>();

    public Collection<Criterion> getCriteria() {
        return criteria;
    }
}
