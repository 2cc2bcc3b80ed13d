// Stand-in for the host's Crowd directory API: thrown when the directory does not allow an operation.
package com.atlassian.crowd.manager.directory;

public class DirectoryPermissionException extends Exception {
}
