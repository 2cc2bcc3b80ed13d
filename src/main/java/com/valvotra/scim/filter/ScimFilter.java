/*
 * Pairs a raw SCIM filter string with its parse tree. The filter is parsed eagerly in the
 * constructor, so a malformed filter fails when the object is built rather than when it is used.
 */
package com.valvotra.scim.filter;

public class ScimFilter {
    private final String filter;
    private final ScimFilterParser.FilterContext filterContext;

    public ScimFilter(String filter) throws IllegalArgumentException {
        this.filter = filter;
        this.filterContext = FilterContextFactory.parseFilter(filter);
    }

    public String getFilter() {
        return filter;
    }

    public ScimFilterParser.FilterContext getFilterContext() {
        return filterContext;
    }

    @Override
    public String toString() {
        return "ScimFilter{" +
                "filter='" + filter + '\'' +
                '}';
    }
}
