/*
 * Adds to ScriptRunner a map of default bindings, a list of Binder objects that each supply a
 * named value, and a getter for a ScriptRunner.
 */
package com.brirenex.commons.groovy;

import java.util.List;
import java.util.Map;

public interface ScriptRunnerFactory extends ScriptRunner {

     Map<String,Object> getDefaultBindings();
     void setDefaultBindings(Map<String,Object> defaultBindings);
     
     List<Binder> getBinderList();
     void setBinderList(List<Binder> binderList);

	 ScriptRunner getScriptRunner();

    interface Binder{
        void setName(String name);
        String getName();
        Object getValue();
    }
}
