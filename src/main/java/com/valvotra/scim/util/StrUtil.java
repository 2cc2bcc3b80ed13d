package com.valvotra.scim.util;

import org.apache.commons.lang3.StringUtils;

public final class StrUtil {
    private StrUtil() {}

    /**
     * Strips one wrapper from both ends, e.g. unwrap("\"work\"", "\"") gives "work". A value that
     * is not wrapped at both ends comes back unchanged.
     */
    public static String unwrap(String value, String wrapper) {
        return StringUtils.unwrap(value, wrapper);
    }
}
