// Stand-in for the host's Crowd directory API: all-of or any-of a list of restrictions.
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

import java.util.List;
import java.util.stream.Collectors;

/**
 * In this stub BooleanRestriction is a final class, unlike Crowd, where it is an interface
 * implemented by BooleanRestrictionImpl.
 */
public final class BooleanRestriction implements SearchRestriction {
    public enum BooleanLogic {
        AND,
        OR
    }

    private final BooleanLogic booleanLogic;
    private final List<SearchRestriction> restrictions;

    public BooleanRestriction(BooleanLogic booleanLogic, List<SearchRestriction> restrictions) {
        this.booleanLogic = booleanLogic;
        this.restrictions = List.copyOf(restrictions);
    }

    public BooleanLogic getBooleanLogic() {
        return booleanLogic;
    }

    public List<SearchRestriction> getRestrictions() {
        return restrictions;
    }

    @Override
    public String toString() {
        return restrictions.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(" " + booleanLogic + " ", "(", ")"));
    }
}
