// Stand-in for the host's Crowd directory API: combines restrictions with all-of / any-of.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction.BooleanLogic;

import java.util.Arrays;

public final class Combine {
    private Combine() {
    }

    public static BooleanRestriction allOf(SearchRestriction... restrictions) {
        return new BooleanRestriction(BooleanLogic.AND, Arrays.asList(restrictions));
    }

    public static BooleanRestriction anyOf(SearchRestriction... restrictions) {
        return new BooleanRestriction(BooleanLogic.OR, Arrays.asList(restrictions));
    }
}
