/*
 * Evaluates Groovy script text with a binding built from the factory's default bindings, then its
 * binder list, then the bindings passed for this call, so a later source overrides an earlier one
 * for the same name. A compiler configuration gets the factory's star imports, source encoding,
 * base script class and any customizers, which are chosen with the trust flag. When the factory
 * allows shell reuse, a pooled JRS_GroovyShell for the script is rebound and run, or a new one is
 * built and pooled afterwards for untrusted runs; otherwise a fresh GroovyShell runs each call.
 */
package com.brirenex.commons.groovy;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;
import org.codehaus.groovy.control.customizers.ImportCustomizer;

public class GroovyRunner implements ScriptRunner, Serializable {
    private static final Log log = LogFactory.getLog(GroovyRunner.class);

    /**
     * Shared by all runners and counted only while debug logging is on.
     */
    private static long getPrincipalCallCount = 0;

    private GroovyRunnerFactory factory;
    /**
     * Holds the shell of the latest reuse-enabled call between taking it and returning it to the
     * pool.
     */
    private JRS_GroovyShell shell1;

    public GroovyRunner(GroovyRunnerFactory factory) {
        this.factory = factory;
    }

    @Override
    public Object evaluate(String script) {
        return evaluate(script, null);
    }

    @Override
    public Object evaluate(String script,  Map<String, Object> thisCallBindings) {
        return evaluate(script, false, thisCallBindings);
    }

    @Override
    public Object evaluateTrusted(String script,  Map<String, Object> thisCallBindings) {
        return evaluate(script, true, thisCallBindings);
    }

    public Object evaluate(String script, boolean trusted, Map<String, Object> thisCallBindings) {
        if (log.isDebugEnabled()) {
            if (script.contains( "getPrincipal(")) {
                // Logs on every fifth counted call, for example the 5th and the 10th.
                if (((++getPrincipalCallCount) % 5) == 0) {
                    log.debug(" getPrincipalCallCount is now = " + getPrincipalCallCount);
                }
            }
        }
        // build binder
        Binding binding = new Binding();

        // set up defaults
        if (factory.getDefaultBindings() != null) {
            for (String name : factory.getDefaultBindings().keySet()) {
                binding.setVariable(name, factory.getDefaultBindings().get(name));
            }
        }
        // user provided stuff
        if (factory.getBinderList() != null) {
            for (ScriptRunnerFactory.Binder binder : factory.getBinderList()) {
                binding.setVariable(binder.getName(), binder.getValue());
            }
        }
        if ( thisCallBindings != null) {
            for (String name : thisCallBindings.keySet()) {
                binding.setVariable(name, thisCallBindings.get(name));
            }
        }
        // Import lib
        CompilerConfiguration cc = new CompilerConfiguration();
        if (factory.getImportStars() != null) {
            ImportCustomizer ic = new ImportCustomizer();
            ic.addStarImports(factory.getImportStars().toArray(new String[0]));
            cc.addCompilationCustomizers( ic );
        }

        // source encoding and base script class from the factory
        cc.setSourceEncoding(factory.getSourceEncoding());
        cc.setScriptBaseClass(factory.getBaseScriptClass());

        Class<Script> scriptClass = factory.getScriptClass();

        GroovyCustomizerFactory customizeFactory = factory.getGroovyCustomizerFactory();
        if (customizeFactory != null){
            CompilationCustomizer[] groovyCustomizers = customizeFactory.getGroovyCustomizers(trusted, binding, scriptClass);
            cc.addCompilationCustomizers(groovyCustomizers);
        }

        if (factory.getGroovyReuseGeneratedShellScripts()) {
            // a forced script text from the factory replaces the given script
            String forcedScriptText = factory.getForcedScriptText();
            if (forcedScriptText != null) {
                script = forcedScriptText;
            }

            // look up a pooled shell for this script
            // Only shells compiled for untrusted evaluation are pooled and reused.
            shell1 = factory.getJRS_GroovyShell(script);
            if (shell1 != null) {
                if (log.isDebugEnabled()) {
                    log.debug("   reuse jrs_groovyShell for script='" + script + "'");
                }
                // found, so reuse
                // 0) remove old local bindings
                Binding oldBinding = shell1.getContext();
                Map oldMap = oldBinding.getVariables();
                // Clearing first keeps variables from the shell's previous run out of this one;
                // the new values are written into the shell's own binding map rather than swapping
                // the binding.
                oldMap.clear();
                // 1) put new local bindings
                for (Object newKey : binding.getVariables().keySet()) {
                    oldMap.put(newKey, binding.getVariable((String) newKey));  // getVariable is Object
                }
                // The configuration cc built above is not passed to a reused shell.
                Object retVal = shell1.evaluate(script);
                // A reused shell goes back to the pool whether or not this call is trusted.
                putJRS_GroovyShell(shell1);
                return retVal;
            } else {
                //create our new shell and init it
                shell1 = new JRS_GroovyShell(getShellClassLoader(), binding, cc, factory);

                Object retVal = shell1.evaluate(script);
                // A newly built shell from a trusted run is not pooled.
                if (!trusted) {
                    putJRS_GroovyShell(shell1);
                }
                return retVal;
            }
        } else {
            // Without reuse, nothing is pooled and each call evaluates in a new shell.
            GroovyShell shell = new GroovyShell(getShellClassLoader(), binding, cc);
            return shell.evaluate(script);
        }
    }

    private ClassLoader getShellClassLoader() {
        ClassLoader loader = null;
        // The loader stays null when the factory's getSpringyLoader returns null.
        if (factory.getSpringyLoader() != null) {
            loader = factory.getSpringyLoader().getGroovyClassLoader();
        }
        return loader;
    }

    private void putJRS_GroovyShell(JRS_GroovyShell shell1) {
        int delayShellScriptPoolPutSeconds = factory.getDelayShellScriptPoolPutSeconds();
        // A positive delay, in seconds, holds the calling thread before the shell is handed back
        // to the factory's pool.
        if ( delayShellScriptPoolPutSeconds > 0) {
            try {
                Thread.sleep(delayShellScriptPoolPutSeconds * 1000);
            } catch (InterruptedException e) {
                log.debug("delayShellScriptPoolPutSeconds interrupted " + e.getMessage());
                // Restoring the interrupt flag lets callers see the interruption; the shell is
                // still handed back below.
                Thread.currentThread().interrupt();
            }
        }
        factory.putJRS_GroovyShell(shell1);
    }
}
