// Stand-in for the host's Crowd directory API: a condition of a directory search (a property restriction or a combination).
package com.atlassian.crowd.embedded.api;

public interface SearchRestriction {
}
