// Stand-in for the vendor type net.customware.reporting.core.query.AbstractQuery (Reporting app, newer
// package): a query whose subclass adds the items that pass the criteria.
package net.customware.reporting.core.query;

import com.servicerocket.confluence.randombits.filtering.core.criteria.Criteria;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractQuery<T> implements Query<T> {
    private final boolean matchAll;
    private final Criteria criteria = new Criteria();

    protected AbstractQuery(boolean matchAll) throws QueryException {
        this.matchAll = matchAll;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    protected abstract void findItems(List<T> items, Criteria criteria) throws QueryException;

    @Override
    public List<T> execute() throws QueryException {
        List<T> items = new ArrayList<>();
        findItems(items, criteria);
        return items;
    }
}
