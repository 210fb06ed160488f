/*
 * Holds a column's name, type, display text and custom-field flag. All are fixed at construction
 * except the display text, which setColumnDisplay can replace later.
 */
package com.brirenex.commons.formula;

/**
 * Abstraction for a reference to a column.
 * 
 */
public class ColumnRef {
  private String columnName;
  private String columnType;
  private String columnDisplay;
  private boolean customField;

  public ColumnRef(String name, String type, String display, boolean customField) {
    this.columnName = name;
    this.columnType = type;
    this.columnDisplay = display;
    this.customField = customField;
  }
  
  public String getColumnName() {
    return columnName;
  }
  
  public String getColumnType() {
    return columnType;
  }
  
  public String getColumnDisplay() {
    return columnDisplay;
  }
  
  public boolean isCustomField() {
    return customField;
  }

  public void setColumnDisplay(String columnDisplay) {
    this.columnDisplay = columnDisplay;
  }
}
