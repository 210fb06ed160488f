/*
 * Builds the source of a Groovy column class from an expression tree, compiles it, and returns an
 * instance bound to a working data set. getColumn resets the state, writes the imports and class
 * header, then walks the expression; the walker callbacks below each append Groovy text to the
 * shared buffer. Some literals and columnized operands are hoisted into fields through expr2var,
 * and getColumn declares them and assigns them in a generated setDataSet. Argument lists and
 * columnized sub-expressions are rendered by clones with their own buffer, and the lists pass
 * their treeNode flag back to the parent. The buffer, expr2var, treeNode and baseColumn hold
 * per-generation state, so one instance must not run two getColumn calls at once.
 */
package com.brirenex.commons.groovy;

import com.brirenex.commons.datarator.DataColumn;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.ColumnGenerator;
import com.brirenex.commons.dataset.expr.ArithmeticOperator;
import com.brirenex.commons.dataset.expr.ComparisonOperator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionFactory;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.ExpressionWalker;
import com.brirenex.commons.dataset.expr.In;
import com.brirenex.commons.dataset.expr.DateLiteral;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.LogicalOperator;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.ParameterVariable;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.dataset.expr.SubstitutionVariable;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.jasperserver.core.util.StringUtil;

import groovy.lang.GroovyClassLoader;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This turns an expression tree into Groovy code that calculates values for a column. The generated class
 * extends the configured base column class and the dataset is set after instantiation.
 */
public class GroovyGenerator extends  ExpressionWalker implements ColumnGenerator {

	private static final Log log =  LogFactory.getLog(GroovyGenerator.class);
	/**
	 * Receives the Groovy text from every walker callback; init and clone replace it, and done
	 * sets it to null, so the generator must be re-initialised before it is reused.
	 */
	private StringBuffer groovy = new StringBuffer();
	private String functions;
	/**
	 * Fully qualified name of the default base class; getColumn uses the part after the last dot
	 * in the extends clause.
	 */
	private String groovyBaseColumn; 
	private String groovyBaseTreeNodeColumn;
	private String groovyColumnPackage;
	/**
	 * Each generated column receives its own HashMap copy, so later changes here do not reach
	 * columns that are already built.
	 */
	private Map<String, String> runtimeProperties= new LinkedHashMap<String, String>();
	private ExpressionEvaluator expressionEvaluator;
	private GroovyRunnerFactory groovyRunner;
	private GroovyClassLoader loader;
	private GroovySpringyLoader springyLoader;
	/**
	 * Numbers hoisted fields as var1, var2 and so on; init does not reset it, so names keep rising
	 * across generations.
	 */
	private AtomicInteger varNumber = new AtomicInteger(1);
	/**
	 * Loaded by getColumn before the walk, because searchMethods reflects over its public methods
	 * to find aggregate functions and return types.
	 */
	private Class<?> baseColumn;
	/**
	 * Maps a Groovy initializer expression to the field that holds it; the insertion order fixes
	 * both declaration and assignment order, and equal expressions share one field.
	 */
	private Map<String, String> expr2var = new LinkedHashMap<String, String>();
	/**
	 * Set when an aggregate function is rendered and passed to the column through
	 * setTreeNodeCalculation; cleared by init and clone.
	 */
	boolean treeNode;
	/**
	 * Set by variable() and never cleared by init, so they report references seen by any earlier
	 * generation as well.
	 */
	private boolean aggregateVariableRef;
	private boolean rowVariableRef;
	/**
	 * Maps the requested result class to the name of a conversion operator that getColumn wraps
	 * around the whole expression.
	 */
	private Map<Class<?>, String> conversionMap = new HashMap<Class<?>, String>();
	
	/**
	 * A comparison name missing from this map would be emitted as the text "null".
	 */
	private static Map<String, String> comparisonOpMap = new HashMap<String, String>();
	private static Map<String, String> arithmeticOpMap = new HashMap<String, String>();
	
	static {
		comparisonOpMap.put("equals", "==");
		comparisonOpMap.put("notEqual", "!=");
		comparisonOpMap.put("less", "<");
		comparisonOpMap.put("lessOrEqual", "<=");
		comparisonOpMap.put("greater", ">");
		comparisonOpMap.put("greaterOrEqual", ">=");
		
		arithmeticOpMap.put("add", "+");
		arithmeticOpMap.put("subtract", "-");
		arithmeticOpMap.put("multiply", "*");
		arithmeticOpMap.put("divide", "/");
	}
	
