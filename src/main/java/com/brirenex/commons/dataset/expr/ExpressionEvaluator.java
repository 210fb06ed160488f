/*
 * Holds the parsing context for a data-set expression language: a scope of named variables, date
 * and timestamp formats, and pluggable factories and mappers, several of which fall back to an
 * optional base evaluator when unset locally. Parsing builds a fresh ANTLR lexer and parser per
 * call and hands them this evaluator and the expression factory found along the base chain.
 * Literal, list and operator construction goes through that factory, so one must be set somewhere
 * on the chain before parsing or building. The remaining helpers walk or rewrite expression trees:
 * merging and splitting on and/or, flattening, substituting parameters or variables, and
 * classifying expressions as constant, aggregate or in-memory.
 */
package com.brirenex.commons.dataset.expr;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

/**
 * The evaluator stores the parsing context.  That means variables that are defined, as well as the date format used
 * for date literals.
 * 
 */
public class ExpressionEvaluator implements Cloneable, BeanFactoryAware {
    
    private static final Log log = LogFactory.getLog(ExpressionEvaluator.class);

    /**
     * Both formats hold only locally set values; the getters fall back to the base evaluator when
     * the value here is null.
     */
    private String dateFormat, timestampFormat;

    /**
     * Maps Java type names to ObjectType for this evaluator; when null, lookups delegate up the
     * base chain.
     */
    private ObjectTypeMapper objectTypeMapper;

    /**
     * Variables defined directly on this evaluator, keyed by name in insertion order; lookups that
     * miss here continue in base, but writes always land here.
     */
    private Map<String,Variable> scope = new LinkedHashMap<String,Variable>();

    /**
     * Parent consulted when a variable, format, type mapper or expression factory is not set
     * locally; null for a root evaluator.
     */
    private ExpressionEvaluator base;

    /**
     * Kept so it can be read back; the initters themselves run once, at the moment the list is
     * assigned.
     */
    private List<ScopeInitter> scopeInitterList;

    private ExpressionFactory expressionFactory;

    /**
     * Characters that make a newly stored variable with quote type NONE switch to QUOTES when any
     * of them appears in its name; null means no character does.
     */
    private String escapedVariableChars;

    private FunctionFilter functionFilter;

    private ExpressionValidator expressionValidator;

    private BeanFactory beanFactory;

    /**
     * Bean name looked up from the bean factory on every pushdown call.
     */
    private String pushdownBean;

    /**
     * When true, getVariable creates and stores a property-creating variable for an unknown name
     * instead of returning null.
     */
    private boolean autoCreateVariables;

    /**
     * Bean name resolved on each transformRatio call.
     */
    private String ratioTransformBean;

    /**
     * Starts as the stock implementation; unlike the expression factory it has no fallback to the
     * base.
     */
    private ParameterExpressionFactory parameterExpressionFactory = new ParameterExpressionFactoryImpl();

    public ExpressionEvaluator() {
        //NOP
    }

    /**
     * The new evaluator starts with an empty own scope, so unset settings and unknown variables
     * resolve through base.
     */
    public ExpressionEvaluator(ExpressionEvaluator base) {
        this.base = base;
    }

    /**
     * Callback that creates an empty operator for the operator name passed to LazyBuilder.add.
     */
    public interface CreateOperator {
        Operator create(String name);
    }

    /**
     * Builds a left-associative operator chain one operand at a time. For a, then b and c with a
     * fixed-arity "+", the result is +(+(a,b),c); with an any-ary operator it becomes +(a,b,c). A
     * single added expression comes back as is, with no operator created.
     */
    public class LazyBuilder {
        private CreateOperator c;
        private Expression first;
        private Operator newOne;

        public LazyBuilder(CreateOperator c) {
            this.c = c;
        }

        /**
         * Passes null as the operator name, so it only fits the first operand or callbacks that
         * ignore the name.
         */
        public void add(Expression e) {
            add(e, null);
        }

        /**
         * The name given with the first expression is ignored; the first operator is created when
         * the second expression arrives, using that call's name.
         */
        public void add(Expression e, String opName) {
            if (first == null) {
                first = e;
            }
            else if (newOne == null) {
                newOne = c.create(opName);
                newOne.addOperand(first);
                newOne.addOperand(e);
            }
            else {
                // A fixed-arity operator already holds its operands, so it becomes the first
                // operand of a fresh operator; an any-ary operator just keeps growing.
                if (! newOne.isAnyAry()) {
                    Operator oldOne = newOne;
                    newOne = c.create(opName);
                    newOne.addOperand(oldOne);
                }
                newOne.addOperand(e);
            }
        }

        /**
         * Returns null when nothing was added.
         */
        public Expression result() {
            if (newOne != null) {
                return newOne;
            }
            return first;
        }
    }

    public LazyBuilder getLazyBuilder(CreateOperator c) {
        return new LazyBuilder(c);
    }

    public void setObjectTypeMapper(ObjectTypeMapper objectTypeMapper) {
        this.objectTypeMapper = objectTypeMapper;
    }

    public ObjectTypeMapper getObjectTypeMapper() {
        // Returns the mapper itself rather than a type, walking up until a non-null mapper is
        // found or the chain ends.
        return objectTypeMapper == null && base != null ? base.getObjectTypeMapper() : objectTypeMapper;
    }

    public ExpressionEvaluator getBase() {
        return base;
    }

    //-------------------------------------------- Factory -----------------------------------------------------------

