/*
 * Supplies the compilation customizers for one script run, given whether it is trusted, its
 * binding and the script class.
 */
package com.brirenex.commons.groovy;

import groovy.lang.Binding;
import groovy.lang.Script;

import org.codehaus.groovy.control.customizers.CompilationCustomizer;

public interface GroovyCustomizerFactory {
    CompilationCustomizer[] getGroovyCustomizers(boolean trusted, Binding binding, Class<Script> scriptClass);
}
