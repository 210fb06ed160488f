package com.brirenex.commons.formula;

/**
 * supports simple formulas like add, or subtract, etc...
 * 
 * type, categorizer type, operator name and supported mask are configured via setters.
 */
public class GenericFormulaImpl extends FormulaAdaptor { 
	
	/**
	 * This hides FormulaAdaptor.type. getType returns only this configured value.
	 */
	private String type;
	private String categorizerType;
	private String operatorName;
	/**
	 * The default is 0, so all support checks are false until a mask is set.
	 */
	private int supportedMask; // by default, can't handle anything. so define the ones we support.

	public GenericFormulaImpl() {}
	
	public String getType() { return type; }
	/** returns the category of result, like Numeric or Conditional... */
	public String getCategorizerType() { return categorizerType; }

	protected int getSupportedMask() { return supportedMask; }
	
	public String getOperatorName() { return operatorName; }
	
	public void setType(String type) {
		this.type = type;
	}

	public void setCategorizerType(String type) {
		this.categorizerType = type;
	}

	public void setOperatorName(String operatorName) {
		this.operatorName = operatorName;
	}
	
	public void setSupportedMask(int mask) {
		this.supportedMask = mask;
	}
}
