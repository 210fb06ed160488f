package com.brirenex.commons.formula;

import com.brirenex.commons.datarator.ConstantColumn;
import com.brirenex.commons.datarator.DataColumn;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.introspect.TypeUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.MessageSource;

/**
 * FormulaAdaptor implements the almost-always needed basics of the Formula interface.
 * <p>
 * For example, it stores the arguments (in an ArrayList) and has code to map them to
 * DomEL expressions. Also, it has a general purpose getDisplay() that can be configured
 * with a message label.
 */
public abstract class FormulaAdaptor implements Formula, Cloneable {

	// these are bit flags, so a formula can say what number of args it can handle...
	public static final int BIT_ONE = 1; // so 1 argument is allowed
	public static final int BIT_TWO = 2; // so 2 args are allowed
	/**
	 * The masks are combined with |, so a formula taking two or more arguments reports BIT_TWO |
	 * BIT_MANY = 130.
	 */
	public static final int BIT_MANY = 128; // so 3 or more args are allowed
	/**
	 * Upper limit on fraction digits for both the integer and the decimal formats built in
	 * getFormat.
	 */
	public static final int MAX_FRACT_DIGITS_FOR_CONSTANT = 10; 

	// 100.0 * field / totalFieldsAtParent
	public static final String PERCENT_OF_PARENT = "percentOfParent";

	private String id; // so we can tell different kinds of formula apart...

	private List arguments = new ArrayList();

	// message key of the display expression
	private String displayExpression;
	private String swappedLabel;

	protected String type;

	/** default returned as false, meaning we're not a tree node calc formula
	 ** By default, a field isn't a tree node calc...
	 * perhaps a flag could make it so.
	 * */
	private boolean treeNodeCalculation;
	private Map<String, String> properties;

	public FormulaAdaptor() {}

	@SuppressWarnings("unchecked")
	public void addArgument(Object arg) {
		arguments.add(arg);
	}

	public List getArguments() {
		return arguments;
	}

	protected String getArgumentType(Object argument) {
		if (argument instanceof Field)
			return ((Field)argument).getType();
		else
			return argument.getClass().getName();
	}
	
	/**
	 * Maps the formula (name and arguments) into a Dom EL Operator expression
	 * for use further in the Adhoc view model.
	 * 
	 * Field arguments are converted to variable references and other values to literals.
	 */
	public Expression toExpression(ExpressionEvaluator eval) {
		// build operator...
		Operator op = eval.getOperator(getOperatorName(), new Expression[] {});
		// add all operands...
		for (Object arg: arguments) {
			if( arg instanceof Field ) {
				String fieldName = ((Field)arg).getName();
				op.addOperand( eval.getVariable( fieldName ) );
			}else
				op.addOperand( eval.getLiteral( arg ) );
		}
		return op;
	}


	private Object toArgumentDisplay(Object object, Locale locale) {
		if (object instanceof String)
			return "'"+object+"'";
		if (object instanceof Field) {
			if (((Field)object).isCalculated())
				return "(" + ((Field)object).getDisplay() + ")";
			else 
				return ((Field)object).getDisplay();
		}
		else if(object instanceof Number) 
			return format((Number) object, locale);
		else
			return object.toString();
	}

	/**
	 * NumberFormat instances are not thread-safe, so each thread keeps its own cache keyed by
	 * locale.
	 */
	protected static ThreadLocal<Map<Locale, NumberFormat>> integerFormats = new ThreadLocal<Map<Locale, NumberFormat>>();
	protected static ThreadLocal<Map<Locale, NumberFormat>> decimalFormats = new ThreadLocal<Map<Locale, NumberFormat>>();

	protected static Map<Locale, NumberFormat> getNumberFormats(boolean isDecimal) {
		if (isDecimal) {
			if (decimalFormats.get() == null)
				decimalFormats.set(new HashMap<Locale, NumberFormat>());
			return decimalFormats.get();
		}
		else  {
			if (integerFormats.get() == null)
				integerFormats.set(new HashMap<Locale, NumberFormat>());
			return integerFormats.get();
		}
	}
	