	/**
	 * Created on first use and then reused for every compiled class; when springyLoader is set,
	 * its Groovy loader is the parent, so generated code can see the classes that loader knows.
	 */
	protected GroovyClassLoader getGroovyClassLoader() {
		if (loader == null) {
			if (springyLoader == null) {
				loader = new GroovyClassLoader();
			} else {
				loader = new GroovyClassLoader(springyLoader.getGroovyClassLoader());
			}
		}
		return loader;
	}

	@SuppressWarnings("unchecked")
	public GroovyColumn getColumn(WorkingDataSet ds, Expression expr,
			@SuppressWarnings("rawtypes") Class type) {
		// Delegates with no override, so groovyBaseColumn is the superclass.
		return getColumn(ds, expr, type, null);

	}
	
	/**
	 * newBaseColumn, when not null, replaces groovyBaseColumn as the superclass of the generated
	 * class.
	 */
	public GroovyColumn getColumn(WorkingDataSet ds, Expression expr, 
			Class type, String newBaseColumn) {
		
		// Generate Groovy code for this column definition
		init();
		
		appendln("import org.joda.time.*");
		appendln("import com.brirenex.commons.dataset.*");
		appendln("import com.brirenex.commons.datarator.*");
		appendln("import com.brirenex.commons.dimengine.*");

		// Save for later walker methods to look up method return types
		String baseColumnClassPath = newBaseColumn == null ? groovyBaseColumn : newBaseColumn;
		// For example "a.b.BaseCol" gives "BaseCol"; a name with no dot, or with its only dot
		// first, is used whole.
		String baseColumnClassName = baseColumnClassPath;
		int lastDot = baseColumnClassName.lastIndexOf(".");
		if (lastDot > 0) {
			baseColumnClassName = baseColumnClassName.substring(lastDot + 1);
		}
		
		appendln("import " + baseColumnClassPath);
		try {
			// This must come before walk(), because function() and operator() reflect over
			// baseColumn; any failure here, including a missing loader, becomes an
			// IllegalArgumentException.
			baseColumn = springyLoader.loadGroovyClass(baseColumnClassPath);
		} catch (Exception e) {
			throw new IllegalArgumentException("exception loading base groovy class '" + 
					baseColumnClassPath + "'", e);
		}
		
		//some class types required implicit type conversion
		String conversionFunction =  conversionMap.get(type);
		// For example, a type mapped to a conversion operator name ends up walking that operator
		// with the original expression as its only operand.
		if(conversionFunction!=null){
			expr = (Expression)expressionEvaluator.getOperator(conversionFunction, new Expression[]{expr});
			log.debug("converted expr == " + expr);
		}
		
		// Named JRS_GenColumn<n> so that the runner factory's ClassInfo cleaner can find it
		String className = GroovyRunnerFactory.JRS_GENCOLUMN_PREFIX + getGroovyRunner().nextGroovyGenColumnSequenceNumber();
		appendln("class " + className + " extends " + baseColumnClassName + " {");
		// The no-arg constructor passes the result type name to the base class.
		appendln("  def " + className + "() { super('" + type.getName() + "') }");
		appendln("  Object getValue() {");
		// The cast wraps the walked expression, whose text the callbacks append between these
		// parentheses.
		append  ("    return (" + type.getName() + ") (");
		walk(expr);
		appendln(")");
		appendln("  }");
		// Hoisted expressions can refer to ds, for example columnized operands, so their fields
		// are only assigned when setDataSet runs, right after super.setDataSet has stored the data
		// set.
		if (expr2var.size() > 0) {
			for (String v : expr2var.values()) {
				appendln("  def " + v);
			}
			appendln("  void setDataSet(WorkingDataSet ds) {");
			appendln("    super.setDataSet(ds)");
			for (String e : expr2var.keySet()) {
				appendln("    " + expr2var.get(e) + " = " + e);
			}
			appendln("  }");
		}
		appendln("}");
		// The source is captured before done() discards the buffer.
		String classDef = toString();
		done();
		
		log.debug("groovy class:\n" + classDef);
		
		// Compile class and return it
		try {
			// The class is compiled in the shared loader and built with its no-arg constructor;
			// setDataSet runs the generated override, which fills the hoisted fields.
			GroovyColumn col = (GroovyColumn) getGroovyClassLoader().parseClass(classDef).newInstance();
			col.setGroovyRunner(getGroovyRunner());
			col.setDataSet(ds);
			col.setRuntimeProperties(new HashMap<String, String>(runtimeProperties));
			col.setTreeNodeCalculation(treeNode);
			getGroovyRunner().postProcessGroovyClass(col);
			return col;

		} catch (Exception e) {
			// Any compile or setup failure logs the full source and is rethrown with the
			// expression text.
			log.error("generated groovy:\n" + classDef);
			throw new IllegalArgumentException("exception generating class from " +
					"expression '" + expr + "'", e);
		}
	}
	
