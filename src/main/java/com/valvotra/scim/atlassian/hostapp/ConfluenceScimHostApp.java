package com.valvotra.scim.atlassian.hostapp;

import com.atlassian.crowd.manager.directory.DirectoryManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class ConfluenceScimHostApp extends ScimHostApp {
    private final String version;

    /**
     * @param version the host's version, e.g. "6.12.4" or "7.19.0"
     */
    public ConfluenceScimHostApp(DirectoryManager directoryManager, String version) {
        super(directoryManager);
        this.version = version;
    }

    /**
     * Versions before 6.13 cannot add users to a group in bulk. Only major and minor count, so
     * "6.13.0-m1" is 6.13.
     */
    public boolean isConfluenceAndBelowVersion613() {
        String[] parts = StringUtils.split(StringUtils.defaultString(version), ".-");
        int major = parts.length > 0 ? NumberUtils.toInt(parts[0]) : 0;
        int minor = parts.length > 1 ? NumberUtils.toInt(parts[1]) : 0;
        return major < 6 || (major == 6 && minor < 13);
    }
}
