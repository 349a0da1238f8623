// Stand-in for the vendor type org.randombits.confluence.filtering.criteria.Criteria: criteria that
// must all (or any) match.
package org.randombits.confluence.filtering.criteria;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Criteria implements Criterion {
    private final boolean matchAll;
    private final List<Criterion> criteria = new ArrayList<>();

    public Criteria(boolean matchAll) {
        this.matchAll = matchAll;
    }

    public void addCriterion(Criterion criterion) {
        criteria.add(criterion);
    }

    public Collection<Criterion> getCriteria() {
        return criteria;
    }

    @Override
    public boolean matches(Object object) {
        for (Criterion criterion : criteria) {
            if (criterion.matches(object) != matchAll) {
                return !matchAll;
            }
        }
        return matchAll;
    }
}
