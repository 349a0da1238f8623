package net.customware.confluence.reporting;

import org.randombits.confluence.filtering.criteria.Criteria;
import org.randombits.confluence.filtering.criteria.Criterion;
import org.randombits.facade.Facadable;

/**
 * A false result from addCriterion means a duplicate, so callers can tell whether the criteria
 * changed.
 */
@Facadable
public interface Filterable
{
    
    /**
     * Returns true if the criterion isn't a duplicate.
     */
    public boolean addCriterion( Criterion criterion );

    public Criteria getCriteria();
    
}
