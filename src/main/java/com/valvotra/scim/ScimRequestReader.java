/*
 * Turns an incoming SCIM HTTP request into either a ScimRequest or an error message. parseRequest
 * splits the internal request path into tenant, version, resource and optional resource id, then
 * reads the body through parseJsonBody. A blank or malformed body becomes an empty Option, while a
 * declared length over the cap throws IOException.
 */
package com.valvotra.scim;

import com.atlassian.json.jsonorg.JSONObject;
import com.google.common.base.Charsets;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.CheckedFunction0;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScimRequestReader {
    private static final Logger log = LoggerFactory.getLogger(ScimRequestReader.class);

    /**
     * 4 MiB, that is 4,194,304 bytes; checked against the declared Content-Length and also used to
     * cap the bytes actually read.
     */
    private static final int MAX_PAYLOAD_LIMIT = 4 * 1024 * 1024;

    private final HttpServletRequestFacade req;

    public ScimRequestReader(HttpServletRequestFacade req) {
        this.req = req;
    }

    public Either<String, ScimRequest> parseRequest() throws IOException {
        HttpRequestInfo requestInfo = new HttpRequestInfo(req);

        log.debug(">>> {} {}, parameterMap:({}), headerMap:({})", requestInfo.getMethod(), requestInfo.getRequestURI(), requestInfo.getParameterMap(), requestInfo.getHeaderMap());

        // StringUtils.split drops empty tokens, so leading or doubled slashes add no parts:
        // "/acme/v2/Users/42" gives [acme, v2, Users, 42].
        String[] parts = StringUtils.split(requestInfo.getInternalRequestURI(), "/");

        if ((parts != null && parts.length >= 3) || (req.getRequestURI() == null)) {
            String tenantId = parts[0];
            ScimVersion scimVersion = ScimVersion.fromString(parts[1]);
            ScimResource scimResource = ScimResource.fromEndpointValue(parts[2]);
            // Only the fourth segment becomes the resource id; any further segments are ignored.
            Option<String> resourceId = (parts.length > 3) ? Option.of(parts[3]) : Option.none();
            Option<JSONObject> jsonBody = parseJsonBody(req);

            ScimRequest scimRequest = new ScimRequest(scimVersion, tenantId, scimResource, resourceId, requestInfo, jsonBody);

            return Either.right(scimRequest);
        } else {
            // strip line breaks before logging to prevent log injection
            final String uri = req.getRequestURI().replaceAll("[\\r?\n]+","");
            log.warn("Bad request URI: {}", uri);
            return Either.left("Bad request URI: " + req.getRequestURI());
        }
    }

    private static Option<JSONObject> parseJsonBody(HttpServletRequestFacade request) throws IOException {
        // Rejects only by declared length; the bounded stream below also stops reading at the
        // limit whatever length was declared.
        if (request.getContentLength() > MAX_PAYLOAD_LIMIT) {
            throw new IOException("Content-length " + request.getContentLength() + " exceeds maximum payload limit: " + MAX_PAYLOAD_LIMIT);
        }

        BoundedInputStream boundedInputStream = new BoundedInputStream(request.getInputStream(), MAX_PAYLOAD_LIMIT);

        // Without a charset on the request, the body is decoded as ISO-8859-1.
        String encoding = Option.of(request.getCharacterEncoding()).getOrElse(Charsets.ISO_8859_1.displayName());
        // Blank bodies yield none; otherwise the text is parsed, a parse failure is logged at warn
        // and also yields none, and flatMap collapses the nested Option into one.
        return Option.of(IOUtils.toString(boundedInputStream, encoding))
                .filter(StringUtils::isNotBlank)
                .peek(body -> {
                    // The body itself is logged only at trace level; at debug only a hint is
                    // written.
                    if (log.isTraceEnabled()) {
                        log.trace("Request body: {}", body);
                    } else {
                        log.debug("<Enable trace log level to see Request body in log>");
                    }
                })
                .map(body -> Try.of((CheckedFunction0<JSONObject> & Serializable) () -> new JSONObject(body))
                        .onFailure(t -> log.warn("Ignoring invalid JSON request body: {}", t.getMessage()))
                        .toOption())
                .flatMap(o -> o);
    }
}
