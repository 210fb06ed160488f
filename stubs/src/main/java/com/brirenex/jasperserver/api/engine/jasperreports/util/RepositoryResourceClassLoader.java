package com.brirenex.jasperserver.api.engine.jasperreports.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * Stand-in for the host server's RepositoryResourceClassLoader (the server is not part of this program): only the members this code calls.
 * Serves the data of repository file resources under their names; other names go to the parent.
 */
public class RepositoryResourceClassLoader extends ClassLoader {
    private final Map resources;
    private final boolean parentFirst;

    /**
     * resources maps names to RepositoryResourceKeys; with parentFirst the parent is asked first.
     */
    public RepositoryResourceClassLoader(ClassLoader parent, Map resources, boolean parentFirst) {
        super(parent);
        this.resources = resources;
        this.parentFirst = parentFirst;
    }

    public InputStream getResourceAsStream(String name) {
        if (parentFirst) {
            InputStream is = super.getResourceAsStream(name);
            if (is != null) {
                return is;
            }
        }
        RepositoryResourceKey key = (RepositoryResourceKey) resources.get(name);
        if (key != null && key.getFileResource().getData() != null) {
            return new ByteArrayInputStream(key.getFileResource().getData());
        }
        return parentFirst ? null : super.getResourceAsStream(name);
    }
}