	protected String getColumnClassName(String funcName) {
		return groovyColumnPackage + "." + funcName;
	}
	
	/**
	 * Returns false when no loader or package is configured; exceptions from the lookup become a
	 * RuntimeException.
	 */
	protected boolean columnImplExists(String funcName) {
		try {
			return springyLoader != null && groovyColumnPackage != null 
					&& springyLoader.classExists(getColumnClassName(funcName));
		} catch (Exception e) {
			throw new RuntimeException("exception loading groovy class " + groovyColumnPackage + "." + funcName, e);
		}
	}

	/**
	 * Resets the per-generation state; varNumber keeps counting.
	 */
	protected void init() {
		groovy = new StringBuffer();
		expr2var.clear();	// because variables contain instance data bound to setDataset()
		treeNode = false;
	}

	protected void append(String s) {
		groovy.append(s);
	}
	
	protected void appendln(String s) {
		groovy.append(s);
		newline();
	}
	
	protected void newline() {
		append("\n");
	}

	public String toString () {
		return groovy.toString();
	}
	
	protected void done() {
		groovy = null;
	}
	
	/**
	 * Makes comparisons null-aware by rendering the left operand twice. For a notEqual b this
	 * gives "a != b || a == null", and for a greater 5 it gives "a > 5 && a != null". equals gets
	 * no extra clause, and a null right operand is allowed only with equals or notEqual.
	 */
	protected void comparison(final ComparisonOperator expr) {

		if (expr.isNot()) groovy.append("!");
		if (expr.isParen()) groovy.append("(");

		Expression loperand = expr.getOperand(0);
		Expression roperand = expr.getOperand(1);
	
		walk(loperand);
		groovy.append(" ").append(comparisonOpMap.get(expr.getName())).append(" ");
		walk(roperand);
		
		// When the right side is a null literal, plain != is kept, so "a != null" is not followed
		// by an "a == null" clause.
		if ("notEqual".equals(expr.getName())) {
			if (!isNullValueOperand(roperand)) {
				groovy.append(" || ");
                walk(loperand);
                groovy.append(" == null");
			}
		} else if (!Arrays.asList(new String[] {"equals", "notEqual"}).contains(expr.getName())) {
            // any comparisons with null must use EQUALS or NOT EQUALS, nothing else
            if (isNullValueOperand(roperand)) {
                throw new IllegalArgumentException(String.format("Illegal comparison type for null: [%s]. " +
                        "Nulls are only supported for 'EQUALS' or 'NOT EQUALS' comparisons", expr.getName()));
            }

            // handle other null-safe options here
            groovy.append(" && ");
            walk(loperand);
            groovy.append(" != null");
		}
		
		if (expr.isParen()) groovy.append(")");
	}

    /**
     * A ParameterVariable is judged by its current value; the result is true only for a Literal
     * holding null.
     */
    private boolean isNullValueOperand(Expression operand) {
	    // unwrap the variable as we don't mind just check if final value is null
	    Expression expr = operand instanceof ParameterVariable ? (Expression) ((ParameterVariable) operand).getValue() : operand;
	    return expr instanceof Literal && (expr.getValue() == null);
	}
	
	protected void arithmetic(ArithmeticOperator expr) {
		function(expr);
	}
	
