/*
 * Person-name value for SCIM users in which only the formatted string is mandatory. The shorter
 * constructors chain to the full one and fill the missing parts with null. Getters expose the
 * family, given and middle names as Option, while displayName is returned as stored.
 */
package com.valvotra.scim.schema.vo;

import io.vavr.control.Option;

import java.util.Objects;

public class ScimName {
    private final String formatted;
    private final String familyName;
    private final String givenName;
    private final String displayName;
    private final String middleName;

    /**
     * Only the formatted form is set; family, given, display and middle names are all null.
     */
    public ScimName(String formatted) {
        this(formatted, null, null);
    }

    /**
     * displayName and middleName default to null.
     */
    public ScimName(String formatted, String familyName, String givenName) {
        this(formatted, familyName, givenName, null, null);
    }

    public ScimName(String formatted, String familyName, String givenName, String displayName, String middleName) {
        this.formatted = Objects.requireNonNull(formatted);
        this.familyName = familyName;
        this.givenName = givenName;
        this.displayName = displayName;
        this.middleName = middleName;
    }

    public String getFormatted() {
        return formatted;
    }

    /**
     * Unlike the other optional parts, this is returned raw and may be null.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Option.of turns a stored null into none; e.g. new ScimName("A B").getFamilyName() is none.
     */
    public Option<String> getFamilyName() {
        return Option.of(familyName);
    }

    public Option<String> getGivenName() {
        return Option.of(givenName);
    }

    public Option<String> getMiddleName() {
        return Option.of(middleName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScimName scimName = (ScimName) o;
        // The optional parts use null-tolerant Objects.equals; formatted is compared directly
        // because the constructor forbids null.
        return  formatted.equals(scimName.formatted) &&
          Objects.equals(familyName, scimName.familyName) &&
          Objects.equals(givenName, scimName.givenName) &&
          Objects.equals(middleName, scimName.middleName) &&
          Objects.equals(displayName, scimName.displayName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(formatted, familyName, givenName, middleName, displayName);
    }

    @Override
    public String toString() {
        // Null parts print as the text null inside quotes.
        return "ScimName{" +
          "formatted='" + formatted + '\'' +
          ", familyName='" + familyName + '\'' +
          ", givenName='" + givenName + '\'' +
          ", middleName='" + middleName + '\'' +
          ", displayName='" + displayName + '\'' +
          '}';
    }
}
