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
        if (!(context instanceof MutationContainerContext)) {
            return List.empty();
        }
        return ((MutationContainerContext) context).resolve(PatchUtil.toPathList(attrPath));
    }

    @Override
    public Boolean visitFilter(ScimFilterParser.FilterContext ctx) {
        return visit(ctx.expr());
    }

    @Override
    public Boolean visitOperatorExpr(ScimFilterParser.OperatorExprContext ctx) {
        String operator = StringUtils.lowerCase(ctx.OPERATOR().getText());
        String criteria = StrUtil.unwrap(ctx.CRITERIA().getText(), "\"");
        return resolve(ctx.attrPath()).exists(value -> value.evaluate(operator, criteria));
    }

    @Override
    public Boolean visitPresentExpr(ScimFilterParser.PresentExprContext ctx) {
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

    @Override
    public Boolean visitParenExpr(ScimFilterParser.ParenExprContext ctx) {
        return visit(ctx.expr());
    }

    /**
     * A nested value filter, e.g. emails[type eq "work"], holds when any element matches.
     */
    @Override
    public Boolean visitAttrFilterExpr(ScimFilterParser.AttrFilterExprContext ctx) {
        return resolve(ctx.attrPath())
                .filter(mc -> mc instanceof MutationContainerContext)
                .exists(mc -> !((MutationContainerContext) mc).getByValueSelectionFilter(ctx.expr()).isEmpty());
    }
}
