/*
 * Builds Crowd entity queries for users and group names from a SCIM search request's parsed
 * filter. transform runs a fresh visitor over the filter tree; the visitor maps each leaf
 * comparison to a property restriction and joins leaves with allOf or anyOf, giving none as soon
 * as any part is unsupported. Unless the filter constrains the SCIM id, the result is ANDed with a
 * restriction on the ksso.scim.id property, and with no filter that restriction is used alone.
 * Paging starts at the request's start index shifted to 0-based, with no result cap, and each call
 * increments a success or failure counter.
 */
package com.valvotra.scim.atlassian.repository;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.search.query.entity.restriction.PropertyUtils;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.valvotra.scim.ScimLib;
import com.valvotra.scim.filter.ScimFilterBaseVisitor;
import com.valvotra.scim.filter.ScimFilterParser;
import com.valvotra.scim.patch.PatchUtil;
import com.valvotra.scim.schema.requests.CreateUserRequest;
import com.valvotra.scim.schema.requests.SearchRequest;
import com.valvotra.scim.util.StrUtil;

import io.prometheus.client.Counter;
import io.vavr.Tuple;
import io.vavr.Tuple3;
import io.vavr.control.Option;

import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryTransformer {
    private static final Logger log = LoggerFactory.getLogger(QueryTransformer.class);

    /**
     * startingWith the empty string is satisfied by any value, so this keeps entities that carry a
     * ksso.scim.id property; it is added to every query unless the filter already restricts on id.
     */
    static final PropertyRestriction<String> SCIM_ID_NOT_NULL_RESTRICTION =
            Restriction.on(PropertyUtils.ofTypeString("ksso.scim.id")).startingWith("");

    /**
     * Transforms the SCIM filter of a search request into a Crowd user query.
     * Only "eq" comparisons on supported attributes, combined with "and" / "or", are translated;
     * any other filter yields an empty result.
     */
    public Option<EntityQuery<User>> userQuery(SearchRequest req) {
        return transform(req, QueryBuilder.queryFor(User.class, EntityDescriptor.user()), new UserTransformerVisitor());
    }

    public Option<EntityQuery<String>> groupNameQuery(SearchRequest req) {
        return transform(req, QueryBuilder.queryFor(String.class, EntityDescriptor.group()), new GroupTransformerVisitor());
    }

    private <T> Option<EntityQuery<T>> transform(
            SearchRequest req,
            QueryBuilder.PartialEntityQuery<T> partialBuilder,
            TransformerVisitor visitor) {

        // SCIM start indexes are 1-based, so startIndex 1 becomes offset 0 and 11 becomes 10.
        final int startIndex = req.getStartIndex() - 1; // convert to 0-origin indexing

        Option<EntityQuery<T>> entityQuery = req.getFilter()
                .peek(filter -> log.debug("Transforming query filter: {}", filter.getFilter()))
                .map(filter -> filter.getFilterContext())
                .map(filterContext -> {
                    // A filter that is present but untranslatable yields none here and does not
                    // fall back to the unfiltered query below; hasIdRestriction is read only after
                    // visit has run, since visiting is what sets it.
                    return visitor.visit(filterContext).map(sr -> partialBuilder
                            .with(visitor.hasIdRestriction() ? sr : Combine.allOf(SCIM_ID_NOT_NULL_RESTRICTION, sr))
                            .startingAt(startIndex)
                            .returningAtMost(EntityQuery.ALL_RESULTS));
                })
                .getOrElse(() ->
                        Option.of(partialBuilder.with(SCIM_ID_NOT_NULL_RESTRICTION)
                            .startingAt(startIndex)
                            .returningAtMost(EntityQuery.ALL_RESULTS)));

        // The counter label is "true" or "false"; a request with no filter counts as a success.
        boolean success = !entityQuery.isEmpty();
        ScimLib.Metrics.filterTransformationsTotal.labels(String.valueOf(success)).inc();

        return entityQuery;
    }

    private static class UserTransformerVisitor extends TransformerVisitor {

        // Map user attributes
        @Override
        public Option<? extends SearchRestriction> visitOperatorExpr(ScimFilterParser.OperatorExprContext ctx) {
            Tuple3<String, String, String> args = unwrapArgs(ctx);

            // Attribute names are compared case-sensitively, while the operator is lowercased so
            // "EQ" and "eq" behave alike; the criteria value is passed as given.
            if (StringUtils.equals("userName", args._1)) {
                return createPropertyRestriction(UserTermKeys.USERNAME, StringUtils.lowerCase(args._2), args._3);
            }

            // Matches the dotted path built by unwrapArgs: CreateUserRequest.ENTERPRISE_SCHEMA
            // followed by .manager.value.
            if (StringUtils.equals(String.format("%s.%s.%s", CreateUserRequest.ENTERPRISE_SCHEMA, "manager", "value"), args._1) ) {
                return createPropertyRestriction(PropertyUtils.ofTypeString("ksso.scim.ue.managerId"), StringUtils.lowerCase(args._2), args._3);
            }

            if (StringUtils.equals( "externalId", args._1) ) {
                return createPropertyRestriction(PropertyUtils.ofTypeString("ksso.scim.extId"), StringUtils.lowerCase(args._2), args._3);
            }

            // Anything else, including "id", is handled by the base visitor.
            return super.visitOperatorExpr(ctx);
        }
    }

    private static class GroupTransformerVisitor extends TransformerVisitor {
        @Override
        public Option<? extends SearchRestriction> visitOperatorExpr(ScimFilterParser.OperatorExprContext ctx) {
            Tuple3<String, String, String> args = unwrapArgs(ctx);

            // Group displayName maps to the Crowd group name term.
            if (StringUtils.equals("displayName", args._1)) {
                return createPropertyRestriction(GroupTermKeys.NAME, StringUtils.lowerCase(args._2), args._3);
            }

            return super.visitOperatorExpr(ctx);
        }
    }

    /**
     * Returns none from any node it cannot translate; because and/or only combine when both sides
     * are defined, one unsupported leaf makes the whole filter none.
     */
    private static abstract class TransformerVisitor extends ScimFilterBaseVisitor<Option<? extends SearchRestriction>> {

        /**
         * Set as a side effect of visiting. One visitor is created per transform call, so state
         * does not leak between requests. An "or" puts it back as it was before its branches, since
         * an id in one branch does not restrict the other.
         */
        private boolean hasIdRestriction = false;

        /**
         * Flattens the attribute path from PatchUtil.toPathList into a dot-joined name, and
         * returns it with the operator text and the criteria text passed through StrUtil.unwrap
         * with a double quote.
         */
        Tuple3<String, String, String> unwrapArgs(ScimFilterParser.OperatorExprContext ctx) {
            String attrName = PatchUtil.toPathList(ctx.attrPath())
                    .mkString(".");
            String operator = ctx.OPERATOR().getText();
            String criteria = StrUtil.unwrap(ctx.CRITERIA().getText(), "\"");

            return Tuple.of(attrName, operator, criteria);
        }

        @Override
        public Option<? extends SearchRestriction> visitOperatorExpr(ScimFilterParser.OperatorExprContext ctx) {
            Tuple3<String, String, String> args = unwrapArgs(ctx);

            // The base visitor handles only id; subclasses check their own attributes first and
            // delegate here.
            if (StringUtils.equals("id",  args._1)) {
                hasIdRestriction = true;
                return createPropertyRestriction(PropertyUtils.ofTypeString("ksso.scim.id"), StringUtils.lowerCase(args._2), args._3);
            }

            return Option.none();
        }

        public boolean hasIdRestriction() {
            return hasIdRestriction;
        }

        @Override
        public Option<? extends SearchRestriction> visitFilter(ScimFilterParser.FilterContext ctx) {
            // Skips the root filter node and visits its single expression.
            return super.visit(ctx.expr());
        }

        @Override
        public Option<? extends SearchRestriction> visitAndExpr(ScimFilterParser.AndExprContext ctx) {
            // Both sides are visited even if the left one is none, so an id on either side still
            // sets the flag; e.g. id eq "x" and userName eq "y" keeps it true and no extra SCIM-id
            // restriction is added.
            Option<? extends SearchRestriction> left = visit(ctx.expr(0));
            Option<? extends SearchRestriction> right = visit(ctx.expr(1));

            return left.map(l -> right.map(r -> Combine.allOf(l, r))).flatMap(Function.identity());
        }

        @Override
        public Option<? extends SearchRestriction> visitOrExpr(ScimFilterParser.OrExprContext ctx) {
            // Example: id eq "x" or userName eq "y" restores the flag to false, so the SCIM-id
            // restriction is still ANDed on, since the userName branch alone does not constrain
            // id.
            boolean hadIdRestriction = hasIdRestriction;
            Option<? extends SearchRestriction> left = visit(ctx.expr(0));
            Option<? extends SearchRestriction> right = visit(ctx.expr(1));
            hasIdRestriction = hadIdRestriction;

            return left.map(l -> right.map(r -> Combine.anyOf(l, r))).flatMap(Function.identity());
        }

        // presence (has value) operator is not supported
        @Override
        public Option<? extends SearchRestriction> visitPresentExpr(ScimFilterParser.PresentExprContext ctx) {
            return Option.none();
        }

        // not expression is not supported
        @Override
        public Option<? extends SearchRestriction> visitNotExpr(ScimFilterParser.NotExprContext ctx) {
            return Option.none();
        }

        // attribute filter is not supported
        @Override
        public Option<? extends SearchRestriction> visitAttrFilterExpr(ScimFilterParser.AttrFilterExprContext ctx) {
            return Option.none();
        }

        /**
         * Determine which Restriction to generate given an operator
         */
        <V> Option<PropertyRestriction<V>> createPropertyRestriction(Property<V> property, String operator, V value) {
            // Only "eq" produces an exact-match restriction; any other operator returns none,
            // which makes the enclosing filter none too.
            Restriction.RestrictionWithProperty<V> restriction = Restriction.on(property);

            if (StringUtils.equals("eq", operator)) {
                return Option.of(restriction.exactlyMatching(value));
            }

            // no support for other operators
            return Option.none();
        }
    }
}
