/*
 * Immutable holder for the attributes every SCIM resource carries: an id, an optional external id,
 * and creation and modification instants. All four are required non-null, so equals can call
 * methods on them directly. An absent external id is expressed as Option.none rather than null.
 */
package com.valvotra.scim.schema.vo;

import io.vavr.control.Option;

import java.time.Instant;
import java.util.Objects;

public class ScimCommonAttr {
    private final String id;
    private final Option<String> externalId;
    private final Instant lastModified;
    private final Instant created;

    /**
     * The parameter order is created then lastModified, the reverse of the field order. Any null
     * argument, including a null Option, throws NullPointerException.
     */
    public ScimCommonAttr(String id, Option<String> externalId, Instant created, Instant lastModified) {
        this.id = Objects.requireNonNull(id);
        this.externalId = Objects.requireNonNull(externalId);
        this.lastModified = Objects.requireNonNull(lastModified);
        this.created = Objects.requireNonNull(created);
    }

    public Instant getCreated() {
        return created;
    }

    public Instant getLastModified() {
        return lastModified;
    }

    public String getId() {
        return id;
    }

    public Option<String> getExternalId() {
        return externalId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScimCommonAttr that = (ScimCommonAttr) o;
        // Equality and hash cover all four fields, so two records with the same id but different
        // timestamps are unequal.
        return id.equals(that.id) &&
          Objects.equals(externalId, that.externalId) &&
          lastModified.equals(that.lastModified) &&
          created.equals(that.created);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, externalId, lastModified, created);
    }

    @Override
    public String toString() {
        return "ScimCommonAttr{" +
          "id='" + id + '\'' +
          ", externalId='" + externalId + '\'' +
          ", lastModified=" + lastModified +
          ", created=" + created +
          '}';
    }
}