    /**
     * This will return the ObjectType that corresponds to the given java type.
     * @param javaType The java type in String format
     * @return The ObjectType for the given String representation of the java type.  null if neither this evaluator
     * nor its base has an objectTypeMapper.
     */
    public ObjectType getObjectType(String javaType) {
        if (objectTypeMapper != null) {
            return objectTypeMapper.getObjectType(javaType);
        }
        if (base != null) {
            return base.getObjectType(javaType);
        }
        return null;
    }

    /**
     * All literal helpers delegate to the factory found by getExpressionFactory, so a factory must
     * exist somewhere on the base chain before they are called.
     */
    public Expression getInteger(String value) {
        return getExpressionFactory().getIntegerLiteral(value);
    }

    public Expression getInteger(Integer value) {
        return getExpressionFactory().getIntegerLiteral(value);
    }

    public Expression getBigInteger(String value) {
        return getExpressionFactory().getBigIntegerLiteral(value);
    }

    public Expression getBigInteger(Long value) {
        return getExpressionFactory().getBigIntegerLiteral(value);
    }

    public Expression getBigInteger(BigInteger value) {
        return getExpressionFactory().getBigIntegerLiteral(value);
    }

    public Expression getDecimal(String value) {
        return getExpressionFactory().getDecimalLiteral(value);
    }

    public Expression getDecimal(Number value) {
        return getExpressionFactory().getDecimalLiteral(value);
    }

    public Expression getString(String value) {
        return getExpressionFactory().getStringLiteral(value);
    }

    public Expression getBoolean(String value) {
        return getExpressionFactory().getBooleanLiteral(value);
    }

    public Expression getBoolean(Boolean value) {
        return getExpressionFactory().getBooleanLiteral(value);
    }

    public Expression getCharacter(Character value) {
        return getExpressionFactory().getCharacterLiteral(value);
    }

    public Expression getCharacter(String value) {
        return getExpressionFactory().getCharacterLiteral(value);
    }

    public Expression getLong(String value) {
        return getExpressionFactory().getLongLiteral(value);
    }

    public Expression getLong(Number value) {
        return getExpressionFactory().getLongLiteral(value);
    }

    /**
     * The requested class picks the literal kind: a Timestamp class accepts only a String or
     * Timestamp value, any other class accepts a String, Date (a Timestamp included) or Joda
     * DateTime. A null value yields the NULL literal whatever the class; every other combination,
     * such as a plain Date with Timestamp.class, reaches the IllegalArgumentException.
     */
    public Expression getDate(Object value, Class<? extends Date> dateClass) throws ParseException {
        if (value == null) {
            return getNull();
        }
        else if (Timestamp.class.isAssignableFrom(dateClass)) {
            if (value instanceof String) {
                return getTimestamp((String) value);
            }
            else if (value instanceof Timestamp) {
                return getTimestamp((Timestamp) value);
            }
        }
        else {
            if (value instanceof String) {
                return getDate((String)value);
            }
            else if (value instanceof Date) {
                return getDate( (Date)value );
            }
            else if (value instanceof DateTime) {
                return getDate( (DateTime)value );
            }

        }
        throw new IllegalArgumentException();
    }

    /**
     * String values are parsed by the factory and may throw ParseException; the typed overloads
     * below convert that checked exception into an unchecked IllegalArgumentException instead.
     */
    public Expression getDate(String value) throws ParseException {
        return getExpressionFactory().getDateLiteral(value);
    }

    public Expression getDate(Date value) {
        try {
            return getExpressionFactory().getDateLiteral(value);
        }
        catch (ParseException e) {
            throw new IllegalArgumentException(String.format("This should never happen for value : %s", value), e);
        }
    }

    public Expression getDate(final DateTime value) {
        try {
            return getExpressionFactory().getDateLiteral(value);
        }
        catch (ParseException e) {
            throw new IllegalArgumentException(String.format("This should never happen for value : %s", value), e);
        }
    }

    public Expression getTime(final String value) throws ParseException {
        return getExpressionFactory().getTimeLiteral(value);
    }

    public Expression getTime(final Time value) {
        try {
            return getExpressionFactory().getTimeLiteral(value);
        }
        catch (ParseException e) {
            throw new IllegalArgumentException(String.format("This should never happen for value : %s", value), e);
        }
    }

    public Expression getTimestamp(String value) throws ParseException {
        return getExpressionFactory().getTimestampLiteral(value);
    }

    /**
     * Unlike getDate and getTimestamp, the pattern and the target temporal type come from the
     * caller rather than from a fixed literal kind.
     */
    public Expression getTemporal(String value, String pattern, ObjectType objType) throws ParseException {
        return getExpressionFactory().getTemporalLiteral(value, pattern, objType);
    }

    public Expression getTimestamp(Timestamp value) {
        try {
            return getExpressionFactory().getTimestampLiteral(value);
        }
        catch (ParseException e) {
            throw new IllegalArgumentException(String.format("This should never happen for value : %s", value), e);
        }
    }

    public ExpressionList getList() {
        return getExpressionFactory().getExpressionList();
    }

    public ExpressionList getExpressionList(List<Expression> members) {
        return getExpressionFactory().getExpressionList(members);
    }

    public ExpressionList getExpressionList(Collection<Object> objects) {
        return getExpressionFactory().getExpressionList(objects);
    }

