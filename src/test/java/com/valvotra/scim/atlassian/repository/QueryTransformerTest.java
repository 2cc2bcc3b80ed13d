/*
 * Checks how SCIM search requests become directory queries for users and groups. A translated
 * filter yields an exact property match, and every query except one on id is joined by AND to a
 * has-SCIM-id restriction. Filters that cannot be translated yield none, and each translation
 * attempt moves a counter labelled by its outcome.
 */
package com.valvotra.scim.atlassian.repository;

import static org.junit.jupiter.api.Assertions.*;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction.BooleanLogic;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction.MatchMode;
import com.valvotra.scim.ScimLib;
import com.valvotra.scim.filter.ScimFilter;
import com.valvotra.scim.schema.requests.SearchRequest;

import io.vavr.control.Option;

import org.junit.jupiter.api.Test;

class QueryTransformerTest {
    /**
     * Enterprise manager path, which maps to ksso.scim.ue.managerId.
     */
    private static final String MANAGER = "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:manager.value";
    private final QueryTransformer transformer = new QueryTransformer();

    private static SearchRequest search(String filter) {
        // Start index 1 and count 10; the start index is SCIM's, which counts from 1.
        return new SearchRequest(Option.of(new ScimFilter(filter)), 1, 10);
    }

    private Option<SearchRestriction> users(String filter) {
        return transformer.userQuery(search(filter)).map(EntityQuery::getSearchRestriction);
    }

    private Option<SearchRestriction> groups(String filter) {
        return transformer.groupNameQuery(search(filter)).map(EntityQuery::getSearchRestriction);
    }

    private static boolean isRestriction(SearchRestriction r, String property, MatchMode mode, String value) {
        return r instanceof PropertyRestriction<?> p && p.getProperty().getPropertyName().equals(property)
                && p.getMatchMode() == mode && value.equals(p.getValue());
    }

    /**
     * STARTS_WITH "" on ksso.scim.id matches any entity that has a SCIM id, so it limits results
     * to SCIM-managed entities.
     */
    private static boolean isHasId(SearchRestriction r) {
        return isRestriction(r, "ksso.scim.id", MatchMode.STARTS_WITH, "");
    }

    private static boolean isExact(SearchRestriction r, String property, String value) {
        return isRestriction(r, property, MatchMode.EXACTLY_MATCHES, value);
    }

    /** The restriction that is combined with "has ksso.scim.id". */
    private static SearchRestriction besideHasId(SearchRestriction r) {
        BooleanRestriction and = assertInstanceOf(BooleanRestriction.class, r);
        assertEquals(BooleanLogic.AND, and.getBooleanLogic());
        assertEquals(2, and.getRestrictions().size());
        assertTrue(and.getRestrictions().stream().anyMatch(QueryTransformerTest::isHasId), r::toString);
        return and.getRestrictions().stream().filter(x -> !isHasId(x)).findFirst().orElseThrow();
    }

    /**
     * Sub-restrictions are checked by position, so the filter's order of terms must be kept.
     */
    private static void assertBoolean(SearchRestriction r, BooleanLogic logic, String p1, String v1, String p2, String v2) {
        BooleanRestriction b = assertInstanceOf(BooleanRestriction.class, r);
        assertEquals(logic, b.getBooleanLogic());
        assertEquals(2, b.getRestrictions().size());
        assertTrue(isExact(b.getRestrictions().get(0), p1, v1), r::toString);
        assertTrue(isExact(b.getRestrictions().get(1), p2, v2), r::toString);
    }

    @Test
    void translatesEachAttributeToExactMatch() {
        assertTrue(isExact(besideHasId(users("userName eq \"alice\"").get()), "name", "alice"));
        assertTrue(isExact(besideHasId(users("externalId eq \"idp-1\"").get()), "ksso.scim.extId", "idp-1"));
        assertTrue(isExact(besideHasId(users(MANAGER + " eq \"m1\"").get()), "ksso.scim.ue.managerId", "m1"));
        assertTrue(isExact(besideHasId(groups("displayName eq \"devs\"").get()), "name", "devs"));
        // id needs no has-id restriction beside it
        assertTrue(isExact(users("id eq \"42\"").get(), "ksso.scim.id", "42"));
    }

    @Test
    void andGivesAllOfAndOrGivesAnyOf() {
        assertBoolean(besideHasId(users("userName eq \"a\" and externalId eq \"b\"").get()),
                BooleanLogic.AND, "name", "a", "ksso.scim.extId", "b");
        assertBoolean(besideHasId(users("userName eq \"a\" or externalId eq \"b\"").get()),
                BooleanLogic.OR, "name", "a", "ksso.scim.extId", "b");
    }

    @Test
    void untranslatableFilterGivesNone() {
        // Unknown attributes and the ne, pr, not and value-path forms yield none; one
        // untranslatable side also spoils a whole and/or.
        assertTrue(users("title eq \"x\"").isEmpty());
        assertTrue(users("userName ne \"x\"").isEmpty());
        assertTrue(users("userName pr").isEmpty());
        assertTrue(users("not (userName eq \"x\")").isEmpty());
        assertTrue(users("emails[type eq \"work\"]").isEmpty());
        assertTrue(users("userName eq \"a\" and title eq \"b\"").isEmpty());
        assertTrue(users("userName eq \"a\" or title eq \"b\"").isEmpty());
        // Group queries translate only displayName.
        assertTrue(groups("externalId eq \"x\"").isEmpty());
    }

    @Test
    void operatorIsCaseInsensitive() {
        assertTrue(isExact(besideHasId(users("userName EQ \"alice\"").get()), "name", "alice"));
        assertTrue(isExact(besideHasId(groups("displayName EQ \"devs\"").get()), "name", "devs"));
    }

    @Test
    void startIndexIsZeroBasedAndNoFilterGivesHasId() {
        // Start index 3 in SCIM's 1-based count becomes 2 in the directory's 0-based one; with no
        // filter only the has-id restriction is left.
        EntityQuery<?> query = transformer.userQuery(new SearchRequest(Option.none(), 3, 10)).get();
        assertEquals(2, query.getStartIndex());
        assertTrue(isHasId(query.getSearchRestriction()));
    }

    @Test
    void countsTranslatedAndUntranslatedFilters() {
        // The counter is static and shared with other tests, so the check compares changes against
        // values read first.
        double translated = ScimLib.Metrics.filterTransformationsTotal.labels("true").get();
        double untranslated = ScimLib.Metrics.filterTransformationsTotal.labels("false").get();
        users("userName eq \"a\"");
        assertEquals(translated + 1, ScimLib.Metrics.filterTransformationsTotal.labels("true").get());
        assertEquals(untranslated, ScimLib.Metrics.filterTransformationsTotal.labels("false").get());
        // A group filter that fails to translate moves only the "false" counter.
        groups("title eq \"x\"");
        assertEquals(translated + 1, ScimLib.Metrics.filterTransformationsTotal.labels("true").get());
        assertEquals(untranslated + 1, ScimLib.Metrics.filterTransformationsTotal.labels("false").get());
    }
}
