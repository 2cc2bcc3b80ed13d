/*
 * Runs ScimRequestReader on hand-built servlet requests and checks how it splits the path, parses
 * the JSON body and reacts to oversized or unknown input. Each request is a dynamic proxy over
 * HttpServletRequest that answers only the calls listed in parse, and the body is served from a
 * byte array.
 */
package com.valvotra.scim;

import static org.junit.jupiter.api.Assertions.*;

import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Either;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class ScimRequestReaderTest {

    /**
     * The content length is passed separately so a test can declare a size the body does not have.
     */
    private static Either<String, ScimRequest> parse(String uri, String body, int contentLength) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        ServletInputStream stream = new ServletInputStream() {
            public int read() { return in.read(); }
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener listener) {}
        };
        // Any method not listed throws UnsupportedOperationException, so a test fails at once if
        // the reader calls anything else on the request.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
                HttpServletRequest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getMethod" -> "POST";
                    case "getRequestURI" -> uri;
                    case "getContextPath" -> "";
                    // The tests expect what follows /scim, e.g. /acme/v2/Users/42, to split into
                    // tenant acme, version v2, resource Users and id 42.
                    case "getServletPath" -> "/scim";
                    case "getParameterMap" -> Map.of();
                    case "getHeaderNames" -> Collections.emptyEnumeration();
                    case "getContentLength" -> contentLength;
                    case "getInputStream" -> stream;
                    case "getCharacterEncoding" -> "UTF-8";
                    default -> throw new UnsupportedOperationException(method.getName());
                });
        return new ScimRequestReader(new HttpServletRequestFacade(request)).parseRequest();
    }

    private static Either<String, ScimRequest> parse(String uri, String body) throws IOException {
        // String length counts chars, which equals the UTF-8 byte count only for ASCII bodies like
        // the ones used here.
        return parse(uri, body, body.length());
    }

    @Test
    void splitsPathIntoTenantVersionResourceAndOptionalId() throws IOException {
        ScimRequest withId = parse("/scim/acme/v2/Users/42", "").get();
        assertEquals("acme", withId.getTenantId());
        assertEquals(ScimResource.USERS, withId.getResource());
        assertEquals("42", withId.getResourceId().get());

        ScimRequest withoutId = parse("/scim/acme/v2/Groups", "").get();
        assertEquals(ScimResource.GROUPS, withoutId.getResource());
        assertTrue(withoutId.getResourceId().isEmpty());

        assertTrue(parse("/scim/acme/v2", "").isLeft());
    }

    @Test
    void invalidJsonBodyIsNoneAndValidOneIsParsed() throws IOException {
        // A body that is not valid JSON still yields a request, just with no parsed body.
        assertTrue(parse("/scim/acme/v2/Users", "{\"userName\": ").get().getJsonBody().isEmpty());
        assertEquals("alice", parse("/scim/acme/v2/Users", "{\"userName\":\"alice\"}").get()
                .getJsonBody().get().getString("userName"));
    }

    @Test
    void declaredContentLengthOver4MiBThrows() throws IOException {
        // Only the declared length matters: a two-byte body declared as 4,194,305 bytes (4 MiB +
        // 1) throws, while exactly 4,194,304 passes.
        assertThrows(IOException.class, () -> parse("/scim/acme/v2/Users", "{}", 4 * 1024 * 1024 + 1));
        assertTrue(parse("/scim/acme/v2/Users", "{}", 4 * 1024 * 1024).isRight());
    }

    @Test
    void unknownResourceThrows() {
        // An unknown resource name surfaces as a thrown IllegalArgumentException rather than as a
        // Left.
        assertThrows(IllegalArgumentException.class, () -> parse("/scim/acme/v2/Widgets", ""));
    }
}