    /**
     * Built directly instead of through the factory, so this works even when no expression factory
     * is configured.
     */
    public Expression getNull() {
        return new Literal(null, ObjectType.NULL);
    }

    public Expression getLiteral(Object o) {
        return getExpressionFactory().getLiteral(o);
    }

    public Expression getLiteral(String value, ObjectType type) throws ParseException {
        return getExpressionFactory().getLiteral(value, type);
    }

    //----------------------------------------------------------------------------------------------------------------

    public void setVariables(Map varMap) {
        // Entries are validated and applied in iteration order, so a bad entry fails after earlier
        // ones have already been stored. Keys must be strings and values expressions.
        for (Iterator iterator = varMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Object name = entry.getKey();
            if (!(name instanceof String)) {
                throw new IllegalArgumentException("non-string key " + name + " in setVariables()");
            }
            Object value = entry.getValue();
            if (!(value instanceof Expression)) {
                throw new IllegalArgumentException(
                        value.getClass().getName()  + " given instead of Expression for name " + name + " in setVariables()");
            }
            // A Variable value is stored under its own name, not the map key; any other expression
            // becomes the value of a possibly dotted variable named by the key.
            if (value instanceof Variable) {
                log.debug("setVariables as Variable: " + name + ", " + value.getClass().getName() + ", " + value);
                setVariable((Variable)value);
            }
            else {
                log.debug("setVariables as Expression: " + name + ", " + value.getClass().getName() + ", " + value);
                setVariable((String)name, (Expression)value);
            }
        }
    }

    /**
     * Dotted names build a property path: "a.b.c" finds or creates variable a in this scope, then
     * property b on a, then c on b, and the value is set on c. A segment that exists but is not a
     * Variable aborts with IllegalArgumentException, leaving parts created before it in place.
     */
    public void setVariable(final String name, Expression value) {
        String[] varParts = name.split("\\.");
        Variable currVar = null;
        for (int i = 0; i < varParts.length; i++) {
            boolean first = i == 0;
            // Only the first part is looked up, in this scope only, as the stored variable so a new
            // property lands on it. Later parts are looked up as properties of the previous part.
            Expression nextExpr = first ? scope.get(varParts[i]) : currVar.getProperty(varParts[i]);
            if (nextExpr == null) {
                Variable nextVar = new Variable(varParts[i]);
                if (first) {
                    setVariable(nextVar);
                }
                else {
                    currVar.setProperty(varParts[i], nextVar);
                }
                // A newly created segment becomes the parent for the next name part.
                currVar = nextVar;
            }
            else if (nextExpr instanceof Variable) {
                currVar = (Variable) nextExpr;
            }
            else {
                throw new IllegalArgumentException("can't set var " + varParts[i]);
            }
        }
        // currVar is now the last segment; value may be null, which declares the variable without
        // a value.
        currVar.setValueExpression(value);
    }

    /**
     * Replaces any same-named variable in this scope and binds the variable to this evaluator; the
     * base is never touched.
     */
    public void setVariable(Variable var) {
        var.setEvaluator(this);
        // Example: with escapedVariableChars " -", a variable named "unit price" with quote type
        // NONE is switched to QUOTES, while an explicitly quoted variable keeps its quote type.
        if (escapeVariableName(var.getName()) && var.getQuoteType().equals(Variable.QuoteType.NONE)) {
            var.setQuoteType(Variable.QuoteType.QUOTES);
        }
        scope.put(var.getName(), var);
    }

    public void setVariables(String... names) {
        for (String name : names) {
            setVariable(name, null);
        }
    }

    public Variable getVariable(String name) {
        // Looks through this scope first, then the base chain.
        Variable var = getExistingVariable(name);

        // for safety we always return a clone of the variable
        if (var != null) var = (Variable) var.clone();
        // An autocreated variable is stored in this scope and that stored instance is returned;
        // later calls for the same name find it and hand back clones.
        if (var == null && autoCreateVariables) {
            var = new AutoPropVariable(name, null);
            setVariable(var);
        }
        return var;
    }

    /**
     * A variable that will automatically create properties.
     */
    public class AutoPropVariable extends Variable {

        public AutoPropVariable(String name, Expression value) {
            super(name, value);
        }

        /**
         * A missing property is created as an empty AutoPropVariable and stored, so chains like
         * a.b.c never yield null and repeated lookups return the same stored property.
         */
        @Override
        public Expression getProperty(String name) {
            Variable prop = (Variable) super.getProperty(name);
            if (prop == null) {
                prop = new AutoPropVariable(name, null);
                setProperty(prop);
            }
            return prop;
        }
    }

    /**
     * For an existing variable the quote type lands on the returned clone only; for a freshly
     * autocreated one it lands on the stored instance.
     */
    public Variable getVariable(String name, Variable.QuoteType quoteType) {
        Variable var = getVariable(name);
        if (var != null) var.setQuoteType(quoteType);
        return var;
    }

    /**
     * The quotes are stripped for the lookup, and the quote style they expressed is kept on the
     * returned variable.
     */
    public Variable getQuotedVariable(String quotedName){
    	String unquotedName = Variable.dequote(quotedName);
    	Variable.QuoteType quoteType = Variable.quoteType(quotedName);
    	return getVariable(unquotedName, quoteType);
    }
    
