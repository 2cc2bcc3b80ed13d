package com.valvotra.scim.atlassian.repository;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.valvotra.scim.SearchResult;
import com.valvotra.scim.atlassian.hostapp.ScimHostApp;
import com.valvotra.scim.schema.requests.SearchRequest;

import io.vavr.collection.List;
import io.vavr.control.Option;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a SCIM search in the directory. The query from QueryTransformer starts at startIndex, so
 * the matches before it are counted into the total and count cuts the page.
 */
public class ScimDirectorySearch {
    private static final Logger log = LoggerFactory.getLogger(ScimDirectorySearch.class);

    private final QueryTransformer queryTransformer = new QueryTransformer();
    private final DirectoryManager directoryManager;
    private final Directory directory;
    private final ScimHostApp scimHostApp;

    public ScimDirectorySearch(DirectoryManager directoryManager, Directory directory, ScimHostApp scimHostApp) {
        this.directoryManager = directoryManager;
        this.directory = directory;
        this.scimHostApp = scimHostApp;
    }

    /**
     * A filter that cannot be translated finds nothing.
     */
    public SearchResult<User> searchUsers(SearchRequest req) throws DirectoryNotFoundException, OperationFailedException {
        Option<EntityQuery<User>> query = queryTransformer.userQuery(req);
        List<User> matches = query.isEmpty() ? List.empty() : List.ofAll(scimHostApp.searchUsers(directory.getId(), query.get()));
        return page(req, matches);
    }

    /**
     * A group that disappears between the search and its lookup is left out.
     */
    public SearchResult<Group> searchGroups(SearchRequest req) throws DirectoryNotFoundException, OperationFailedException {
        Option<EntityQuery<String>> query = queryTransformer.groupNameQuery(req);
        List<String> names = query.isEmpty() ? List.empty() : List.ofAll(scimHostApp.searchGroups(directory.getId(), query.get()));
        List<Group> matches = List.empty();
        for (String name : names) {
            try {
                matches = matches.append(directoryManager.findGroupByName(directory.getId(), name));
            } catch (GroupNotFoundException e) {
                log.debug("Group disappeared during search: " + name);
            }
        }
        return page(req, matches);
    }

    /**
     * Nothing found from startIndex on reports a total of 0.
     */
    private static <T> SearchResult<T> page(SearchRequest req, List<T> matchesFromStartIndex) {
        int totalResults = matchesFromStartIndex.isEmpty() ? 0 : req.getStartIndex() - 1 + matchesFromStartIndex.size();
        return new SearchResult<>(matchesFromStartIndex.take(req.getCount()), req.getStartIndex(), totalResults);
    }
}
