/*
 * Turns each distinct Groovy source string into a cache entry whose path comes from the string's
 * hash code, and loads that path through a GroovyScriptEngine whose resource connector reads the
 * text back from the cache. loadGroovyClassForSource registers the source with addOrGet, records
 * the path in initEngine, then asks the engine for it, and the engine fetches it via
 * SourceCacheResourceConnector. The engine is rebuilt once it has seen more distinct paths than
 * maxSourcesPerScriptEngine, but cached sources survive rebuilds until clearCache.
 */
package com.brirenex.commons.groovy;

import groovy.util.GroovyScriptEngine;
import groovy.util.ResourceConnector;
import groovy.util.ResourceException;
import groovy.util.ScriptException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>Caches generated Groovy source code in memory, keyed by a
 * generated source path, and loads it through a GroovyScriptEngine
 * that reads the sources from this cache.</p>
 */
public class GroovySourceCacher {
    private static Logger log = LogManager.getLogger(GroovySourceCacher.class);

    /**
     * One cached source; its hash code plus the collision counter unique name the generated class
     * and source path.
     */
    class HashCachedClass {
        String sourceString;
        int unique = 0;
        long lastModified = System.currentTimeMillis();

        HashCachedClass(String ss, int i) {
            sourceString = ss;
            unique = i;
        }

        HashCachedClass(String ss) {
            this(ss, 0);
        }

        @Override
        public int hashCode() {
            return sourceString.hashCode();
        }

        /**
         * Suffix shared by class name and source path: 'n' for a negative hash, then the absolute
         * hash, then unique. Hash -123 with unique 0 gives 'n1230' and the path
         * 'file:groovyGen/coln1230.groovy'.
         */
        private String classString() {
            StringBuffer sb = new StringBuffer();
            if (hashCode() < 0) {
                sb.append("n");
            }
            sb.append(Math.abs(hashCode()));
            sb.append(unique);
            return sb.toString();
        }

        public String getClassName() {
            return classPrefix + classString();
        }

        public String getSourcePath() {
            return sourcePathPrefix + classString() + ".groovy";
        }

        @Override
        public boolean equals(Object obj) {
            // Compares hash and unique only, not the text; addOrGet compares the text itself
            // before reusing an entry.
            return (obj instanceof HashCachedClass) &&
                    (hashCode() == obj.hashCode()) &&
                    (unique == ((HashCachedClass) obj).unique);
        }

        /**
         * @return a connection that serves the cached source string
         * from memory, using the source path as its URL.
         */
        public URLConnection getConnection() {
            URL fakeURL;

            try {
                fakeURL = new URL(getSourcePath());
            } catch (MalformedURLException e) {
                throw new RuntimeException(
                        "unexpected exception making URL for " + getSourcePath(),
                        e);
            }

            // Served from memory: connect does nothing, each getInputStream builds a fresh stream
            // over the UTF-8 bytes, and lastModified stays at the entry's creation time.
            return new URLConnection(fakeURL) {
                @Override
                public void connect() throws IOException {
                }

                @Override
                public InputStream getInputStream() {
                    return new ByteArrayInputStream(sourceString.getBytes(StandardCharsets.UTF_8));
                }

                @Override
                public long getLastModified() {
                    return lastModified;
                }

                @Override
                public String getContentEncoding() {
                    return StandardCharsets.UTF_8.name();
                }
            };
        }
    }

    class SourceCacheResourceConnector implements ResourceConnector {
        public URLConnection getResourceConnection(String name)
                throws ResourceException {
            // Keys are getSourcePath values with forward slashes, so backslashes are normalized
            // before the lookup; paths not registered by addOrGet, or removed by clearCache, fail.
            name = name.replace('\\', '/');
            HashCachedClass hcc = cachedMap.get(name);

            if (hcc == null) {
                throw new ResourceException(
                        "source not found in cache for " + name);
            }

            return hcc.getConnection();
        }
    }

