package com.brirenex.commons.groovy;

import groovy.lang.GroovyClassLoader;
import groovy.util.GroovyScriptEngine;
import groovy.util.ResourceConnector;
import groovy.util.ResourceException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * <p>This class loads groovy classes through the Spring
 * application context resource loader.</p>
 * <p>Class names map to script paths by mapping dots into
 * directories:</p>
 * <pre>
 *  loader.loadGroovyClass("name") //=> "name.groovy"
 *  loader.loadGroovyClass("groovy.subgroovy") //=> "groovy/subgroovy.groovy"
 * </pre>
 */
public class GroovySpringyLoader implements ResourceLoaderAware {
    private static final Logger log = LogManager.getLogger(GroovySpringyLoader.class);

    private ResourceLoader resourceLoader;
    private SpringyResourceConnector resourceConnector;
    private String groovyScriptRoot;

    private GroovyScriptEngine scriptEngine;
    private String groovyScriptRootPath;

    /**
     * scriptEngine is assigned only here, so loadGroovyClass and getGroovyClassLoader need Spring
     * to have called this first.
     */
    @Override
    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
        this.resourceConnector = createResourceConnector();
        this.scriptEngine = createGroovyScriptEngine(resourceConnector);
    }

    /**
     * Overridable factory hooks for the connector and the engine.
     */
    protected SpringyResourceConnector createResourceConnector() {
        return new SpringyResourceConnector();
    }

    protected GroovyScriptEngine createGroovyScriptEngine(ResourceConnector resourceConnector) {
        return new GroovyScriptEngine(resourceConnector);
    }

    public interface MethodVisitor {
        /**
         * <p>Called during searchMethods for each matching method of
         * the searched groovy class.</p>
         *
         * @param meth the matching method
         */
        void visit(Method meth);
    }

    public class SpringyResourceConnector implements ResourceConnector {
        /**
         * @param name
         * @return an URLConnection for accessing the given resource.
         * Fails if the resource doesn't exist.
         */
        public URLConnection getResourceConnection(String name)
                throws ResourceException {
            log.debug("get path " + name);
            log.debug("resourcePath: " + getResourcePath(name));

            Resource resource = getResource(name);

            // Checked before getURL, so a missing script gives a ResourceException naming the
            // resolved path.
            if (!resource.exists()) {
                throw new ResourceException(
                        "resource doesn't exist: " + getResourcePath(name));
            }

            try {
                URL url = resource.getURL();
                log.debug("resource URL: " + url);
                return url.openConnection();
            } catch (IOException e) {
                throw new ResourceException(
                        "i/o exception loading resource for path " + name, e);
            }
        }

        protected Resource getResource(String name) {
            return resourceLoader.getResource(getResourcePath(name));
        }

        /**
         * Requires groovyScriptRootPath to be set. With root path "/scripts/", "a/b.groovy"
         * becomes "/scripts/a/b.groovy", while "file:/scripts/a/b.groovy" is cut to
         * "/scripts/a/b.groovy" instead of getting the root twice.
         */
        protected String getResourcePath(String name) {
            int rootInPath = name.indexOf(groovyScriptRootPath);
            if (rootInPath >= 0) {
                return name.substring(rootInPath);
            }
            return groovyScriptRootPath + name;
        }
    }

    /**
     * @return the root location for groovy scripts and classes.
     * It must be accessible using the spring resource loader.
     */
    public String getGroovyScriptRoot() {
        return groovyScriptRoot;
    }

    public void setGroovyScriptRoot(String roots) throws MalformedURLException {
        groovyScriptRoot = roots;
        // strip a leading URL scheme such as "file:"
        groovyScriptRootPath = groovyScriptRoot.replaceFirst("^\\w+:", "");
        log.debug("groovyScriptRoot = " + groovyScriptRoot);
        log.debug("groovyScriptRootPath = " + groovyScriptRootPath);
    }

    protected void setGroovyScriptRootPath(String groovyScriptRootPath) {
        this.groovyScriptRootPath = groovyScriptRootPath;
    }

    /**
     * "a.b.C" becomes "a/b/C.groovy". Pass class names without the ".groovy" extension: "x.groovy"
     * would become "x/groovy.groovy".
     */
    private String getPathForClass(String className) {
        String path = className;

        // normalize backslashes to slashes
        path = path.replace('\\', '/');

        path = path.replace('.', '/');

        path += ".groovy";

        return path;
    }

    /**
     * @param className the groovy class to load
     * @return The loaded class.
     * <p>If using Groovy to define a class named foo.bar, it should
     * be defined in the file &quot;foo/bar.groovy&quot;.</p>
     * @throws Exception If the resource cannot be opened or read for
     * some reason, such as syntax errors in the Groovy class.
     */
    public Class loadGroovyClass(String className) throws Exception {
        log.debug("loading " + className);
        return scriptEngine.loadScriptByName(getPathForClass(className));
    }

    /**
     * <p>Searches public methods on the given class whose name
     * equals the given name.  The visitor is given an
     * instance of java.lang.reflect.Method (e.g. similar to that
     * returned by Class.getMethod)</p>
     *
     * @param className The class name to search
     * @param name      The method name to accept, null accepts all
     *                  method names
     * @param v         The visitor to be given matching Methods
     */
    protected void searchMethods(String className,
                                 String name,
                                 MethodVisitor v) {
        try {
            Class<?> klz = loadGroovyClass(className);

            // getMethods includes public inherited methods such as those of Object.
            for (Method m : klz.getMethods()) {
                if (name == null || name.equals(m.getName())) {
                    v.visit(m);
                }
            }
        } catch (Exception e) {
            // Any failure, including one thrown by the visitor, is rethrown as
            // IllegalArgumentException.
            throw new IllegalArgumentException(
                    "exception loading base groovy class '" +
                            className + "'",
                    e);
        }
    }

    /**
     * @param className the groovy class to check
     * @return <code>true</code> iff the resource for the class is
     * readable.
     * @throws Exception If the resource cannot be looked up.
     */
    public boolean classExists(String className) throws Exception {
        // Checks readability only, without compiling the class.
        return resourceConnector.getResource(getPathForClass(className))
                .isReadable();
    }

    /**
     * @return ClassLoader The class loader provided by the groovy
     * script engine
     */
    public GroovyClassLoader getGroovyClassLoader() {
        return scriptEngine.getGroovyClassLoader();
    }
}
