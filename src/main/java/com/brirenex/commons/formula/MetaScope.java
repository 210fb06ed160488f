/*
 * Pairs a meta holder with a way to parse an expression from a name.
 */
package com.brirenex.commons.formula;

import com.brirenex.commons.dataset.MetaHolder;
import com.brirenex.commons.dataset.expr.Expression;

public interface MetaScope {

    MetaHolder<?> getMetaHolder();

    Expression parseExpression(String name);

}