    // generated names are prefix + hash of the source + unique counter
    private String classPrefix = "groovyGen.col";
    private String sourcePathPrefix = "file:groovyGen/col";

    /**
     * Keyed by source path; independent of engine rebuilds.
     */
    private ConcurrentMap<String, HashCachedClass> cachedMap = new ConcurrentHashMap<>();
    private volatile GroovyScriptEngine scriptEngine;
    // we need an accurate count of the number of elements present, so
    // that we can clear the cache every once in a while
    private Set<String> currentEngineClasses = ConcurrentHashMap.newKeySet();
    private GroovySpringyLoader springyLoader = null;
    private ResourceConnector resourceConnector = new SourceCacheResourceConnector();
    private int maxSourcesPerScriptEngine = 1000;

    public GroovySourceCacher() {
        this(null);
    }

    @Autowired
    public GroovySourceCacher(GroovySpringyLoader loader) {
        springyLoader = loader;
        initEngine(null);
    }

    /**
     * Called before each load. The set holds distinct paths, so with the default 1000 the 1002nd
     * distinct load finds size 1001 > 1000, builds a fresh engine, clears the set and records its
     * own path as the first.
     */
    private synchronized void initEngine(String sourcePath) {
        // recreate the engine once it has loaded more than maxSourcesPerScriptEngine sources
        if (scriptEngine == null || currentEngineClasses.size() > maxSourcesPerScriptEngine) {
            // With a Spring loader its GroovyClassLoader becomes the engine's parent, so generated
            // scripts can use classes that loader provides.
            if (springyLoader == null) {
                scriptEngine =
                        new GroovyScriptEngine(resourceConnector);
            } else {
                scriptEngine =
                        new GroovyScriptEngine(resourceConnector,
                                springyLoader.getGroovyClassLoader());
            }

            log.debug("clearing script cache after reaching size "
                    + currentEngineClasses.size());

            currentEngineClasses.clear();
        }
        if (sourcePath != null) {
            currentEngineClasses.add(sourcePath);
        }
    }

    public Class<?> loadGroovyClassForSource(String source)
            throws ResourceException, ScriptException {
        String sourcePath = getGeneratedSourcePath(source);
        return loadScriptByName(sourcePath);
    }

    private Class<?> loadScriptByName(String sourcePath)
            throws ResourceException, ScriptException {
        initEngine(sourcePath);

        return scriptEngine.loadScriptByName(sourcePath);
    }

    public String getGeneratedSourcePath(String columnSource) {
        return addOrGet(columnSource).getSourcePath();
    }

    /**
     * A read-only view that follows later changes to the live map.
     */
    public Map<String, HashCachedClass> getCache() {
        return Collections.unmodifiableMap(cachedMap);
    }

    /**
     * putIfAbsent lets concurrent registrations of one source settle on a single entry. When a
     * path is held by different text with the same hash, unique rises and the next path is tried:
     * text colliding at 'col5550' moves to 'col5551'. The loop stops at a free path or one holding
     * identical text.
     */
    private HashCachedClass addOrGet(String sourceString) {
        HashCachedClass cached;
        HashCachedClass hcc = new HashCachedClass(sourceString);

        while (true) {
            cached = cachedMap.putIfAbsent(hcc.getSourcePath(), hcc);
            if (cached == null) {
                return hcc;
            }

            if (hcc.sourceString.equals(cached.sourceString)) {
                return cached;
            }

            // hash collision with a different source: try the next unique number
            hcc = new HashCachedClass(sourceString, hcc.unique + 1);
        }
    }

    /**
     * Engine and currentEngineClasses are untouched, so earlier loads still count toward the next
     * rebuild.
     */
    public void clearCache() {
        cachedMap.clear();
    }

    public int getMaxSourcesPerScriptEngine() {
        return maxSourcesPerScriptEngine;
    }

    public void setMaxSourcesPerScriptEngine(int maxSourcesPerScriptEngine) {
        this.maxSourcesPerScriptEngine = maxSourcesPerScriptEngine;
    }
}
