package com.valvotra.scim.patch;

import com.valvotra.scim.filter.ScimFilterParser;

import io.vavr.collection.List;
import io.vavr.collection.Seq;

import org.antlr.v4.runtime.tree.TerminalNode;
import org.apache.commons.lang3.StringUtils;

public final class PatchUtil {
    private PatchUtil() {}

    /**
     * Splits an attribute path into its segments: "name.givenName" gives [name, givenName], and
     * "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:manager.value" gives [the URN
     * without its last colon, manager, value].
     */
    public static Seq<String> toPathList(ScimFilterParser.AttrPathContext ctx) {
        List<String> names = List.ofAll(ctx.ATTRNAME()).map(TerminalNode::getText);
        if (ctx.SCHEMA() == null) {
            return names;
        }
        return names.prepend(StringUtils.removeEnd(ctx.SCHEMA().getText(), ":"));
    }
}
