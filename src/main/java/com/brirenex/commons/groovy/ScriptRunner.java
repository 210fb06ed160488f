/*
 * Runs script code either alone or with named bindings, the latter through two methods.
 */
package com.brirenex.commons.groovy;

import java.util.Map;

public interface ScriptRunner {

    Object evaluate(String code);
    Object evaluate(String code, Map<String,Object> bindings);
    Object evaluateTrusted(String code, Map<String,Object> bindings);

}