	/**
	 * An operator is treated as aggregate when its definition has the "aggregate" property, or
	 * when any base-class method of that name takes a DataColumn. Aggregates tell their operands
	 * to render as columns and mark the column as a tree-node calculation.
	 */
	protected void function(final Operator expr) {
		
		if (expr.isNot()) groovy.append("!");
		
		boolean isAggregate = expr.getDefinition().testProperty("aggregate");

		if (!isAggregate) {
			// See if this operator func has DataColumn as one of the args. If so, 
			// it is an aggregate operator that performs on a DataSet.
			final boolean hasDataColumnArg[] = new boolean[] { false };
			searchMethods(expr.getName(), new MethodVisitor() { 
				public void visit(Method method) {
					for (Class<?> type : method.getParameterTypes()) {
						if (type.equals(DataColumn.class)) {
							hasDataColumnArg[0] = true;
							break;
						}
					}
				}
			});
		
			isAggregate = hasDataColumnArg[0];
		}
		
		if (isAggregate) {
			// The child expressions read this as their caller context, so literals, variables and
			// operators beneath render as columns.
			getCalleeContext().setExpectingDataColumns(true);
			treeNode = true;
		}

		// The name is quoted, since some function names (if, case) are Groovy keywords.
		String name = expr.getName();
		List<Expression> ops = expr.getOperands();
		String args;
		if (name.equals("if") || name.equals("case")) {
			// their branches are closures, so that only the chosen one is evaluated
			args = outputList(ops.subList(0, 1));
			// For if, every operand after the condition becomes a closure. For case, even
			// positions and the last one become closures, so ops [x, 1, a, 2, b, c] render as x,
			// 1, { a }, 2, { b }, { c }.
			for (int i = 1; i < ops.size(); i++) {
				String arg = outputList(ops.subList(i, i + 1));
				args += ", " + (name.equals("if") || i % 2 == 0 || i == ops.size() - 1 ? "{ " + arg + " }" : arg);
			}
		} else {
			args = outputList(ops);
		}
		groovy.append("'" + name + "'(" + args + ")");
				

	
	}
	
	/**
	 * getMethods includes inherited public methods, and every overload with a matching name is
	 * visited.
	 */
	protected void searchMethods(String name, MethodVisitor v) {
		// if name null then search all methods
		for (Method m : baseColumn.getMethods()) {
			if (name == null || name.equals(m.getName())) {
				v.visit(m);
			}
		}
	}
	
	public interface MethodVisitor {
		void visit(Method m);
	}
	
	protected void in(In expr) {
		
		if (expr.isNot()) {
			append(" ! ");
		}
		if (expr.isParen()) {
			append("(");
		}
		// Parameters are substituted first, so the right-hand side has its final list or range
		// form before the switch.
		expr = (In)getExpressionEvaluator().replaceParameters(expr);
		switch (expr.getRHS().getExpressionType()) {
		
			case LIST: 
				// The contains helper is chosen by the left operand's Java type, either
				// BigDecimal, Double or any other type.
				if (expr.getLHS().getJavaType().equals(BigDecimal.class.getName())) {
					append("customDecimalsContains (");
				} else if (expr.getLHS().getJavaType().equals(Double.class.getName())) {
					append("customDoublesContains (");
				} else {
					append("customContains (");
				}
				walk(expr.getLHS());
				append(",");
				// Records the left operand's Java type as the expected type before the list
				// members are rendered.
				getCalleeContext().setExpectedType(expr.getLHS().getJavaType());
				if (expr.getLHS().getJavaType().equals(Double.class.getName())) {
					// Doubles pass two sets: the plain members, and the same members each wrapped
					// in truncatingEpsilon.
					String rhsExpr = "[" + outputList(((ExpressionList)expr.getRHS()).getMembers()) + "] as Set";
					String rhsExpr2 = "[" + outputDoubleList(((ExpressionList)expr.getRHS()).getMembers()) + "] as Set";
					// The set is hoisted into a field, so it is built in setDataSet rather than in
					// every getValue call.
					append(addVariable(rhsExpr));	// refactor the expr up above a literal list
					append(",");
					append(addVariable(rhsExpr2));
				} else {		
					String rhsExpr = "[" + outputList(((ExpressionList)expr.getRHS()).getMembers()) + "] as Set";
					append(addVariable(rhsExpr));	// refactor the expr up above a literal list
				}
				append(")");
				break;
			case RANGE:
				Range range = (Range) expr.getRHS();
				ExpressionFactory fac = expressionEvaluator.getExpressionFactory();
				String startOp="greaterOrEqual";
				String endOp="lessOrEqual";
				// The range becomes (lhs >= start && lhs <= end) through comparison(), so it also
				// gets the non-null guards on the left operand.
				Operator ge = fac.getOperator(startOp, new Expression[] { expr.getLHS(),range.getStart() });
				Operator le = fac.getOperator(endOp, new Expression[] { expr.getLHS(),range.getEnd() });
				Operator rangeCheck = fac.getOperator("and", new Expression[]{(Expression)ge,(Expression)le});
				rangeCheck.setParen(true);
				walk(rangeCheck);
				break;
			default:
				throw new UnsupportedOperationException("right hand side of IN has to be range or list");
		
		}
		
		if (expr.isParen()) {
			groovy.append(")");
		}		

	}
	
