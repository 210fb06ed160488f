package com.brirenex.commons.dataset.expr;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 *  Converts between Expression objects and their JSONObject representation.
 */
public class ExpressionJSONConverter
{
	private ExpressionEvaluator eval ;
    private static final String TYPE = "type";
    private static final String NAME = "name";
    private static final String OPERANDS = "operands";
    private static final String VALUE = "value";
    private static final String START = "start";
    private static final String END = "end";
    private static final String DATA_TYPE = "dataType";
    private static final String ENCODING_FORMAT = "UTF-8";
    private static final String DECIMAL_SEPARATOR = ".";

    private static final String INFINITY = "Infinity";
    
    // marker for a null literal in json
	public static final String ADHOC_NULL = "[NULL]" ;

    protected enum ExpressionTypeOperator {OPERATOR, VARIABLE, LIST, LITERAL, RANGE, FUNCTION;
    public static ExpressionTypeOperator getValue(String str)
    {
    	// Type names match enum constants regardless of case, so "operator" gives OPERATOR; the
    	// original exception is not kept as the cause.
    	String upperCase = str.toUpperCase(Locale.ROOT);
    	 ExpressionTypeOperator expressionType;
    	 try
 		{
         	expressionType = ExpressionTypeOperator.valueOf(upperCase) ;
    	   
 		} 
    	 catch (IllegalArgumentException exception)
         {
    	 	throw new RuntimeException("Unknown ExpressionTypeOperator: " + str);
         }
       
        return expressionType; 
    }
    } 

    
	public ExpressionJSONConverter(ExpressionEvaluator eval)
	{
	   this.eval = eval ;	
	}

