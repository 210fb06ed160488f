/*
 * Chooses the cast result type from the second argument's value, which must be a String: "Integer"
 * gives Integer, "Decimal" gives BigDecimal, and any other value gives String.
 */
package com.brirenex.commons.dataset.expr;

import java.util.List;

public class CastFuncOperationDef extends OperatorDefinitionImpl {
    
    @Override
    public String getJavaReturnType(List<Expression> args) {

        String type = (String) args.get(1).getValue();
        
        if (type.equals("Integer"))
            return "java.lang.Integer"; 
        if (type.equals("Decimal"))
            return "java.math.BigDecimal";
        
        // default if neither of the above accidentally happens
        return "java.lang.String";
        
    }
}