	protected void list(ExpressionList expr) {
		groovy.append(outputList(expr.getMembers()));
	}

	/**
	 * A clone renders the members joined by ", " so that nothing reaches this buffer; an empty
	 * list gives "". The clone's treeNode flag is merged back.
	 */
	private String outputList(List<Expression> list) {
		GroovyGenerator g = (GroovyGenerator)clone();
		boolean first = true;
		for (Expression m : list) {
			if (!first) {
				g.append(", ");
			}
			g.walk(m);		// don't use this.walk() cause it appends to this.groovy
			first = false;
		}
		treeNode |= g.treeNode;	// inherit these flags from our cloned children!
		return g.toString();
	}
	
	/**
	 * Same as outputList, except each member becomes truncatingEpsilon(member).
	 */
	private String outputDoubleList(List<Expression> list) {
		GroovyGenerator g = (GroovyGenerator)clone();
		boolean first = true;
		for (Expression m : list) {
			if (!first) {
				g.append(", ");
			}
			g.append("truncatingEpsilon(");
			g.walk(m);		// don't use this.walk() cause it appends to this.groovy
			g.append(")");
			first = false;
		}
		treeNode |= g.treeNode;	// inherit these flags from our cloned children!
		return g.toString();
	}	
	
	/**
	 * Under an aggregate the literal becomes a hoisted column. Dates, timestamps and times become
	 * hoisted Joda objects. Strings are single-quoted and escaped unless a non-string type is
	 * expected, in which case they must hold a number. Integers and longs are typed only when an
	 * expected type is known.
	 */
	protected void literal(Literal expr) {
		String javaType = getCallerContext().getExpectedType();
		if (getCallerContext().isExpectingDataColumns()) {
			append(columnize(expr));
		}
		else if(expr.getValue()==null){
			append("null");
		}
		else if(expr.getObjectType().equals(ObjectType.DATE)){
			append(addVariable("new DateMidnight('"+DateLiteral.getFormat().format(expr.getValue())+"')"));
		}
		else if(expr.getObjectType().equals(ObjectType.TIMESTAMP)){
			// The timestamp is passed as epoch milliseconds with an L suffix, so the Groovy code
			// gets a long.
			append(addVariable("new DateTime("+((java.sql.Timestamp) expr.getValue()).getTime()+"L)"));
		}
		else if(expr.getObjectType().equals(ObjectType.TIME)){
			append(addVariable("new LocalTime("+((java.sql.Time) expr.getValue()).getTime()+"L)"));
		}
		else if(expr.getObjectType().equals(ObjectType.STRING)){
			if (javaType == null || javaType.equals(String.class.getName())) {
				String escapedExpr = StringUtil.escapeGroovy((String)expr.getValue());
				append ("'" + escapedExpr +"'");
			} else {
				append(getLiteralStringByJavaType(expr, javaType));
			}
		}
		else if(expr.getObjectType().equals(ObjectType.DECIMAL)) {
			append(getLiteralStringByJavaType(expr, javaType));
		}
		else if(expr.getObjectType().equals(ObjectType.INTEGER) || expr.getObjectType().equals(ObjectType.LONG)) {
			if (javaType != null) {
				append(getLiteralStringByJavaType(expr, javaType));
			}
			else {
				append(expr.toString());
			}
		}	
		else {	
			append(expr.toString());
		}
	}
	
