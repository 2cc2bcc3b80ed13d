/*
 * Checks how shadow group names are built and matched. storageName joins a prefix and a name, and
 * past 255 characters it keeps the front and ends with a tilde and a 12-digit hex hash. hasPrefix
 * matches a prefix only at the start of a name.
 */
package com.valvotra.scim.atlassian.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ShadowGroupNamesTest {
    private static final String PREFIX = "scim-";

    @Test
    void storageNameKeepsNamesUpTo255CharsAndCutsLongerOnesWithCaseInsensitiveHash() {
        // 250 characters plus the five-character prefix make exactly 255, the longest name kept
        // whole; one more character forces a cut.
        String fits = "d".repeat(255 - PREFIX.length());
        assertEquals("scim-devs", ShadowGroupNames.storageName(PREFIX, "devs"));
        assertEquals(PREFIX + fits, ShadowGroupNames.storageName(PREFIX, fits));

        String upper = "D".repeat(300);
        String cut = ShadowGroupNames.storageName(PREFIX, upper);
        assertEquals(255, cut.length());
        // 5 prefix + 237 kept + 1 tilde + 12 hex digits = 255.
        assertTrue(cut.matches("scim-D{237}~[0-9a-f]{12}"), cut);
        assertEquals(255, ShadowGroupNames.storageName(PREFIX, fits + "d").length());

        String lower = ShadowGroupNames.storageName(PREFIX, upper.toLowerCase());
        // Index 243 is where the hash starts, so equal tails for upper- and lower-case input show
        // that the hash ignores case.
        assertEquals(cut.substring(243), lower.substring(243));
        String differsPastCut = ShadowGroupNames.storageName(PREFIX, upper + "X");
        // The extra character lies past the cut, so only the hash can tell these two names apart.
        assertNotEquals(cut, differsPastCut);
    }

    @Test
    void hasPrefixIgnoresCaseAndNeverMatchesNullOrEmptyPrefix() {
        assertTrue(ShadowGroupNames.hasPrefix("SCIM-", "scim-devs"));
        assertFalse(ShadowGroupNames.hasPrefix("scim-", "devs-scim-"));
        assertFalse(ShadowGroupNames.hasPrefix(null, "scim-devs"));
        assertFalse(ShadowGroupNames.hasPrefix("", "scim-devs"));
    }
}
