/*
 * Holds one parsed SCIM request: the path parts (tenant, version, resource and optional id), the
 * copied HTTP request data and the optional JSON body. All fields are final and only read after
 * construction. ScimServlet chooses the operation from the resource, whether an id is present, and
 * the request method.
 */
package com.valvotra.scim;

import com.atlassian.json.jsonorg.JSONObject;

import io.vavr.control.Option;

/**
 * One SCIM request as read from the path tenant/version/resource[/id] and the optional JSON body.
 */
public class ScimRequest {
    private final ScimVersion version;
    private final String tenantId;
    private final ScimResource resource;
    /**
     * Empty for collection requests such as a search or a create; present when the path carries an
     * id, which GET, PUT, PATCH and DELETE on one resource need.
     */
    private final Option<String> resourceId;
    private final HttpRequestInfo requestInfo;
    private final Option<JSONObject> jsonBody;

    public ScimRequest(ScimVersion version,
                       String tenantId,
                       ScimResource resource,
                       Option<String> resourceId,
                       HttpRequestInfo requestInfo,
                       Option<JSONObject> jsonBody) {
        this.version = version;
        this.tenantId = tenantId;
        this.resource = resource;
        this.resourceId = resourceId;
        this.requestInfo = requestInfo;
        this.jsonBody = jsonBody;
    }

    public String getTenantId() {
        return tenantId;
    }

    public ScimResource getResource() {
        return resource;
    }

    public Option<String> getResourceId() {
        return resourceId;
    }

    public HttpRequestInfo getRequestInfo() {
        return requestInfo;
    }

    public Option<JSONObject> getJsonBody() {
        return jsonBody;
    }

    @Override
    public String toString() {
        // Leaves out the request info and the body, so logging a failed request shows only its
        // path parts.
        return "ScimRequest{" +
                "version=" + version +
                ", tenantId='" + tenantId + '\'' +
                ", resource=" + resource +
                ", resourceId=" + resourceId +
                '}';
    }
}
