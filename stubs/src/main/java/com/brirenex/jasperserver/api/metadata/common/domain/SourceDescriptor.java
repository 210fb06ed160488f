package com.brirenex.jasperserver.api.metadata.common.domain;

import java.io.Serializable;

/**
 * Stand-in for the host server's SourceDescriptor (the server is not part of this program): only the members this code calls.
 * Names one source a reference depends on. Two descriptors are equal when id and type are equal;
 * kind and the resolved flag are state that classify, resolveAs and resolved change in place.
 */
public class SourceDescriptor implements Serializable {

    public enum Kind {
        DIMENSION, MEASURE, LEVEL, MEMBER, ANY;

        /** The kind of that name, or ANY for a null or unknown name. */
        public static Kind valueOfOrAny(String name) {
            for (Kind kind : values()) {
                if (kind.name().equals(name)) {
                    return kind;
                }
            }
            return ANY;
        }
    }

    private final String id;
    private String type;
    private Kind kind;
    private boolean resolved;

    private SourceDescriptor(String id, String type, Kind kind, boolean resolved) {
        this.id = id;
        this.type = type;
        this.kind = kind;
        this.resolved = resolved;
    }

    public static SourceDescriptor of(String id) {
        return new SourceDescriptor(id, null, null, false);
    }

    public static SourceDescriptor of(String id, String type) {
        return new SourceDescriptor(id, type, null, false);
    }

    public static SourceDescriptor of(String id, String type, Kind kind) {
        return new SourceDescriptor(id, type, kind, false);
    }

    public static SourceDescriptor ofResolved(String id, String type) {
        return new SourceDescriptor(id, type, null, true);
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Kind getKind() {
        return kind;
    }

    public boolean isResolved() {
        return resolved;
    }

    /** Sets type and kind. */
    public void classify(String type, Kind kind) {
        this.type = type;
        this.kind = kind;
    }

    /** Sets type and kind and marks this descriptor resolved. */
    public void resolveAs(String type, Kind kind) {
        classify(type, kind);
        this.resolved = true;
    }

    /** Marks this descriptor resolved and returns it. */
    public SourceDescriptor resolved() {
        this.resolved = true;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SourceDescriptor)) {
            return false;
        }
        SourceDescriptor other = (SourceDescriptor) o;
        return java.util.Objects.equals(id, other.id) && java.util.Objects.equals(type, other.type);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(id, type);
    }

    @Override
    public String toString() {
        return id + ":" + type + ":" + kind + (resolved ? ":resolved" : "");
    }
}