	private String getLiteralStringByJavaType(Literal expr, String javaType) {
		if (javaType == null) {
				javaType = BigDecimal.class.getName();
		}
		String literalText;
		// The trimmed text is parsed as a BigDecimal, so text that is not a number throws a
		// NumberFormatException here.
		if(expr.getObjectType().equals(ObjectType.STRING)) {
			literalText = expr.getValue().toString().trim();
			// a string compared with a numeric type has to hold a number
			new BigDecimal(literalText);
		} else {
			literalText = expr.toString();
		}
		
		// With value 12.5, Double gives 12.5D, Float gives 12.5F, and BigDecimal or no expected
		// type gives toBigDecimal("12.5"). Any other type leaves the text unchanged. Double and
		// Float are matched ignoring case.
		if (javaType.equalsIgnoreCase(Double.class.getName())) {
			literalText = literalText + "D";
		} else if (javaType.equalsIgnoreCase(Float.class.getName())) {
			literalText = literalText + "F";
		} else if (javaType.equals(Integer.class.getName())) {
			literalText = literalText + "I";
		} else if (javaType.equals(Long.class.getName())) {
			literalText = literalText + "L";
		} else if (javaType.equals(BigDecimal.class.getName())) {
				literalText = "toBigDecimal(\"" + literalText + "\")";
		}
		
		return literalText;
	}
	
	/**
	 * Gives the same field name for repeated expressions; a new expression takes the next counter
	 * value, for example var3 when the counter is at 3.
	 */
	private String addVariable(String expr) {
		String varName = expr2var.get(expr);
		if (varName == null) {
			varName = "var" + varNumber.getAndAdd(1);
			expr2var.put(expr, varName);
		}
		return varName;
	}
	
	protected void logical(LogicalOperator expr) {
		
		if (expr.isNot()) groovy.append("!");
		if (expr.isParen()) groovy.append("(");
		
		boolean first = true;
		for (Expression op : expr.getOperands()) {
			if (!first) {
				// Only the name "and", in any case, gives &&; every other logical name gives ||.
				String opStr = expr.getName().equalsIgnoreCase("and") ? "&&" :
					"||";
				groovy.append(" ");
				groovy.append(opStr);
				groovy.append(" ");
			}
			walk(op);
			first = false;
		}
		
		if (expr.isParen()) groovy.append(")");
	}

	protected void operator(Operator expr) {
		// Emits the first operand's string as raw Groovy source, with no escaping.
		if (expr.getName().equals("groovy")) {
			Literal groovyCode = (Literal)expr.getOperand(0);
			append((String)groovyCode.getValue());
		}
		else {
			// If the context expects DataColumns, an operator whose method returns a DataColumn
			// is passed on directly; any other operator is wrapped in a generated column.
			
			if (getCallerContext().isExpectingDataColumns()) {

				// If several overloads share the name, the return type of the last one visited
				// decides.
				final Class<?>[] returnType = { null };
				searchMethods(expr.getName(), new MethodVisitor() { 
					public void visit(Method method) {
						returnType[0] = method.getReturnType();
					}
				});
				
				if (returnType[0].getName().equals(DataColumn.class.getName())) {
					// function returns a DataColumn, pass it on intact
					super.operator(expr);
				}
				else {
					append(columnize(expr));
				}
				
			}
			else super.operator(expr);
		}
	}
	
	/**
	 * Renders the expression in a clone and hoists an anonymous BaseGroovyColumn built on ds,
	 * whose getValue casts that rendering to the expression's Java type. This makes a scalar
	 * usable where a DataColumn argument is expected.
	 */
	protected String columnize(Expression expr) {
		GroovyGenerator g = (GroovyGenerator)clone();
		g.walk(expr);
		
		return addVariable("new BaseGroovyColumn('" + expr.getJavaType() + "', ds) { " +
				"def getValue() { (" + expr.getJavaType() + ") " + g.toString() + " } }");
	}

	protected void range(Range expr) {
		throw new UnsupportedOperationException("range should be handled by in()");
	}
	
