/*
 * Checks that ScimFilter refuses malformed input with IllegalArgumentException and reads operators
 * and keywords in any case.
 */
package com.valvotra.scim.filter;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ScimFilterTest {

    @Test
    void malformedFilterThrows() {
        // The comparison has no value.
        assertThrows(IllegalArgumentException.class, () -> new ScimFilter("userName eq"));
        // parser: tokens left after a complete expression
        assertThrows(IllegalArgumentException.class, () -> new ScimFilter("userName eq \"x\" )"));
        // lexer: a character no token matches
        assertThrows(IllegalArgumentException.class, () -> new ScimFilter("userName eq \"x\" #"));
    }

    @Test
    void operatorsAndKeywordsAreCaseInsensitive() {
        assertDoesNotThrow(() -> new ScimFilter("userName EQ \"x\" AND NOT (title Pr) OR emails[type Sw \"w\"]"));
    }
}
