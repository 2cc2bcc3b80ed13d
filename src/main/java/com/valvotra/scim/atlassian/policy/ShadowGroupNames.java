/*
 * Derives the stored group name from a prefix and a display name, and tests case-insensitively
 * whether a name starts with a prefix. storageName keeps prefix plus display name when that fits
 * in MAX_NAME_LENGTH; otherwise it truncates the display name and appends the separator and the
 * first 12 hex characters of a SHA-256 digest of the whole lowercased display name.
 */
package com.valvotra.scim.atlassian.policy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class ShadowGroupNames {
    private ShadowGroupNames() {}

    public static final int MAX_NAME_LENGTH = 255;
    public static final int MAX_PREFIX_LENGTH = 64;

    private static final int HASH_LENGTH = 12;
    private static final char HASH_SEPARATOR = '~';

    public static String storageName(String prefix, String displayName) {
        String candidate = prefix + displayName;
        if (candidate.length() <= MAX_NAME_LENGTH) {
            return candidate;
        }
        String hash = sha256Hex(displayName.toLowerCase(Locale.ENGLISH)).substring(0, HASH_LENGTH);
        // Reserves room for the hash and the separator: with a 10-character prefix, keep is 255 -
        // 10 - 12 - 1 = 232, so the result is exactly 255 characters.
        int keep = MAX_NAME_LENGTH - prefix.length() - HASH_LENGTH - 1;
        // Drops a trailing high surrogate so the truncation never splits a surrogate pair and
        // leaves half a character.
        if (keep > 0 && Character.isHighSurrogate(displayName.charAt(keep - 1))) {
            keep--;
        }
        // Clamping keep at zero stops substring from throwing when the prefix leaves no room for
        // any of the display name.
        return prefix + displayName.substring(0, Math.max(keep, 0)) + HASH_SEPARATOR + hash;
    }

    public static boolean hasPrefix(String prefix, String name) {
        return prefix != null &&
                !prefix.isEmpty() &&
                name != null &&
                name.toLowerCase(Locale.ENGLISH).startsWith(prefix.toLowerCase(Locale.ENGLISH));
    }

    private static String sha256Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