	/**
	 * Converts a JSONObject into an Expression object
	 * @param object
	 * @return Expression
	 */
    public Expression createExpressionObject(JSONObject object)
    {
        try {
        String expressionType = object.getString(TYPE);
        ExpressionTypeOperator operator;
         operator = ExpressionTypeOperator.getValue(expressionType);
         Operator op = null;
        
         switch (operator) {
        case FUNCTION:
        case OPERATOR: 
        	{
        		String operatorType = object.getString(NAME);
        		boolean setnot = false ;
               
        		// "notEqual" is an operator of its own and is used as is.
        		// Any other "not" prefix is stripped and the operator is marked as negated.
        		if(operatorType.startsWith("not") && !operatorType.equals("notEqual") ) {
        			// Removes the leading "not" followed by optional whitespace, so "not in" becomes
        			// "in".
        			operatorType = operatorType.replaceFirst("^not\\s*", "").trim();
        			setnot = true;
        		}
        		
        	    op = eval.getOperator(operatorType) ;
        	    op.setNot(setnot) ;
        		// Operands, an array or its text, are re-parsed from text, so the key must be present and
        		// every element must be a JSON object.
        		JSONArray operands = new JSONArray(object.get(OPERANDS).toString());
        		
        		for (int index = 0; index < operands.length(); index++) {
        			Expression expressionOperands = createExpressionObject((JSONObject) operands.get(index));
        			op.addOperand(expressionOperands);
        		}
        		return op;
        	}
        case VARIABLE: 
        	{
        		String variable = object.getString(NAME);
        		// Decoding runs before namespace stripping, so the stripped name is the decoded
        		// one.
        		String variable_stripped = decodeValues(variable);
        		variable_stripped = stripOutNamespacing(variable_stripped) ;
        		Variable var = eval.getVariable(variable_stripped);
        		// We cant use the variable, but we can treat it like an expression that matches it.
        		if (var == null)
        		{
        			// A name unknown to the evaluator is parsed instead; the cast requires the
        			// parse result to be a Variable.
        			var = (Variable)eval.parseExpression(variable_stripped) ;
        		}
        		return var;
        	}
        case LIST: 
        	{
        		JSONArray valueList = new JSONArray(object.get(VALUE).toString());
        		ExpressionList expressionList = new ExpressionList();

        		for (int index = 0; index < valueList.length(); index++) {
        			JSONObject expressionObject = (JSONObject) valueList.get(index);
        			String  literal = expressionObject.getString(VALUE);
        			String dataType = expressionObject.getString(DATA_TYPE);
        			
        			// expand exponent notation of decimals via BigDecimal
			       if(dataType.equalsIgnoreCase("Decimal") && literal.contains("E")) {
						BigDecimal bd = new BigDecimal(literal); 
						literal = bd.toPlainString();
					}
        			//we also need to decode The values if the type is String
        			if(dataType.equalsIgnoreCase("String")) {
						literal = decodeValues(literal);
					}
					//assuming user is not going to type in '[NULL]' as strings
					if (literal.equalsIgnoreCase(ADHOC_NULL)) {
						expressionList.addMember(eval.getLiteral(null));
					} else {
							expressionList.addMember(eval.getLiteral(literal, new ObjectType(dataType)));

						}
        			}
        		return expressionList;
        		}
        	
        case LITERAL: 
        	{
        		
        		String literal = object.getString(VALUE);
			    String dataType = object.getString(DATA_TYPE);
			    //handle infinity for the correctly format
			    if(literal.equalsIgnoreCase(INFINITY)) {
			    	if(dataType.equalsIgnoreCase("Decimal")) {
					// This gives "1.7976931348623157E308", which the exponent step below turns
					// into plain digits; types other than Decimal and Long keep "Infinity".
					literal = Double.toString(Double.MAX_VALUE);
			    	}
			    	else if(dataType.equalsIgnoreCase("Long")) {
			    		// Long infinity becomes the long maximum.
			    		literal = Long.toString(Long.MAX_VALUE);
			    	}
			    }
			    // expand exponent notation of decimals via BigDecimal
			    if(dataType.equalsIgnoreCase("Decimal") && literal.contains("E")) {
					BigDecimal bd = new BigDecimal(literal); 
					literal = bd.toPlainString();
				}
				// decode the values if the type is String
				if (dataType.equalsIgnoreCase("String")) {
					literal = decodeValues(literal);
				}
				if (literal.equalsIgnoreCase(ADHOC_NULL)) {
					return eval.getLiteral(null);
				} else {
					return eval.getLiteral(literal, new ObjectType(dataType));
				}
        	}
        case RANGE:
        	{
        		String rangeDataType = object.getString(DATA_TYPE);
                String startOfRange = object.getString(START);
                String endOfRange = object.getString(END);
                //handle infinity for the correctly format
 			    if(startOfRange.equalsIgnoreCase(INFINITY)) {
 			    	if(rangeDataType.equalsIgnoreCase("Decimal")) {
 					// Ranges skip the exponent step, so this bound stays in E notation.
 					startOfRange = Double.toString(Double.MAX_VALUE);
 			    	}
 			    	else if(rangeDataType.equalsIgnoreCase("Long")) {
 			    		startOfRange = Long.toString(Long.MAX_VALUE);
 			    	}
 			    }
 			  //handle infinity for the correctly format
 			    if(endOfRange.equalsIgnoreCase(INFINITY)) {
 			    	if(rangeDataType.equalsIgnoreCase("Decimal")) {
 			    		endOfRange = Double.toString(Double.MAX_VALUE);
 			    	}
 			    	else if(rangeDataType.equalsIgnoreCase("Long")) {
 			    		endOfRange= Long.toString(Long.MAX_VALUE);
 			    	}
 			    }
        		Range range = new Range() ;
        		range.setStart(eval.getLiteral(startOfRange,new ObjectType(rangeDataType))) ;
        		range.setEnd(eval.getLiteral(endOfRange,new ObjectType(rangeDataType))) ;
        		return range;
        	}
        default:
            throw new RuntimeException("Unknown ExpressionTypeOperator: " + expressionType);
           }
        }
        catch (Exception e)
        {
			// Every failure, including an unknown type, reaches callers as a RuntimeException with
			// the cause attached.
			throw new RuntimeException("Exception in createExpressionObject: ", e) ;
		}
    }
    
