/*
 * Serves SCIM requests. service parses the request, finds or makes the tenant's repository,
 * dispatches by method and by whether an id is present, and writes the resulting JSON with send.
 * Parse failures, validation errors, repository errors and other runtime failures all end as SCIM
 * error responses, each with its own status. Repositories are kept per tenant id for the servlet's
 * life, and after every dispatched request the tenant's repository is asked to consider writing
 * its cache file.
 */
package com.valvotra.scim.atlassian;

import com.atlassian.cache.CacheManager;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.valvotra.scim.ScimErrorType;
import com.valvotra.scim.ScimRequest;
import com.valvotra.scim.ScimRequestReader;
import com.valvotra.scim.ScimResource;
import com.valvotra.scim.SearchResult;
import com.valvotra.scim.atlassian.hostapp.ScimHostApp;
import com.valvotra.scim.atlassian.repository.AtlassianUserRepository;
import com.valvotra.scim.atlassian.repository.AtlassianUserRepositoryException;
import com.valvotra.scim.patch.PatchOperation;
import com.valvotra.scim.patch.PatchRequest;
import com.valvotra.scim.schema.requests.CreateGroupRequest;
import com.valvotra.scim.schema.requests.CreateUserRequest;
import com.valvotra.scim.schema.requests.MembershipRequest;
import com.valvotra.scim.schema.requests.ReplaceGroupRequest;
import com.valvotra.scim.schema.requests.ReplaceUserRequest;
import com.valvotra.scim.schema.requests.SearchRequest;
import com.valvotra.scim.schema.validation.ValidationError;
import com.valvotra.scim.schema.vo.ScimJson;
import com.valvotra.scim.schema.vo.ScimUser;

import io.vavr.collection.Seq;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Validation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SCIM endpoint the host serves: /{tenant}/{version}/{Users|Groups}[/{id}] below the servlet
 * path. Each tenant has its own repository and attribute cache file.
 */
