/*
 * Holds the SCIM attributes of one directory user for the attribute cache and converts them to and
 * from a plain map. The map constructor reads back what getAsMap writes: strings are cast, dates
 * are rebuilt from epoch-millis numbers, and missing optional keys become empty Options. A user is
 * always written with its three dates set.
 */
package com.valvotra.scim.atlassian.repository;

import io.vavr.control.Option;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The SCIM attributes of one directory user as kept in the attribute cache. getAsMap gives the
 * cached form: strings, and dates as epoch millis, which reads back the same from the cache file's
 * JSON.
 */
public class CachedUserAttributes {
    private static final String SCIM_ID = "scimId";
    private static final String SCIM_EXT_ID = "scimExtId";
    private static final String CREATED = "created";
    private static final String UPDATED = "updated";
    private static final String CACHED = "cached";
    private static final String MANAGER_ID = "managerId";
    private static final String USER_TYPE = "userType";

    private final String scimId;
    private final Option<String> scimExtId;
    private final Date createdDate;
    private final Date updatedDate;
    private final Date cachedDate;
    private final Option<String> managerId;
    private final Option<String> userType;

    public CachedUserAttributes(String scimId,
                                Option<String> scimExtId,
                                Date createdDate,
                                Date updatedDate,
                                Date cachedDate,
                                Option<String> managerId,
                                Option<String> userType) {
        this.scimId = scimId;
        this.scimExtId = scimExtId;
        this.createdDate = createdDate;
        this.updatedDate = updatedDate;
        this.cachedDate = cachedDate;
        this.managerId = managerId;
        this.userType = userType;
    }

    /**
     * A missing scimId or date key gives a null field rather than an error, and a value of another
     * type throws ClassCastException. A null date later makes getAsMap throw.
     */
    public CachedUserAttributes(Map<String, Object> map) {
        this((String) map.get(SCIM_ID),
                Option.of((String) map.get(SCIM_EXT_ID)),
                toDate(map.get(CREATED)),
                toDate(map.get(UPDATED)),
                toDate(map.get(CACHED)),
                Option.of((String) map.get(MANAGER_ID)),
                Option.of((String) map.get(USER_TYPE)));
    }

    /**
     * JSON reads epoch millis back as Integer or Long, so any Number is taken.
     */
    private static Date toDate(Object millis) {
        // Takes any Number; for example, 42 read back as an Integer becomes new Date(42L).
        return millis == null ? null : new Date(((Number) millis).longValue());
    }

    /**
     * Absent values are left out.
     */
    public Map<String, Object> getAsMap() {
        // A plain HashMap, so key order is not kept; scimId is put even when it is null.
        Map<String, Object> map = new HashMap<>();
        map.put(SCIM_ID, scimId);
        scimExtId.peek(value -> map.put(SCIM_EXT_ID, value));
        // Each of the three dates must be set, because getTime on a null date throws
        // NullPointerException.
        map.put(CREATED, createdDate.getTime());
        map.put(UPDATED, updatedDate.getTime());
        map.put(CACHED, cachedDate.getTime());
        managerId.peek(value -> map.put(MANAGER_ID, value));
        userType.peek(value -> map.put(USER_TYPE, value));
        return map;
    }

    public String getScimId() {
        return scimId;
    }

    public Option<String> getScimExtId() {
        return scimExtId;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public Date getCachedDate() {
        return cachedDate;
    }

    public Option<String> getManagerId() {
        return managerId;
    }

    public Option<String> getUserType() {
        return userType;
    }
}