    /**
     * Recursively (depth first) descends an expression and returns a JSON representation of 
     * its functions, operators, columns, literals and ranges. Manages complex types on the 
     * way and assigns values to data type, name and other JSON properties accordingly.
     * @param expr
     * @return JSONObject
     */
    public JSONObject createJSONObject(Expression expr) 
    {
    	// A null expression gives null, not an empty object.
    	if (expr== null) return null ;
        // Get the Expression Type
        String expressionType = expr.getExpressionType().toString();

        // Based on the Expression Type call the appropriate method
        JSONObject object;
        try
        {
	        switch (Expression.ExpressionType.valueOf(expressionType)) {
	        case LITERAL: 
	        	{
	        		String  dataType = expr.getObjectType().getType();
	        		Object value = ((Literal) expr).getValue();
	        		String valueString;
	        		if (value == null)
	        		{
	        			// The inverse of the ADHOC_NULL check on parsing.
	        			valueString = ADHOC_NULL ;
	        		}
	        		else 
	        		{
	        			valueString = value.toString() ;
	        			if(dataType.equalsIgnoreCase("Date") || dataType.equalsIgnoreCase("time")) {
	     				valueString=getCorrectDateFormat(expr.toString());
	     			} else if (dataType.equalsIgnoreCase("Decimal")){
	     				// Uses the request locale's separator, so "1.5" is written as "1,5" under
	     				// a locale with a comma separator.
	     				valueString = geti18nDecimalForm(valueString); 
	     			} else if (dataType.equalsIgnoreCase("String")) {
	     				valueString = URLEncoder.encode(valueString, ENCODING_FORMAT);
	     			}
	        		}
	        		
	                object = new JSONObject();
	                object.put(TYPE, expressionType.toLowerCase());
	                object.put(VALUE, valueString );
	                object.put(DATA_TYPE, dataType);
	        	}
	                break;
	        case VARIABLE: 
	        	{
	        		String variableName = ((Variable) expr).getFullName();
	        		
	        		ObjectType variableType = expr.getObjectType() ;
	        		// The type comes from the evaluator only when the expression has none; an
	        		// unknown variable or untyped result fails.
	        		if (variableType == null)
	        		{	        		
		        		Variable variable = eval.getVariable(variableName);
		        		
		        		if (variable == null) 	{
		        				throw new RuntimeException("can't resolve " + variableName) ;
		        		}
		        		// just like columns
		        		variableType = variable.getObjectType();
		        	
		        		if (variableType == null)
		        		{
		        			throw new RuntimeException("can't resolve type for var '" + variableName + "' of type " + expr.getClass().getName()) ;
		        		}
	        		}
	        		
	        		object = new JSONObject();
	                object.put(TYPE, expressionType.toLowerCase());
	                object.put(NAME, URLEncoder.encode(variableName, ENCODING_FORMAT));
	                object.put(DATA_TYPE, variableType.getType());
	                
	        	}
	        	break;
	        case IN:
	        case LOGICAL:
	        case COMPARISON:
	        case ARITHMETIC:
	        case FUNCTION:
	        		//Here for the function calls, need to manipulate the isNot()
	        	{
	        		
	        		
	        		
	        		String operatorName = ((Operator) expr).getName();
	        		// An unnamed operator is written under its expression type, e.g. "logical".
	        		if (operatorName == null) operatorName = expressionType.toLowerCase() ;
	        		
	        		if (((Operator) expr).isNot())
	        		{
	        			// Negation is folded into the name so that createExpressionObject can
	        			// restore it.
	        			if(operatorName.equalsIgnoreCase("equals")) {
	        				// a negated equals is written as the notEqual operator
	        				operatorName="notEqual";
	        			}
	        			else {
	        				operatorName = "not" + operatorName;
	        			}
	        		}
	                object = new JSONObject();
	                // IN, LOGICAL, COMPARISON, ARITHMETIC and FUNCTION are all written as "operator" and read
	                // back through the OPERATOR branch.
	                object.put(TYPE,"operator");
	                object.put(NAME, operatorName);
	                JSONArray jsonArray = new JSONArray();
	                List<Expression> operands = ((Operator) expr).getOperands();
	                for (Expression operand:operands) {
	                	jsonArray.put(createJSONObject(operand));
	                }
	                object.put(OPERANDS, jsonArray);
	        		// Requires the operator to have an object type.
	        		object.put(DATA_TYPE, expr.getObjectType().getType());
	        	}
	        	break;
	        case RANGE:
	        	{
	        		 object = new JSONObject();
	                 object.put(TYPE, "range");
	                 String start,end;
	                 Range range = (Range) expr ;
	                 // The type of the end bound alone decides the formatting of both bounds.
	                 String rangeDataType = range.getEnd().getObjectType().getType();
	                 if(rangeDataType.equalsIgnoreCase("date") || rangeDataType.equalsIgnoreCase("timestamp") || rangeDataType.equalsIgnoreCase("time")){
	                	 start = getCorrectDateFormat(((Range) expr).getStart().toString());
	                	 end = getCorrectDateFormat(((Range) expr).getEnd().toString());
	                 } else  {
	                	 start = ((Range) expr).getStart().toString();
	                	 end = ((Range) expr).getEnd().toString();
	                 }
	                 object.put(DATA_TYPE, rangeDataType);
	                 object.put(START, start);
	                 object.put(END, end);
	        	}
	            break;
	        case LIST:
	            object = new JSONObject();
	            object.put(TYPE, "list");
	           
	            JSONArray listArray = new JSONArray();
	            ExpressionList list = (ExpressionList) expr ;
	            List<Expression> exprList = list.getMembers() ;
	            for (Expression listMember:exprList) {
	            	JSONObject obj = createJSONObject(listMember);
	            	listArray.put(obj) ;
	            }
	            object.put(VALUE, listArray);
	            break;
	        default:
	            throw new RuntimeException("Unknown ExpressionTypeOperator: " + expressionType);
	        }
           }
           catch (Exception e)
           {
        	   throw new RuntimeException("Exception in createJSONObject for expression " + expr, e) ; 
           }
        return object;
    }

	 
	 /**
	    * Hook for stripping namespacing from a column name; returns the name unchanged.
	 	*
	    * @param fullColumnName
	    * @return columnName
	    */
	 protected String stripOutNamespacing(String fullColumnName) {
		 
		 return fullColumnName ;
	 }

