package com.valvotra.scim;

import io.vavr.collection.List;

/**
 * One page of search results. startIndex is 1-based; totalResults counts all matches, not only
 * this page.
 */
public class SearchResult<T> {
    private final List<T> results;
    private final int startIndex;
    private final int totalResults;

    public SearchResult(List<T> results, int startIndex, int totalResults) {
        this.results = results;
        this.startIndex = startIndex;
        this.totalResults = totalResults;
    }

    public List<T> getResults() {
        return results;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getTotalResults() {
        return totalResults;
    }
}
