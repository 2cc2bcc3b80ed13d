/*
 * Copies the method, request URI, parameters and headers out of a request facade once, when it is
 * built, so the SCIM layer later reads plain values and maps instead of the live request. The
 * internal URI is the request URI with the context path and servlet path stripped. The parameter
 * and header maps keep the order in which the request reports them.
 */
package com.valvotra.scim;

import com.obtetro.servlet.http.HttpServletRequestFacade;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The parts of the servlet request that the SCIM layer reads: method, URI, parameters and headers.
 */
public class HttpRequestInfo {
    private final String method;
    private final String requestURI;
    private final String internalRequestURI;
    private final Map<String, List<String>> parameterMap = new LinkedHashMap<>();
    /**
     * Holds one value per header name, as getHeader returns it; keys keep the case the request
     * reports, and lookups in this LinkedHashMap are case-sensitive.
     */
    private final Map<String, String> headerMap = new LinkedHashMap<>();

    public HttpRequestInfo(HttpServletRequestFacade req) {
        this.method = req.getMethod();
        this.requestURI = req.getRequestURI();
        // The path below the servlet, e.g. "/scim/acme/v2/Users/42" under servlet path "/scim"
        // gives "/acme/v2/Users/42".
        String prefix = StringUtils.defaultString(req.getContextPath()) + StringUtils.defaultString(req.getServletPath());
        // A null context or servlet path adds nothing to the prefix, and removeStart returns the
        // URI unchanged when it does not start with the prefix.
        this.internalRequestURI = StringUtils.removeStart(requestURI, prefix);
        req.getParameterMap().forEach((name, values) -> parameterMap.put(name, List.of(values)));
        Collections.list(req.getHeaderNames()).forEach(name -> headerMap.put(name, req.getHeader(name)));
    }

    public String getMethod() {
        return method;
    }

    public String getRequestURI() {
        return requestURI;
    }

    public String getInternalRequestURI() {
        return internalRequestURI;
    }

    public Map<String, List<String>> getParameterMap() {
        // Returns the map itself, not a copy, so changes a caller makes are seen by every later
        // reader of this request.
        return parameterMap;
    }

    public Map<String, String> getHeaderMap() {
        return headerMap;
    }
}
