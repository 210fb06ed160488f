/*
 * Query holder that reuses all of AbstractCommonQuery's fields and accessors unchanged.
 */
package com.brirenex.commons.commonQuery;

public class BaseFlatQuery<ExprType> extends AbstractCommonQuery<ExprType> {
}
