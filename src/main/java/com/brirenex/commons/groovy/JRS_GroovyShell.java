/*
 * Extends GroovyShell so that, when the factory's reuse flag is on, a shell compiles the first
 * script text it evaluates, keeps the compiled Script, and reruns it with the shell's current
 * binding on later calls whatever text is passed. That first text becomes scriptKey, which
 * GroovyTopLevelShellScriptPool uses to file the shell, so a pooled shell comes back only for the
 * same text. evaluate(String) names new scripts with a factory sequence number and delegates to
 * the overridden evaluate(GroovyCodeSource), which parses, caches and runs; each path reports to
 * the factory via postProcessGroovyClass.
 */
package com.brirenex.commons.groovy;

import groovy.lang.Binding;
import groovy.lang.GroovyCodeSource;
import groovy.lang.GroovyShell;
import groovy.lang.MetaClass;
import groovy.lang.Script;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;

public class JRS_GroovyShell extends GroovyShell{

	private final static Log log = LogFactory.getLog(JRS_GroovyShell.class);
	private GroovyRunnerFactory groovyRunnerFactory = null;
	private String scriptKey = null;
	private Script cachedScript = null;
	@SuppressWarnings("FieldCanBeLocal")

	private String uniqueScriptName = null;
	@SuppressWarnings("FieldCanBeLocal")
	private boolean pooled = false;
	private GroovyCodeSource cachedGroovyCodeSource = null;
	
	JRS_GroovyShell(ClassLoader loader, Binding binding, CompilerConfiguration config, GroovyRunnerFactory factory) {
		super(loader, binding, config);
		groovyRunnerFactory = factory;
		
	}
	public boolean isPooled() {
		return pooled;
	}

	public void setPooled(boolean b) {
		pooled = b;
		
	}
	public String getGeneratedScriptName(){
		// Call only after a reuse-mode evaluation has set cachedScript.
		MetaClass mc = cachedScript.getMetaClass();
		@SuppressWarnings("unchecked")
		Class<Script> theClass = mc.getTheClass();
		return theClass.getName();
	}
	
	@Override
	public Object evaluate(String scriptText) throws CompilationFailedException{
		String scriptName;
		// Read on every call, so switching reuse off later makes the shell compile fresh scripts
		// while cachedScript stays set.
		if(groovyRunnerFactory.getGroovyReuseGeneratedShellScripts()) {
			// script caching is turned on
			if(cachedScript == null){
				// First run: the text is kept as the pool key and compiled under a freshly
				// numbered class name.
				scriptKey = scriptText;
				uniqueScriptName = generateScriptName();
				scriptName =  uniqueScriptName;
                log.debug("script caching ON:   running new script for the first time.  "
						+ scriptName + ", script='" + 
						scriptKey + "'");
				
				// this will end up calling evaluate(codeSource) below.
				Object retVal = evaluate(scriptText, scriptName, "/groovy/shell");
				// the cachedScript is set in our overridden evaluate(codeSource) method
				groovyRunnerFactory.postProcessGroovyClass(scriptName);
				return retVal;
			} else{
                log.debug("script caching ON:  reusing cachedScript setting new bindings before running script='" + scriptKey + "'");
                // scriptText is not used here; the override reruns the cached Script against the
                // current binding.
                Object retVal = evaluate(cachedGroovyCodeSource);
                groovyRunnerFactory.nextGroovyScriptSequenceNumber();
                groovyRunnerFactory.postProcessGroovyClass();
				return retVal;
			}
		} else{ 

			uniqueScriptName = generateScriptName();
			scriptName = uniqueScriptName;
			log.debug("script caching OFF:    run non-cached script name='"+uniqueScriptName +"', script='" + scriptText + "'");			
			// this will end up calling evaluate(codeSource) below.
			Object retVal = evaluate(scriptText, scriptName, "/groovy/shell");
			groovyRunnerFactory.postProcessGroovyClass(scriptName);
			return retVal;
		}
	}


	@Override
	public Object evaluate(GroovyCodeSource codeSource) throws CompilationFailedException {
		// Set on every call, including the nested one from evaluate(String), so the generated name
		// is overwritten afterwards.
		uniqueScriptName = "UNKNOWN  from call using JRS_GroovyShell.evaluate(GroovyCodeSource)";
		if(groovyRunnerFactory.getGroovyReuseGeneratedShellScripts()) {
			if (cachedScript != null) {
				// re-use the cached compiled script with the current bindings
				cachedScript.setBinding(getContext());
				// and run it!
				Object retVal = cachedScript.run();
                groovyRunnerFactory.nextGroovyScriptSequenceNumber();
				groovyRunnerFactory.postProcessGroovyClass();
				return retVal;
			} else {
                // Caching happens here rather than in evaluate(String), so a shell called only
                // through this method also reuses its first Script, with scriptKey left null.
                Script script = parse(codeSource);
				cachedGroovyCodeSource = codeSource;
				cachedScript = script;
				Object retVal = cachedScript.run();
				groovyRunnerFactory.postProcessGroovyClass();
				return retVal;
				
			}
		} else{ 
			// not attempting to re-use the script
			Script script = parse(codeSource);
			Object retVal = script.run();

			Class<?> scriptClass = script.getClass();
			String scriptClassName = scriptClass.getName();
			groovyRunnerFactory.postProcessGroovyClass(scriptClassName);
			return retVal;
			
		}
	}
	public String getScriptKey() {
		return scriptKey;
	}
	
	private int getNextGroovyXX(){
		return groovyRunnerFactory.nextGroovyScriptSequenceNumber();
	}
	/**
	 * Names look like "JRS_Script7", built from the factory's sequence number, so each call
	 * consumes a number. The script class takes this name, so the cleaner can find it by it.
	 */
	public synchronized String generateScriptName(){
		int nextInt = getNextGroovyXX();
		return GroovyRunnerFactory.JRS_SCRIPT_PREFIX + nextInt;
	}
}
