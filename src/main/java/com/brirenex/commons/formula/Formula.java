package com.brirenex.commons.formula;

import com.brirenex.commons.datarator.CalculatedColumn;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.context.MessageSource;

/**
 * Simple interface for formulas that allows for a simplified construction from parsing, and a simple
 * way of interacting a DataColumn built from a formula.
 * 
 */
public interface Formula extends CalculatedColumn {
  public static final String AGGREGATE = "aggregate";

  /**
   * These are the one-, two- and many-argument forms of calculate. supportOneArg, supportTwoArg
   * and supportManyArg report which forms an implementation accepts.
   */
  Object calculate(Object argument);
  Object calculate(Object arg1, Object arg2);
  Object calculate(Object[] args);
  
  String getId();
  void setId(String id);
  
  /**
   * @return return the name of the expression
   */
  String getLabel();
  
  /**
   * get the type of categorizer to use with this calculated column
   */
  String getCategorizerType();

  /**
   * get whether the formula supports one argument
   */
  boolean supportOneArg();

  /**
   * get whether the formula supports two arguments
   */
  boolean supportTwoArg();
  
  /**
   * get whether the formula supports many arguments
   */
  boolean supportManyArg();
  
  /**
   * Return the display expression for this formula
   */
  String getDisplayExpression();
  
  void setDisplayExpression(String expr);
  
  /**
   * Return the localized display string for this formula
   */
  String getDisplay(MessageSource ms, Locale loc);

  /**
   * Add an argument to the set of arguments.  The order of these is relied upon by other methods to get 
   * the appropriate column reference from a particular argument
   * 
   * @param arg
   */
  void addArgument(Object arg);
  
  /** 
   * Get an ordered list of all the arguments for this formula
   */
  List getArguments();
  
  Object clone();
  
  String getOperatorName();

  /**
   * The swapped label is stored and returned separately from getLabel.
   */
  String getSwappedLabel();
  void setSwappedLabel(String swappedLabel);
  
  boolean isTreeNodeCalculation();
  
  boolean isPercentOfParentCalculation();

  /**
   * Get everything.
   * @return a non-null map of properties that may be passed to a datasource. 
   */
  Map<String, String> getProperties();
  
  /**
   * Gets the property as a boolean
   * @param propName
   * @return true if it looks boolean and it gets turned into true. null or empty string, nope, false.
   */
  boolean getBooleanProperty(String propName);

  /**
   * Gets the property or coerces null to an empty string.
   * @param propName
   * @return a non-null property.
   */
  String getProperty(String propName);
}