	public static Number parse(String number, Locale locale) throws ParseException {
		boolean isDecimal = number.indexOf( getDecimalSeparator(locale) ) >= 0;
		// Parsing always uses the integer-style format. Double or Long depends only on whether the
		// text contains the locale's decimal separator: in an English locale "3.0" gives Double
		// 3.0 and "3" gives Long 3.
		Number num = getFormat(locale, false).parse(number);
		if (isDecimal)
			return new Double(num.doubleValue());
		else 
			return new Long(num.longValue());
	}
	
	public static String format(Number number, Locale locale) {
		// Decimal values print with at least one fraction digit, so 3.0 prints as "3.0" and parse
		// reads it back as a Double rather than a Long.
		NumberFormat f = getFormat(locale, TypeUtil.isDecimalType(number));
			return f.format(number);
	}

	private static NumberFormat getFormat(Locale locale, boolean isDecimal) {
		Map formatMap = getNumberFormats(isDecimal);
		NumberFormat f = (NumberFormat) formatMap.get(locale);
		if (f == null) {
			f = NumberFormat.getInstance(locale);
			// With grouping off, 1234 prints as "1234" and not "1,234", so the output contains no
			// grouping characters when it is parsed again.
			f.setGroupingUsed( false );
			if (isDecimal)
				f.setMinimumFractionDigits(1); // this way integers and decimals can be told apart
			f.setMaximumFractionDigits(MAX_FRACT_DIGITS_FOR_CONSTANT);
			formatMap.put(locale, f);
		}
		return f;
	}
	
	private static char getDecimalSeparator(Locale locale ){
		// This cast depends on NumberFormat.getInstance returning a DecimalFormat for the locale.
		DecimalFormat df = (DecimalFormat)getFormat(locale, false);
		return(df.getDecimalFormatSymbols().getDecimalSeparator());
	}

	/**
	 * Builds the display text from the display expression message.
	 * 
	 * @arg1 and @arg2 are replaced by the first and second argument. Each \(...\){n} section
	 * is repeated for every argument index below n
	 * (n may be the argument count "n", a number, or "n+k" / "n-k"), with @arg$n replaced
	 * by the current argument.
	 */
	public String getDisplay(MessageSource messages, Locale locale) {
		String expr = messages.getMessage(getDisplayExpression(), null, locale);
		if (expr.indexOf("@arg")==-1) return expr;
		// Needs at least one argument when the message contains @arg1, and at least two for @arg2.
		if (expr.indexOf("@arg1")!=-1)
			expr = expr.replace("@arg1", toArgumentDisplay(arguments.get(0), locale).toString());

		if (expr.indexOf("@arg2")!=-1)
			expr = expr.replace("@arg2", toArgumentDisplay(arguments.get(1), locale).toString());

		// Repeated sections are expanded for any number of arguments. A message without a \(
		// stays as written.
		if (expr.indexOf("\\(")!=-1) {
			StringBuffer sb = new StringBuffer();
			// Matches a literal backslash-paren section, for example \(body\){n-1}. The body may
			// not contain a backslash or ')', and the count may contain only n, digits, + and -.
			Pattern p = Pattern.compile("\\\\\\(([^\\\\\\)]*)\\\\\\)\\\\?\\{([n\\\\\\+\\\\\\-\\\\\\d]*?)\\\\?\\}");
			Matcher m = p.matcher(expr);
			if (m.find()) {
				List<String> allCases = new ArrayList<String>();
				int end;
				do {
					allCases.add(m.group());
					end = m.end();
				} while (m.find());

				// Only the text before the first \( and the text after the last section are kept. Any
				// text between two sections is dropped.
				sb.append(expr.substring(0, expr.indexOf("\\(")));

				int argLen = arguments.size();
				// Output goes by argument, then by section. For "sum(\(@arg$n\){n}\(, \){n-1})"
				// with a, b, c the result is "sum(a, b, c)": the ", " section is left out for
				// index 2, because n-1 = 2 is not greater than 2.
				for (int i=0; i< argLen; i++) {
					String argStr = toArgumentDisplay(arguments.get(i), locale).toString();
					for (String sCase: allCases) {
						Matcher mn = p.matcher(sCase);
						if (mn.find()) {
							// n is replaced by the argument count before the arithmetic, so with 3
							// arguments "n-1" becomes "3-1" = 2. Only one + or - is split. A
							// leading '-' is parsed as the sign of the number.
							String sn = mn.group(2).replace("n", Integer.toString(argLen));
							int n = -1;
							int k;
							if ((k=sn.indexOf("+"))>0)
								n = Integer.parseInt(sn.substring(0,k)) + Integer.parseInt(sn.substring(k+1));
							else if ((k=sn.indexOf("-"))>0)
								n = Integer.parseInt(sn.substring(0,k)) - Integer.parseInt(sn.substring(k+1));
							else
								n = Integer.parseInt(sn);

							if (n>i) {
								String s = mn.group(1);
								if (s.indexOf("@arg$n")>=0)
									s = s.replace("@arg$n", argStr);
								sb.append(s);
							}
						}
					}
				}

				sb.append(expr.substring(end));
			}
			expr = sb.toString();
		}
		return expr;
	}

