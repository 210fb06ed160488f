/*
 * Collects the names of the variables an expression refers to by parsing it with a generic
 * expression factory and recording each variable looked up through getVariable. Missing variables
 * are created on demand and pushed on a shared stack. A property lookup on one of them replaces
 * the top entry, so a dotted path leaves only its last part recorded. find then turns the stack
 * into full names quoted with the configured quote type.
 */
package com.brirenex.commons.dataset.expr;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Stack;

public class ExpressionVariableRefFinderImpl extends ExpressionEvaluator {
    Stack<Variable> varStack = new Stack<Variable>();
    private Variable.QuoteType quoteType;

    /**
     * The names are returned quoted with the given quote type.
     */
    public ExpressionVariableRefFinderImpl(Variable.QuoteType quoteType) {
        this.quoteType = quoteType;
        setExpressionFactory(new GenericExpressionFactory());
    }

    public Set<String> find(String expr) throws Exception {
        parseExpression(expr);
        // A linked set keeps the order in which names were first seen and drops names that are
        // referenced more than once.
        Set<String> refSet = new LinkedHashSet<String>();
        for(Variable v: varStack)
            refSet.add(v.getFullName(quoteType));
        return refSet;
    }

    @Override
    public Variable getVariable(String name) {
        Variable v = getExistingVariable(name);
        if(v == null) {
            v = new AutoPropVariable(name, null);
            setVariable(v);
        }
        varStack.add(v);
        return v;
    }

    public class AutoPropVariable extends Variable {
        public AutoPropVariable(String name, Expression value) {
            super(name, value);
        }

        public Expression getProperty(String name) {
            Variable prop = (Variable) super.getProperty(name);
            if(prop == null) {
                prop = new AutoPropVariable(name, null);
                setProperty(prop);
            }
            // Swaps the parent variable on the stack for its property, so a chained reference
            // counts once, as its deepest part.
            varStack.pop();
            varStack.push(prop);
            return prop;
        }
    }

}
