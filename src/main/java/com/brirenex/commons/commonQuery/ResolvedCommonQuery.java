/*
 * Query whose select, filter and order hold parsed Expression objects.
 */
package com.brirenex.commons.commonQuery;

import com.brirenex.commons.dataset.expr.Expression;

public class ResolvedCommonQuery extends AbstractCommonQuery<Expression> {

}