	/**
	 * @return most likely the name of the infix operator if any, like "+" etc.
	 */
	protected String getInfixOperator() { return null; }

	/**
	 * the return type of the function. Subclasses must override this method.
	 */
	public abstract String getType();

	/**
	 * Folds the argument types pairwise through TypeUtil.getCompatibleType. Returns null when
	 * there are no arguments.
	 */
	protected String determineType() {
		String myType = null;
		for (Iterator ai = getArguments().iterator(); ai.hasNext(); ) {
			Object arg = ai.next();
			String argType = getArgumentType(arg);
			if (myType != null)
				myType = TypeUtil.getCompatibleType(myType, argType);
			else    	
				myType = argType;
		}
		return myType;
	}

	public Object calculate(Object arg) {
		throw new UnsupportedOperationException();
	}

	public Object calculate(Object arg1, Object arg2) {
		throw new UnsupportedOperationException();
	}

	/**
	 * computes the formula value for one row; subclasses override this.
	 */
	public Object calculate(Object[] args) {
		// evaluate calls this once per row, so any subclass that is evaluated must override it.
		throw new UnsupportedOperationException();
	}

	/**
	 * @return the id useful for performing application functions
	 */
	public String getId() { return id; }

	/**
	 * @param id set the id for the formula, for use in referencing it and such
	 */
	public void setId(String id) { this.id = id; }

	/**
	 * @return the label by default uses id as the label for i18n... but
	 * it can be different if you like...
	 */
	public String getLabel() { return id; }

	/**
	 * @return the type categorizing the function... ie
	 * if it denotes the kind of formula it is...
	 * 
	 * like Numeric or Conditional etc...
	 */
	public abstract String getCategorizerType();

	public boolean supportOneArg() { return (getSupportedMask() & BIT_ONE)!=0; }
	public boolean supportTwoArg() { return (getSupportedMask() & BIT_TWO)!=0; }
	public boolean supportManyArg() { return (getSupportedMask() & BIT_MANY)!=0; }

	/**
	 * @return the mask that has bits set indicating the kinds of args supported
	 * it should be a combo of BIT_ONE BIT_TWO BIT_MANY.
	 */
	protected abstract int getSupportedMask();

	public String getDisplayExpression() { return displayExpression; }
	public void setDisplayExpression(String expr) { this.displayExpression = expr; }

	public static String toJSONString(Formula f, MessageSource messageSource, Locale locale) {
		StringBuffer sb = new StringBuffer();
		// ultra simple, just read off known props...
		sb.append('{');
		sb.append("\"id\":\"").append(f.getId()).append("\",")
		.append("\"label\":\"").append(messageSource.getMessage(f.getLabel(), null, locale)).append("\",")
		.append("\"swappedLabel\":\"").append(messageSource.getMessage(f.getSwappedLabel(), null, locale)).append("\",")
		.append("\"type\":\"").append(f.getCategorizerType()).append("\",")
		.append("\"expr\":\"");
		// With no display expression, the localized label is used as the expr text.
		if (f.getDisplayExpression()== null || f.getDisplayExpression().length() == 0)
			sb.append(messageSource.getMessage(f.getLabel(), null, locale));
		else {
			// escape backslashes in the display expression
			String expr = messageSource.getMessage(f.getDisplayExpression(), null, locale);
			// Each backslash becomes four in the output, and a JSON reader turns those back into
			// two.
			expr = expr.replace("\\", "\\\\\\\\");
			sb.append(expr);
		}
		sb.append("\"");
		// add mask parameter if we can...
		if (f instanceof FormulaAdaptor)
		{
			FormulaAdaptor fa = (FormulaAdaptor)f;
			// The mask is written only for FormulaAdaptor instances, because getSupportedMask is
			// declared here.
			sb.append(",\"mask\":").append(fa.getSupportedMask());
		}
		sb.append('}');
		return(sb.toString());
	}



