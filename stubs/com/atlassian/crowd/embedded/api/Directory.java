// Stand-in for the host's Crowd directory API: the directory the plug-in provisions into.
package com.atlassian.crowd.embedded.api;

public interface Directory {
    long getId();
}
