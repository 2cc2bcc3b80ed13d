/*
 * Decides whether a parsed SCIM filter holds for the one context given at construction. Comparison
 * and presence leaves resolve their attribute path inside that context and hold when at least one
 * resolved value passes, so a path that resolves to nothing makes the leaf false. The and, or and
 * not nodes combine child results with Java's short-circuit operators, so the right side of an and
 * is not visited once the left is false. The context must be a container, since resolve casts it.
 */
package com.valvotra.scim.patch;

import com.valvotra.scim.filter.ScimFilterBaseVisitor;
import com.valvotra.scim.filter.ScimFilterParser;
import com.valvotra.scim.schema.evaluation.json.MutationContainerContext;
import com.valvotra.scim.schema.evaluation.json.MutationContext;
import com.valvotra.scim.util.StrUtil;

import io.vavr.collection.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Evaluates a filter against one element, e.g. "type eq \"work\"" against one entry of emails.
 * Attribute paths are resolved in the element; a comparison holds when any resolved value
 * satisfies it.
 */
public class AttributeFilterEvaluationVisitor extends ScimFilterBaseVisitor<Boolean> {
    private final MutationContext context;

    public AttributeFilterEvaluationVisitor(MutationContext context) {
        this.context = context;
    }

    private List<MutationContext> resolve(ScimFilterParser.AttrPathContext attrPath) {
        return ((MutationContainerContext) context).resolve(PatchUtil.toPathList(attrPath));
    }

    @Override
    public Boolean visitOperatorExpr(ScimFilterParser.OperatorExprContext ctx) {
        // Lowercased so that EQ and eq reach the value contexts as the same operator.
        String operator = StringUtils.lowerCase(ctx.OPERATOR().getText());
        // Quotes are stripped, so the token "work" in quotes reaches evaluate as work.
        String criteria = StrUtil.unwrap(ctx.CRITERIA().getText(), "\"");
        return resolve(ctx.attrPath()).exists(value -> value.evaluate(operator, criteria));
    }

    @Override
    public Boolean visitPresentExpr(ScimFilterParser.PresentExprContext ctx) {
        // Presence tests the String form of each value, so a value whose text is empty counts as
        // absent.
        return resolve(ctx.attrPath()).exists(value -> StringUtils.isNotEmpty(String.valueOf(value.getValue())));
    }

    @Override
    public Boolean visitAndExpr(ScimFilterParser.AndExprContext ctx) {
        return visit(ctx.expr(0)) && visit(ctx.expr(1));
    }

    @Override
    public Boolean visitOrExpr(ScimFilterParser.OrExprContext ctx) {
        return visit(ctx.expr(0)) || visit(ctx.expr(1));
    }

    @Override
    public Boolean visitNotExpr(ScimFilterParser.NotExprContext ctx) {
        return !visit(ctx.expr());
    }
}
