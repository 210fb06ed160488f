package com.brirenex.commons.dimengine;

/******************************************************************************
 * Categorizer for time values, using the default categorization.
 *
 */
public class TimeCategorizer extends DefaultCategorizer {

}