	@SuppressWarnings("deprecation")
	protected void variable(Variable expr) {

		// An aggregate argument gets the whole named column; otherwise the value at the current
		// row is read. Dates, timestamps and times are converted through toDateMidnight,
		// toDateTime and toLocalTime.
		if (getCallerContext().isExpectingDataColumns()) {
			// Reference the whole column
			append("ds.getColumn('" + StringUtil.escapeGroovy(expr.getFullName()) +"')");
			aggregateVariableRef = true;
		} 
		else {
			// Reference the value in the current row, converting date and time values
			String get = "ds.getColumn('"+ StringUtil.escapeGroovy(expr.getFullName()) +"').get(row)";
			if (expr.getObjectType().equals(ObjectType.DATE)) {
				get = "toDateMidnight(" + get +")";
			}
			else if (expr.getObjectType().equals(ObjectType.TIMESTAMP)) {
				get = "toDateTime(" + get + ")";
			}
			else if (expr.getObjectType().equals(ObjectType.TIME)) {
				get = "toLocalTime(" + get + ")";
			}			
			append( get );
			rowVariableRef = true;
		}
	
	}
	
	/**
	 * An expression value is walked in place; any other value is appended as its toString text
	 * without quoting.
	 */
	public void substitution(SubstitutionVariable expr) {
		if (expr.getValue() instanceof Expression) {
			// some functions' parameters are resolved this way
			walk((Expression)expr.getValue());
		}
		else {
			append(expr.getValue().toString());
		}
	}

	
	public String getFunctions() {
		return functions;
	}

	/**
	 * Set groovy user-defined functions script.
	 */
	public void setFunctions(String functions) {
		this.functions = functions;
	}

	/**
	 * The fresh buffer and cleared flag keep a child rendering apart from the parent until
	 * outputList or columnize uses its text.
	 */
	public Object clone() {
		GroovyGenerator clone = (GroovyGenerator)super.clone();
		clone.groovy = new StringBuffer();
		clone.treeNode = false;
		return clone;
	}

	public GroovyRunnerFactory getGroovyRunner() {
		return groovyRunner;
	}
	/**
	 * The runner factory handed to each generated column.
	 */
	public void setGroovyRunner(GroovyRunnerFactory groovyRunner) {
		this.groovyRunner = groovyRunner;
	}

	public ExpressionEvaluator getExpressionEvaluator() {
		return expressionEvaluator;
	}

	/**
	 * I need the expression evaluator as a helper utility to transform some expressions
	 * that are more easily done in Java than Groovy. 
	 */
	public void setExpressionEvaluator(ExpressionEvaluator expressionEvaluator) {
		this.expressionEvaluator = expressionEvaluator;
	}

	public GroovySpringyLoader getSpringyLoader() {
		return springyLoader;
	}

	/**
	 * Loader used to load the base column class and as parent of the class loader
	 * that compiles the generated code.
	 */
	public void setSpringyLoader(GroovySpringyLoader springyLoader) {
		this.springyLoader = springyLoader;
	}

	public String getGroovyBaseColumn() {
		return groovyBaseColumn;
	}

	public void setGroovyBaseColumn(String groovyBaseColumn) {
		this.groovyBaseColumn = groovyBaseColumn;
	}

	public void setGroovyColumnPackage(String groovyColumnPackage) {
		this.groovyColumnPackage = groovyColumnPackage;
	}

	public String getGroovyColumnPackage() {
		return this.groovyColumnPackage;
	}

	public void setGroovyBaseTreeNodeColumn(String groovyBaseTreeNodeColumn) {
		this.groovyBaseTreeNodeColumn = groovyBaseTreeNodeColumn;
	}

	public String getGroovyBaseTreeNodeColumn() {
		return groovyBaseTreeNodeColumn;
	}

	/**
	 * The map is stored as given; getColumn copies it for each column.
	 */
	public void setRuntimeProperties(Map<String, String> runtimePropertyMap) {
		this.runtimeProperties = runtimePropertyMap;
	}

	public Map<String, String> getRuntimeProperties() {
		return this.runtimeProperties;
	}
	
	public boolean isAggregateVariableRef() {
		return aggregateVariableRef;
	}

	public boolean isRowVariableRef() {
		return rowVariableRef;
	}


	/**
	 * Replaces the whole mapping; a type with no entry gets no conversion.
	 */
	public void setConversionMap(Map<Class<?>, String> conversionMap) {
		this.conversionMap = conversionMap;
	}

	
	public Map<Class<?>, String> getConversionMap() {
		return this.conversionMap;
	}
}