public class ScimServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(ScimServlet.class);

    /**
     * Set as the content type only when a response has a body; a 204 after a delete sends none.
     */
    private static final String CONTENT_TYPE = "application/scim+json";
    private static final String LIST_RESPONSE_SCHEMA = "urn:ietf:params:scim:api:messages:2.0:ListResponse";
    private static final String ERROR_SCHEMA = "urn:ietf:params:scim:api:messages:2.0:Error";

    private final TransactionTemplate txTemplate;
    private final Directory directory;
    private final ScimHostApp scimHostApp;
    private final CacheManager cacheManager;
    private final File cacheFolder;
    private final boolean linkUsersOnCreate;
    /**
     * Holds one repository per tenant id and never removes them; computeIfAbsent runs
     * createRepository at most once per tenant, even when first requests arrive together.
     */
    private final Map<String, AtlassianUserRepository> repositories = new ConcurrentHashMap<>();

    public ScimServlet(TransactionTemplate txTemplate,
                       Directory directory,
                       ScimHostApp scimHostApp,
                       CacheManager cacheManager,
                       File cacheFolder,
                       boolean linkUsersOnCreate) {
        this.txTemplate = txTemplate;
        this.directory = directory;
        this.scimHostApp = scimHostApp;
        this.cacheManager = cacheManager;
        this.cacheFolder = cacheFolder;
        this.linkUsersOnCreate = linkUsersOnCreate;
    }

    /**
     * A tenant's repository is made on its first request and warmed from the cache file or, when
     * there is none, from the directory.
     */
    private AtlassianUserRepository createRepository(String tenantId) {
        // For example, tenant "acme" uses the file "scim-user-attributes-acme" in the cache
        // folder.
        File cacheFile = new File(cacheFolder, "scim-user-attributes-" + tenantId);
        AtlassianUserRepository repository = new AtlassianUserRepository(txTemplate, directory, scimHostApp, tenantId, cacheManager, cacheFile, linkUsersOnCreate);
        // Runs inside computeIfAbsent, so the first request for a tenant waits for this warm-up,
        // and other computeIfAbsent calls for the same tenant wait with it.
        repository.readAllUsersIntoCache(true);
        return repository;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Either<String, ScimRequest> parsed;
        try {
            // An IllegalArgumentException while parsing is answered 404 and an IOException 413,
            // both without a scimType; a Left result becomes 400 invalidSyntax below.
            parsed = new ScimRequestReader(new HttpServletRequestFacade(req)).parseRequest();
        } catch (IllegalArgumentException e) {
            send(resp, error(404, null, e.getMessage()));
            return;
        } catch (IOException e) {
            send(resp, error(413, null, e.getMessage()));
            return;
        }
        if (parsed.isLeft()) {
            send(resp, error(400, ScimErrorType.INVALID_SYNTAX, parsed.getLeft()));
            return;
        }
        ScimRequest scimRequest = parsed.get();
        // The repository is looked up before dispatch, so a request that later fails validation
        // still creates its tenant's repository.
        AtlassianUserRepository repository = repositories.computeIfAbsent(scimRequest.getTenantId(), this::createRepository);
        try {
            send(resp, dispatch(repository, scimRequest));
        } catch (AtlassianUserRepositoryException e) {
            // Caught ahead of RuntimeException, its superclass, so a repository failure keeps its
            // own HTTP status and message instead of becoming a 500.
            send(resp, error(e.getError().getHttpStatus(), null, e.getMessage()));
        } catch (RuntimeException e) {
            // The log line carries only the request's path parts, from ScimRequest.toString.
            log.error("SCIM request failed: " + scimRequest, e);
            send(resp, error(500, null, e.getMessage()));
        } finally {
            // Runs after successful and failed dispatches alike, but not after a parse failure,
            // because those return before a repository is chosen.
            repository.considerCacheFileWrite();
        }
    }

    /**
     * Without an id, only GET (search) and POST (create) are handled; with an id, GET, PUT, PATCH
     * and DELETE are. Any other pair falls through to 405, for example DELETE on /acme/v2/Users
     * with no id.
     */
    private Response dispatch(AtlassianUserRepository repository, ScimRequest req) {
        String method = req.getRequestInfo().getMethod();
        boolean users = req.getResource() == ScimResource.USERS;
        Option<JSONObject> body = req.getJsonBody();
        if (req.getResourceId().isEmpty()) {
            if ("GET".equals(method)) {
                // Invalid search parameters give 400 through invalid; valid ones give a 200 list
                // response built from the repository's page of users or groups.
                return SearchRequest.fromParameters(req.getRequestInfo().getParameterMap()).fold(ScimServlet::invalid, search -> users
                        ? listResponse(repository.searchUsers(search), ScimJson::user)
                        : listResponse(repository.searchGroups(search), ScimJson::group));
            }
            if ("POST".equals(method)) {
                // The body is validated first; a valid create answers 201 with the JSON of the
                // resource the repository returns.
                return users
                        ? CreateUserRequest.fromJson(body).fold(ScimServlet::invalid, user -> new Response(201, ScimJson.user(repository.createUser(user))))
                        : CreateGroupRequest.fromJson(body).fold(ScimServlet::invalid, group -> new Response(201, ScimJson.group(repository.createGroup(group))));
            }
        } else {
            String id = req.getResourceId().get();
            switch (method) {
                case "GET":
                    // An id that the repository does not find gives 404 through found.
                    return found(users ? repository.getUserById(id).map(ScimJson::user) : repository.getGroupById(id).map(ScimJson::group), id);
                case "PUT":
                    // The path id is passed to the validation along with the body, and a valid
                    // replace answers 200 with the replaced resource.
                    return users
                            ? ReplaceUserRequest.fromJson(id, body).fold(ScimServlet::invalid, user -> new Response(200, ScimJson.user(repository.replaceUser(user))))
                            : ReplaceGroupRequest.fromJson(id, body).fold(ScimServlet::invalid, group -> new Response(200, ScimJson.group(repository.replaceGroup(group))));
                case "PATCH":
                    return users ? patchUser(repository, id, body) : patchGroup(repository, id, body);
                case "DELETE":
                    boolean deleted = users ? repository.deleteUserById(id) : repository.deleteGroupById(id);
                    // A delete that succeeds answers 204 with no body; false from the repository
                    // gives 404.
                    return deleted ? new Response(204, null) : notFound(id);
                default:
                    break;
            }
        }
        // The error message names the method and the full request URI.
        return error(405, null, "Not supported: " + method + " " + req.getRequestInfo().getRequestURI());
    }

    /**
     * The operations are applied to the user's JSON, which then replaces the user.
     */
    private static Response patchUser(AtlassianUserRepository repository, String id, Option<JSONObject> body) {
        // Existence is checked first, so an unknown id gives 404 rather than a validation error
        // about the body.
        Option<ScimUser> user = repository.getUserById(id);
        if (user.isEmpty()) {
            return notFound(id);
        }
        // Parses the operations, applies them all to the user's current JSON, and validates the
        // result as a replace for the path id; the first failing step's errors end the chain and
        // become 400, and only a valid result reaches replaceUser.
        return PatchRequest.parse(body)
                .flatMap(operations -> PatchRequest.applyAll(operations, ScimJson.user(user.get())))
                .flatMap(patched -> ReplaceUserRequest.fromJson(id, Option.of(patched)))
                .fold(ScimServlet::invalid, replace -> new Response(200, ScimJson.user(repository.replaceUser(replace))));
    }

    /**
     * Operations on members become membership requests; the others are applied to the group's
     * JSON afterwards, which then replaces the group.
     */
    private static Response patchGroup(AtlassianUserRepository repository, String id, Option<JSONObject> body) {
        if (repository.getGroupById(id).isEmpty()) {
            return notFound(id);
        }
        // Each operation is split with the group id. Validation.sequence gathers either every
        // split or every error, so one bad operation rejects the PATCH before any membership
        // changes.
        Validation<Seq<ValidationError>, Seq<Either<PatchOperation, MembershipRequest>>> split = PatchRequest.parse(body)
                .flatMap(operations -> Validation.sequence(operations.map(operation -> operation.splitOutMembershipOp(id))));
        if (split.isInvalid()) {
            return invalid(split.getError());
        }
        // Membership requests are applied before the other operations; if those then fail
        // validation, the response is 400 but the membership changes stay.
        repository.updateMemberships(split.get().filter(Either::isRight).map(Either::get));
        Seq<PatchOperation> others = split.get().filter(Either::isLeft).map(Either::getLeft);
        if (others.nonEmpty()) {
            // The group is read again after the membership update, so the remaining operations
            // apply to JSON that already shows the new members.
            Validation<Seq<ValidationError>, ReplaceGroupRequest> replace = PatchRequest.applyAll(others, ScimJson.group(repository.getGroupById(id).get()))
                    .flatMap(patched -> ReplaceGroupRequest.fromJson(id, Option.of(patched)));
            if (replace.isInvalid()) {
                return invalid(replace.getError());
            }
            repository.replaceGroup(replace.get());
        }
        // Reads the group a third time, so the response shows both membership and attribute
        // changes; if the group is gone by now the answer is 404.
        return found(repository.getGroupById(id).map(ScimJson::group), id);
    }

    private static <T> Response listResponse(SearchResult<T> result, Function<T, JSONObject> toJson) {
        JSONArray resources = new JSONArray();
        result.getResults().forEach(resource -> resources.put(toJson.apply(resource)));
        // itemsPerPage is this page's size and totalResults counts all matches; for example, 3
        // results from startIndex 11 with 13 matches give itemsPerPage 3, totalResults 13.
        return new Response(200, new JSONObject()
                .put("schemas", new JSONArray().put(LIST_RESPONSE_SCHEMA))
                .put("totalResults", result.getTotalResults())
                .put("startIndex", result.getStartIndex())
                .put("itemsPerPage", result.getResults().size())
                .put("Resources", resources));
    }

    private static Response found(Option<JSONObject> resource, String id) {
        return resource.map(json -> new Response(200, json)).getOrElse(() -> notFound(id));
    }

    private static Response notFound(String id) {
        return error(404, null, "Resource " + id + " not found");
    }

    private static Response invalid(Seq<ValidationError> errors) {
        // errors must not be empty, because head() throws on an empty Seq. The scimType comes from
        // the first error only, while detail joins every description, e.g. two errors "a" and "b"
        // give "a; b".
        return error(400, errors.head().getErrorType(), errors.map(ValidationError::getDescription).mkString("; "));
    }

    private static Response error(int status, ScimErrorType scimType, String detail) {
        // The body's status is written as a string, while the HTTP status line carries the same
        // number.
        JSONObject json = new JSONObject()
                .put("schemas", new JSONArray().put(ERROR_SCHEMA))
                .put("status", String.valueOf(status))
                .put("detail", detail);
        // scimType is added only when given; the 404, 405, 413 and 500 responses here pass null
        // and leave it out.
        if (scimType != null) {
            json.put("scimType", scimType.getScimType());
        }
        return new Response(status, json);
    }

    private static void send(HttpServletResponse resp, Response response) throws IOException {
        resp.setStatus(response.status);
        // A null body, as in the 204 for a delete, sends only the status, with no content type or
        // encoding.
        if (response.body != null) {
            resp.setContentType(CONTENT_TYPE);
            resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
            resp.getWriter().write(response.body.toString());
        }
    }

    private static final class Response {
        private final int status;
        private final JSONObject body;

        private Response(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }
}