	public Object clone() {
		try {
			FormulaAdaptor me2 = (FormulaAdaptor) super.clone();
			// The argument list is copied so that adding arguments to a clone leaves the source's
			// list unchanged. The properties map is still shared, since super.clone copies
			// references.
			me2.arguments = new ArrayList(arguments);
			return me2;
		}
		catch(CloneNotSupportedException e) {
			throw new IllegalStateException("unexpected?!", e);
		}
	}

	protected DataColumn createDataColumn(WorkingDataSet ds) throws DataSetException {
		return ds.getColumnFactory().create(getType());
	}

	/**
	 * Field arguments read the dataset column with the field's name. Any other argument becomes a
	 * constant column.
	 */
	public DataColumn evaluate(WorkingDataSet ds) throws DataSetException {
		// evaluate with formula
		DataColumn resultCol = createDataColumn(ds);
		// copy fields to column list
		DataColumn[] argCols = new DataColumn[arguments.size()];
		for (int j=0; j < arguments.size(); j++) {
			Object arg = arguments.get(j);
			if (arg instanceof Field) {
				String colName = ((Field)arg).getName();
				argCols[j] = ds.getColumn(colName);
			} else {
				argCols[j] = new ConstantColumn(arg);
			}
		}
		// run calculation...
		Object[] argVals = new Object[arguments.size()];
		// argVals is reused for every row, so calculate must not keep a reference to the array.
		for (int i=0; i < ds.getFullRowCount(); i++) {
			for (int j=0; j < arguments.size(); j++) {
				argVals[j] = argCols[j].get(i);
			} 
			resultCol.set(i, calculate(argVals));
		}
		return resultCol;
	}

	protected BigDecimal getBigDecimal(Object o)
	{
		// Values other than BigDecimal and BigInteger go through toString, so a Double 0.1 becomes
		// BigDecimal "0.1" and not its binary expansion.
		if(o instanceof BigDecimal)
			return((BigDecimal)o);
		else if(o instanceof BigInteger)
			return(new BigDecimal((BigInteger)o));
		else
			return(new BigDecimal(o.toString()));
	}
	/**
	 * simple cheapo version to coerce BigInteger and other Number values to BigInteger result.
	 * @param o
	 * @return
	 */
	protected BigInteger getBigInteger(Object o)
	{
		// Other numbers are truncated through longValue, so 2.9 becomes 2.
		if(o instanceof BigInteger)
			return((BigInteger)o);
		else
			return(BigInteger.valueOf(((Number)o).longValue()));
	}

	public String getSwappedLabel() { return swappedLabel != null ? swappedLabel : getLabel(); }

	public void setSwappedLabel(String sLabel) { this.swappedLabel = sLabel; }

	/***
	 * side interface used to do the calculate method of the formula,
	 * this is most easily implemented as an anonymous class
	 */
	public interface MiniCalc {
		Object calculate(Object[] args);
	}

	public boolean isTreeNodeCalculation() { return treeNodeCalculation; }
	public void setTreeNodeCalculation(boolean treeNodeCalculation) { 
		this.treeNodeCalculation = treeNodeCalculation; 
	}	

	/** 
	 * returns true if this formula says it's a percent of parent calculation.
	 */
	public boolean isPercentOfParentCalculation() { 
		// True only when the property is "true", ignoring case. A missing property or map gives
		// false.
		return new Boolean(getProperty(FormulaAdaptor.PERCENT_OF_PARENT));
	}

	public Map<String, String> getProperties() { return properties; }
	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public String getProperty(String key) { 
		return properties == null ? null : properties.get(key);
	}

	public boolean getBooleanProperty(String key) { 
		return Boolean.valueOf(getProperty(key));
	}


}