    /**
     * Takes the value as String which is presumably is percentage encoded and returns a non-encoded values after decoding.
     * @param value
     * @return String
     */
	protected String decodeValues(String value)
    {
        try
        {
            // "+" and "%20" both decode to a space; a malformed percent sequence throws
            // IllegalArgumentException, which is not caught here.
            return URLDecoder.decode(value,ENCODING_FORMAT);
        }
        catch (UnsupportedEncodingException error)
        {
            System.err.println("Unable to decode");
            return value;
        }
    }
    
	protected String getCorrectDateFormat(String oldDate) {

		// expression created strings of this bad form
		if(oldDate.startsWith("ts"))
			return oldDate.substring(3, oldDate.length()-1);
		else if(oldDate.startsWith("d"))
			return oldDate.substring(2, 12);
		else if(oldDate.startsWith("t"))
			return oldDate.substring(2, 10);
		else if(oldDate.contains("T"))
			return oldDate.substring(0, 10);
		else
			return oldDate;
		}
		
		protected String geti18nDecimalForm(String value) {
			Locale locale = LocaleContextHolder.getLocale();  
			DecimalFormatSymbols dfss = new DecimalFormatSymbols(locale);  
			String decimalSeperator = Character.toString(dfss.getDecimalSeparator());
			 // Every "." in the value is replaced, not only the first.
			 return value.replace(DECIMAL_SEPARATOR, decimalSeperator);
		}
}