    /**
     * Returns true as soon as any escape character occurs in the name; with no escape characters
     * configured it is always false.
     */
    protected boolean escapeVariableName(String origName) {
        if (escapedVariableChars != null) {
            for (int i = 0; i < escapedVariableChars.length(); i++) {
                if (origName.indexOf(escapedVariableChars.charAt(i)) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike getVariable this returns the stored instance from the nearest evaluator defining the
     * name, with no cloning and no autocreation.
     */
    protected Variable getExistingVariable(String name) {
        Variable var = scope.get(name);
        if (var == null && base != null) {
            var = base.getExistingVariable(name);
        }
        return var;
    }

    /**
     * A snapshot of this evaluator's own scope; variables inherited from base are not included,
     * and the map holds the stored Variable instances.
     */
    public Map<String,Variable> getVariables() {
        return new LinkedHashMap<String, Variable>(scope);
    }

    /**
     * Removes local variables only; names defined on the base stay visible.
     */
    public void clearVariables() {
        scope.clear();
    }

    public String getDateFormat() {
        if (dateFormat == null && base != null) {
            return base.getDateFormat();
        }
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getTimestampFormat() {
        if (timestampFormat == null && base != null) {
            return base.getTimestampFormat();
        }
        return timestampFormat;
    }

    public void setTimestampFormat(String timestampFormat) {
        this.timestampFormat = timestampFormat;
    }

    /**
     * The child has an empty scope and no local settings, so it sees everything from this
     * evaluator while its own setVariable calls stay private to it.
     */
    public ExpressionEvaluator getDerivedEvaluator() {
        return new ExpressionEvaluator(this);
    }

    public void setBase(ExpressionEvaluator base) {
        this.base = base;
    }

    /**
     * Runs a full boolean-expression parse and returns the names the parser reports as undefined.
     */
    public Set<String> getUndefinedReferences(String string) throws Exception {
        DataSetExpressionParser parser = getParser(string);
        parser.booleanExpr();
        return parser.getUndefinedVariables();
    }

    /**
     * Declares each undefined name as a value-less variable in this scope, so a later
     * parseExpression(string, true) over the same text no longer fails on them.
     */
    public void fixUndefinedReferences(String string) throws Exception {
        for (String ref : getUndefinedReferences(string)) {
            setVariable(ref, null);
        }
    }
    /**
     * Parses a string into an expression.
     * @param string The string to parse
     * @param checkUndefinedVars Whether to fail when the string references undefined variables
     * @return The expression for the corresponding string
     * @throws DomELParsingException If the string is not a valid expression
     */
    public Expression parseExpression(String string, boolean checkUndefinedVars) throws DomELParsingException {
        try {
            DataSetExpressionParser parser = getParser(string);
            Expression expr = parser.booleanExpr().expr;
            // Undefined names do not stop parsing: with checking off they are left for the caller,
            // with it on their comma-joined list becomes the exception message.
            if(checkUndefinedVars && !parser.getUndefinedVariables().isEmpty()) {
                throw new DomELParsingException(DomELParsingException.Type.UNDEFINED_VARS,
                        StringUtils.join(parser.getUndefinedVariables(), ", "));
            }
            return expr;
        }
        catch (RecognitionException e) {
            // DomELParsingException is itself a RecognitionException, so it is rethrown unchanged
            // rather than wrapped a second time.
            if (e instanceof DomELParsingException) {
                throw e;
            }
            throw new DomELParsingException(e);
        }
        catch (IOException e) {
            throw new DomELParsingException(e);
        }
    }

    public Expression parseExpression(String string) throws DomELParsingException {
        return parseExpression(string, false);
    }


    /**
     * Uses the parser's join rule instead of the boolean-expression rule and returns the join
     * description it builds.
     */
    public JoinInfo parseJoinString(String string) throws Exception {
        DataSetExpressionParser parser = getParser(string);
        return parser.join().ji;
    }

    /**
     * Lexer, token stream and parser are new for each call, so no parse state carries over; the
     * parser receives this evaluator and the factory resolved from the base chain, and the error
     * strategy gets the source text.
     */
    protected DataSetExpressionParser getParser(String string) throws IOException {
        final ANTLRInputStream input = new ANTLRInputStream(new StringReader(string));
        final DataSetExpressionLexer lexer = new DataSetExpressionLexer(input);
        final CommonTokenStream tokens = new CommonTokenStream(lexer);
        DataSetExpressionParser parser = new DataSetExpressionParser(tokens);
        parser.setEvaluator(this);
        parser.setFactory(getExpressionFactory());
        parser.setErrorHandler(new BroadErrorStrategy(string));
        return parser;
    }

    /**
     * Return a new operator based on string and operands.
     * @param op The String value for the operator
     * @param operands The operator arguments
     * @return A new operator with given op and operand
     */
    public Operator getOperator(String op, Expression... operands) {
        // With no operands this yields an empty operator that callers such as mergeExpressions
        // fill afterwards.
        return getExpressionFactory().getOperator(op, operands);
    }

    /**
     * The enum constant's name serves as the operator name.
     */
    public Operator getOperator( AggregateCreator.Function func, Expression...operands ){
        return getOperator(func.name(), operands);
    }

    public List<ScopeInitter> getScopeInitterList() {
        return scopeInitterList;
    }

    /**
     * Sets a list of ScopeInitters to be initialized.
     * These classes will be initialized once the list is set.
     * @param scopeInitterList The scopeInitterList to set
     */
    public void setScopeInitterList(List<ScopeInitter> scopeInitterList) {
        // Each initter runs immediately, in list order, with this evaluator, so it only sees
        // settings applied before this call; assigning a list again reruns them. Null clears the
        // list without calling anything.
        this.scopeInitterList = scopeInitterList;
        if (scopeInitterList != null) {
            for (ScopeInitter si : scopeInitterList) {
                si.init(this);
            }
        }
    }

    /**
     * Nearest factory up the base chain, or null when none has one; parsing, literal helpers and
     * getOperator all need a non-null result.
     */
    public ExpressionFactory getExpressionFactory() {
        if (expressionFactory != null) {
            return expressionFactory;
        }
        else if (base != null) {
            return base.getExpressionFactory();
        }
        else {
            return null;
        }
    }

    public void setExpressionFactory(ExpressionFactory expressionFactory) {
        this.expressionFactory = expressionFactory;
    }
    
    /**
     * Static, so no evaluator's scope takes part; the finder collects the references in the given
     * quote style.
     */
    public static Set<String> getVariableReferences(String exprString, Variable.QuoteType quoteType) throws Exception {
    	return new ExpressionVariableRefFinderImpl(quoteType).find(exprString);
    }

    public static Set<String> getVariableReferences(String exprString) throws Exception {
        return getVariableReferences(exprString, Variable.QuoteType.NONE);
    }

    /**
     * Walks the whole tree collecting Variable nodes in walk order; equal variables collapse into
     * one set entry. A null expression yields an empty set.
     */
    public static Set<Variable> getVariables(final Expression expr) {
        final Set<Variable> vars = new LinkedHashSet<Variable>();
        if (expr != null) {
            new ExpressionWalker() {
                public void variable(Variable var) {
                    vars.add(var);
                }
            }.walk(expr);
        }
        return vars;
    }

    /**
     * Each variable becomes its full unquoted name, so a variable referenced twice yields one
     * entry.
     */
    public static Set<String> getReferences(Expression expression) {
        return getVariables(expression).stream()
                .map(v -> v.getFullName(Variable.QuoteType.NONE))
                .collect(Collectors.toSet());
    }

    /**
     * A null expression counts as not constant. Variables, substitution variables and operators
     * whose definition has the aggregate or variable property mark the expression as non-constant;
     * other operators are descended into by hand. Example: 1 + 2 is constant, sum(1) is not.
     */
    public static boolean isConstantExpression(final Expression expr) {
        if (expr == null) return false;
        final boolean[] foundVar = new boolean[] {
            false
        };
        new ExpressionWalker() {

            @Override
            public void substitution(SubstitutionVariable var) {
                foundVar[0] = true;
            }

            @Override
            public void variable(Variable var) {
                foundVar[0] = true;
            }

            @Override
            public void operator(Operator op) {
                // No descent under such operators, since the answer is already known once one is
                // found.
                if (op.getDefinition().testProperty("aggregate") || op.getDefinition().testProperty("variable")) {
                    foundVar[0] = true;
                } else {
                    for (Expression expr : op.getOperands()) {
                        walk(expr);
                    }
                }
            }
        }.walk(expr);
        return !foundVar[0];
    }

    /**
     * Instance wrapper over the static getReferences; this evaluator's scope plays no part.
     */
    public Set<String> getVariableNames( Expression expression ) {
        return getReferences(expression );
    }


    /**
     * A negated operator of the same name does not count, so mergeExpressions and splitExpression
     * treat it as an opaque operand.
     */
    public boolean isOperator(Expression expr, String opName) {
        return expr != null && expr instanceof Operator && ((Operator) expr).getName().equals(opName) && ! ((Operator)expr).isNot();
    }

    public boolean isAnd(Expression expr) {
        return isOperator(expr, "and");
    }

    public Expression and(Expression... exprs) {
        return mergeExpressions("and", exprs);
    }

    public Expression or(Expression... exprs) {
        return mergeExpressions("or", exprs);
    }

    /**
     *  This will merge the expressions of the corresponding operator into
     *  into one and only one expression.  If given 1 term, it will return that
     *  term.  If given 0 terms, it will return null.  If given more than 1,
     *  it will return the appropriate operation.
     */
    public Expression mergeExpressions(String opName, Expression... exprs) {
        // Null entries are skipped. Example: and(a, b, c) first yields and(a,b); merging c copies
        // a and b out of that node and adds c, giving and(a,b,c) rather than and(and(a,b),c). A
        // non-negated operator of the same name on either side is spliced in the same way.
        Expression finalExpr = null;
        for (Expression expr : exprs) {
            if (expr != null) {
                if (finalExpr == null) {
                    finalExpr = expr;
                }
                else {
                    //Merge expr into final expr
                    Operator newOp = getOperator(opName);
                    //Add all the operands of the existing expression
                    if (isOperator(finalExpr, opName)) {
                        // The operands are copied into a fresh operator, so the operator nodes
                        // passed in keep their own operand lists.
                        for (Expression e : ((Operator) finalExpr).getOperands()) {
                            newOp.addOperand(applyParens(e));
                        }
                    }
                    else {
                        newOp.addOperand(applyParens(finalExpr));
                    }
                    //Add all the operands of the new expression
                    if (isOperator(expr, opName)) {
                        for (Expression e : ((Operator) expr).getOperands()) {
                            newOp.addOperand(applyParens(e));
                        }
                    }
                    else {
                        newOp.addOperand(applyParens(expr));
                    }
                    finalExpr = newOp;
                }
            }
        }
        return finalExpr;
    }

    /**
     *  This will split this expression into top level nodes joined by the given operator
     */
    public List<Expression> splitExpression(Expression orig, String opName) {
        // Recursion flattens nested non-negated nodes of the same operator: with "and", and(a,
        // and(b, c), or(d, e)) gives [a, b, c, or(d, e)]. A null input gives an empty list and a
        // non-operator a one-element list.
        List<Expression> result = new ArrayList<Expression>();
        if (! (orig instanceof Operator)) {
            if (orig != null) {
                result.add(orig);
            }
        }
        else {
            Operator op = (Operator)orig;
            if (op.getName().equals(opName) && ! op.isNot()) {
                for (Expression subop : op.getOperands()) {
                    result.addAll(splitExpression(subop, opName));
                }
            }
            else {
                result.add(orig);
            }
        }
        return result;
    }

    /**
     * This will split an expression along top level AND nodes only
     * @param orig
     * @return List of expressions split along top level AND nodes
     */
    public List<Expression> splitAnd(Expression orig) {
        return splitExpression(orig, "and");
    }

    /**
     * Logical sub-expressions get explicit parentheses so their grouping survives under the new
     * operator; the flag is set on a clone rather than on the node passed in.
     */
    private Expression applyParens(Expression e) {
        if (e instanceof LogicalOperator) {
            LogicalOperator op = (LogicalOperator) e;
            op = (LogicalOperator) op.clone();
            op.setParen(true);
            e = op;
        }
        return e;
    }

    /**
     * Swaps each ParameterVariable for its value expression, converting a value to boolean where
     * it is compared against a boolean operand.
     */
    public Expression replaceParameters( Expression parameterized ){
        return new ReplaceParameters().get(parameterized);
    }

    /**
     * This will replace all parameter variables in a given expression with
     * their assigned values.
     */
    public class ReplaceParameters extends ExpressionTransformerImpl {
        /**
         * Turned on only while one side of a comparison is transformed; get(Expression) then
         * passes that side's result through asBoolean. It is reset to false after each side so
         * other operands are unaffected.
         */
        private boolean castToBoolean = false;

        public ReplaceParameters() {
            super(ExpressionEvaluator.this);
        }

        @Override
        public Expression get(Expression expr) {
            Expression newExpr = super.get(expr);
            if (castToBoolean) {
                newExpr = ExpressionEvaluator.this.asBoolean(newExpr);
            }
            return newExpr;
        }

        @Override
        protected Expression get(Operator expr) {
            // For comparison and IN, if one side is boolean-typed the other side is transformed
            // with casting on, so a parameter whose value is a non-boolean literal becomes a
            // boolean literal. The operands are written back into the same operator, which is
            // returned without the default transformation.
            switch (expr.getExpressionType()) {
                case COMPARISON:
                case IN:
                    Expression lhs = expr.getLHS();
                    Expression rhs = expr.getRHS();
                    // The left side is checked first; when both sides are boolean the right is
                    // transformed with casting on, which asBoolean leaves unchanged for boolean
                    // values.
                    if (ObjectType.BOOLEAN.equals(lhs.getObjectType())) {
                        // If the lhs is boolean, cast rhs to boolean
                        castToBoolean=false;
                        lhs = get(lhs);
                        castToBoolean=true;
                        rhs = get(rhs);
                        castToBoolean=false;
                        expr.setOperand(0, lhs);
                        expr.setOperand(1, rhs);
                        return expr;
                    } else if (ObjectType.BOOLEAN.equals(rhs.getObjectType())) {
                        // If the rhs is boolean, cast lhs to boolean
                        castToBoolean=true;
                        lhs = get(lhs);
                        castToBoolean=false;
                        rhs = get(rhs);
                        castToBoolean=false;
                        expr.setOperand(0, lhs);
                        expr.setOperand(1, rhs);
                        return expr;
                    }
                    break;
                default:
                    break;
            }
            // Other operators, and comparisons with no boolean side, get the default
            // transformation.
            return super.get(expr);
        }

        /**
         * Parameter variables are replaced with their value expressions,
         * any other variable is kept as is.
         */
        protected Expression getVariable(Variable var) {
            if (var instanceof ParameterVariable) {
                return var.getValueExpression();
            }
            else {
                return var;
            }
        }
    }


    /**
     * References whose full name equals from are replaced by to; every other variable is kept.
     */
    public Expression replaceVariable(Expression orig, String from, Variable to) {
        return new ReplaceVariables(from, to).get(orig);
    }


    public Expression replaceVariables(Expression orig, Map<String,Variable> mapping) {
        return new ReplaceVariables(mapping).get(orig);
    }

    /**
     * This will return a new expression in which every variable
     * is in a map is replaced with another variable.
     **/
    public class ReplaceVariables extends ExpressionTransformerImpl {

        /**
         * Keyed by full variable name; the map constructor replaces this default with the caller's
         * map object itself.
         */
        private Map<String, Variable> mapping = new HashMap<>();

        private ReplaceVariables() {
            super(ExpressionEvaluator.this);
        }

        public ReplaceVariables(String from, Variable to) {
            this();
            mapping.put(from, to);
        }

        public ReplaceVariables(Map<String, Variable> mapping) {
            this();
            this.mapping = mapping;
        }

        /**
         * Matching uses getFullName(), so keys must be in that form; unmatched variables are
         * returned as is.
         */
        protected Expression getVariable( Variable var ){

            Variable sub = mapping.get(var.getFullName());

            return (sub != null) ? sub : var;
        }
    }


    /** Cast the e expression to a boolean valued expression if needed,
     *  otherwise return the original expression.
     */
    public Expression asBoolean(Expression expr) {
        // Boolean and NULL-typed expressions return unchanged, and so do comparison, logical,
        // range, function and arithmetic nodes whatever their type; only lists and literals are
        // converted.
        if (!expr.getObjectType().equals(ObjectType.BOOLEAN) && !expr.getObjectType().equals(ObjectType.NULL)) {
            switch (expr.getExpressionType()) {
                case COMPARISON:
                case LOGICAL:
                case RANGE:
                case FUNCTION:
                case ARITHMETIC:
                    return expr;
                case LIST:
                    // A list already typed boolean is kept; otherwise a new list is filled with
                    // each member converted recursively, and the original list is left as it was.
                    ExpressionList oldList = (ExpressionList) expr;
                    if (ObjectType.BOOLEAN.equals(oldList.getMemberType())) {
                        return oldList;
                    }
                    ExpressionList newList = getList();
                    for (Expression e : oldList.getMembers()) {
                        newList.addMember(asBoolean(e));
                    }
                    return newList;
                case LITERAL:
                    // The literal is rebuilt from its value's string form, so the factory's
                    // boolean parsing decides how a non-boolean value is read.
                    return getBoolean(expr.getValue().toString());
                default:
                    return expr;
            }
        }
        return expr;
    }

    /**
     * This will merge the operands of nested operators of the same kind into a single operator.
     * e.g. (and (and a b) c) -> (and a b c)
     * @param op
     * @return The flattened Operator
     */
    public Operator flatten(Operator op) {
        // Repeats one-level flattening until a pass adds no operands. Example:
        // and(and(and(a,b),c),d) gives [and(a,b),c,d] after the first pass, [a,b,c,d] after the
        // second, and the third changes nothing, ending the loop. The result is a new operator
        // built through the factory.
        List<Expression> oldArgs = op.getOperands();
        List<Expression> newArgs = null;
        do {
            if (newArgs != null) {
                oldArgs = newArgs;
            }
            newArgs = new ArrayList<Expression>();
            for (Expression arg : oldArgs) {
                if (arg instanceof Operator && ((Operator)arg).getName().equals(op.getName())) {
                    newArgs.addAll(((Operator)arg).getOperands());
                }
                else {
                    newArgs.add(arg);
                }
            }
        } while(newArgs.size() > oldArgs.size());
        return getOperator(op.getName(), newArgs.toArray(new Expression[0]));
    }

    public void setEscapedVariableChars(String escapedVariableChars) {
        this.escapedVariableChars = escapedVariableChars;
    }

    public String getEscapedVariableChars() {
        return escapedVariableChars;
    }

    /**
     * Returns a new expression where all variables
     * are replaced with the values represented by those variables.
     */
    public Expression translate(Expression expr) {
        // Every variable is replaced by its own value expression; unlike ReplaceParameters,
        // parameter variables and others are treated alike.
        return new ExpressionTransformerImpl(this) {
            protected Expression getVariable(Variable expr) {
                return expr.getValueExpression();
            }
        }.get(expr);
    }

    /**
     * True if any operator anywhere in the tree has an aggregate definition; super.operator keeps
     * the walk going into operands.
     */
    public static boolean isAggregate(Expression expr) {
        final boolean[] agg = new boolean[1];
        agg[0] = false;
        new ExpressionWalker() {
            @Override
            public void operator(Operator op) {
                if (op.getDefinition().isAggregate()) {
                    agg[0] = true;
                }
                super.operator(op);
            }
            
            
        }.walk(expr);
        return agg[0];
    }

    /**
     * True when every variable sits inside some aggregate operator, whose operands are not
     * visited. Example: sum(x) + 1 is valid, x + sum(y) is not, and an expression with no
     * variables is valid.
     */
    public static boolean isValidAggregate(Expression expr) {
        final boolean[] agg = new boolean[1];
        agg[0] = true;
        new ExpressionWalker() {
            @Override
            public void operator(Operator op) {
                if (op.getDefinition().isAggregate()) {
                    // do nothing
                } else {
                    super.operator(op);
                }
            }

            @Override
            public void variable(Variable v) {
                agg[0] = false;
            }
            
        }.walk(expr);
        return agg[0];
    }

    /**
     * Determines if this expression is valid for scanning into a column.
     * Currently every expression is accepted.
     */
    public static boolean isValidExpression(Expression expr) {
        return true;
    }

    /**
     * Sets the flag when any operator's definition is in-memory and keeps walking; the flag is
     * never reset, so each expression needs a fresh instance.
     */
    public static class IsInMemory extends ExpressionWalker {

        boolean inMemory = false;

        @Override
        public void operator(Operator op) {
            if (op.getDefinition().isInMemory()) {
                inMemory = true;
            }
            super.operator(op);
        }
        
    }

    /**
     * A new walker per call keeps the flag from carrying over between expressions.
     */
    public static boolean isInMemory(Expression expr) {
        IsInMemory im = new IsInMemory();
        im.walk(expr);
        return im.inMemory;
    }

    public FunctionFilter getFunctionFilter() {
        return functionFilter;
    }

    public void setFunctionFilter(FunctionFilter functionFilter) {
        this.functionFilter = functionFilter;
    }

    public ExpressionValidator getExpressionValidator() {
        return expressionValidator;
    }

    public void setExpressionValidator(ExpressionValidator aggregateValidator) {
        this.expressionValidator = aggregateValidator;
    }

    /**
     * super.clone copies fields as they are, so base, factories, filters and bean names are shared
     * with the copy; only the scope is rebuilt from cloned variables, so later setVariable calls
     * on one do not reach the other.
     */
    public Object clone() {
        ExpressionEvaluator ee;
        try {
            ee = (ExpressionEvaluator)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("orly?", e);
        }
        ee.scope = new LinkedHashMap<String, Variable>();
        for (Variable v : scope.values()) {
            Variable newV = (Variable) v.clone();
            ee.setVariable(newV);
        }
        // be sure we set the new evaluator
        for (Variable v : ee.scope.values()) {
            // Rebinds every stored variable to the copy, so none still points at the source
            // evaluator.
            v.setEvaluator(ee);
        }
        return ee;
    }

    /**
     * Spring calls this when the evaluator is created as a bean; pushdown and transformRatio need
     * it.
     */
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }

    public String getPushdownBean() {
        return pushdownBean;
    }

    public void setPushdownBean(String pushdownBean) {
        this.pushdownBean = pushdownBean;
    }


    public String getRatioTransformBean() {
        return ratioTransformBean;
    }

    public void setRatioTransformBean(String ratioTransformBean) {
        this.ratioTransformBean = ratioTransformBean;
    }

    /**
     * Only works if pushdown bean set.
     */
    public TwoLevelExpression pushdown(Expression expr) {
        // Needs both the bean factory and pushdownBean set; the bean is fetched on each call and
        // bound to this evaluator before pushing down.
        Pushdowner pd = (Pushdowner) beanFactory.getBean(pushdownBean);
        pd.setExpressionEvaluator(this);
        return pd.pushDown(expr);
    }

    public boolean isAutoCreateVariables() {
        return autoCreateVariables;
    }

    public void setAutoCreateVariables(boolean autoCreateVariables) {
        this.autoCreateVariables = autoCreateVariables;
    }
    
    public Expression transformRatio(Expression expression) {
        // Same pattern as pushdown: the transformer bean must be configured, is fetched per call
        // and is bound to this evaluator before transforming.
        ExpressionTransformer ratioXformer = (ExpressionTransformer) beanFactory.getBean(ratioTransformBean);
        ratioXformer.setExpressionEvaluator(this);
        return ratioXformer.get(expression);
    }

    /**
     * Make all operators in the hierarchy parenthesized
     */
    class AllParens extends ExpressionTransformerImpl {
        public AllParens(ExpressionEvaluator eval) {
            super(eval);
        }

        /**
         * Each operator the transformer reaches is marked parenthesized, and whatever setParen
         * returns becomes the result.
         */
        public Expression get(Operator op) {
            // any of these operators would know how to set paren
            return op.setParen(true);
        }
    }



    /**
     * Here just in case of bad implementation of equals in expression implementations.
     * We force parenthesis on all expressions and then just compare the string values.
     */
    public boolean equals(Expression expr1, Expression expr2) {
        // Both sides get forced parentheses before their string forms are compared, so differences
        // in operator parenthesis flags do not cause a mismatch.
        expr1 = new AllParens(this).get(expr1);
        expr2 = new AllParens(this).get(expr2);
        return expr1.toString().equals(expr2.toString());
    }

    /**
     * Gets the current parameter expression factory.
     */
    public ParameterExpressionFactory getParameterExpressionFactory() {
        return parameterExpressionFactory;
    }

    /**
     * Sets the factory used to create Parameter expressions.
     * @param parameterExpressionFactory The factory for parameter expressions.
     */
    public void setParameterExpressionFactory(ParameterExpressionFactory parameterExpressionFactory) {
        this.parameterExpressionFactory = parameterExpressionFactory;
    }

    /**
     * Creates a parameter expression with this evaluator bound to it.
     */
    public Expression createParameterExpression(Object value) {
        // Passes this evaluator along so the created expression is bound to it.
        return parameterExpressionFactory.createParameterExpression(this, value);
    }
    
    public Expression createParameterLiteral(Operator operator, Object value) {
        return parameterExpressionFactory.createParameterLiteral(this, operator, value);
    }

    /**
     * The parameter factory decides which values it can turn into parameter expressions.
     */
    public boolean supportsParameterValue(Object value) {
        return parameterExpressionFactory.supportsParameterValue(this, value);
    }
       
    /**
     * Sets a parameter value.  This creates a parameter expression using the parameter expression factory and
     * binds it to a ParameterVariable with the given name.
     * @param name The name of the param
     * @param value The value of the parameter
     * @param valueType The value type for this parameter (currently unused)
     */
    public void setParameter(String name, Object value, String valueType) {
        // The value is wrapped by the parameter factory and stored as a ParameterVariable in this
        // scope, replacing any variable of that name; replaceParameters later swaps the variable
        // for this expression.
        Expression paramExpr = createParameterExpression(value);
        setVariable(new ParameterVariable(name, paramExpr));
    }

    /**
     * This is what a user typically calls to set a parameter, and will use the parameter expression factory to determine
     * what to do with parameters.
     * @param name
     * @param value
     */
    public void setParameter(String name, Object value) {
        // valueType is passed as null, and the three-argument form does not read it.
        setParameter(name, value, null);
    }


}
