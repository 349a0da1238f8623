// Stand-in for the host type com.atlassian.crowd.search.query.entity.restriction.BooleanRestrictionImpl.
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class BooleanRestrictionImpl implements BooleanRestriction {
    private final BooleanLogic booleanLogic;
    private final Collection<SearchRestriction> restrictions;

    public BooleanRestrictionImpl(BooleanLogic booleanLogic, SearchRestriction... restrictions) {
        this(booleanLogic, Arrays.asList(restrictions));
    }

    public BooleanRestrictionImpl(BooleanLogic booleanLogic, Collection<SearchRestriction> restrictions) {
        this.booleanLogic = booleanLogic;
        this.restrictions = new ArrayList<>(restrictions);
    }

    @Override
    public BooleanLogic getBooleanLogic() { return booleanLogic; }

    @Override
    public Collection<SearchRestriction> getRestrictions() { return restrictions; }

    @Override
    public String toString() { return booleanLogic + restrictions.toString(); }
}
