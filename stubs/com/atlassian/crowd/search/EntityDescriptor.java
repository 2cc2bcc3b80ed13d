// Stand-in for the host's Crowd directory API: the kind of entity a search is about (users or groups).
package com.atlassian.crowd.search;

public final class EntityDescriptor {
    private static final EntityDescriptor USER = new EntityDescriptor("user");
    private static final EntityDescriptor GROUP = new EntityDescriptor("group");

    private final String entityType;

    private EntityDescriptor(String entityType) {
        this.entityType = entityType;
    }

    public static EntityDescriptor user() {
        return USER;
    }

    public static EntityDescriptor group() {
        return GROUP;
    }

    @Override
    public String toString() {
        return entityType;
    }
}
