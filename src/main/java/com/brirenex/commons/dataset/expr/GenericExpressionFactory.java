/*
 * Builds the nodes of an expression tree: literals from Java values or strings, expression lists,
 * ranges, variables and operators. getLiteral(Object) dispatches on the value's runtime class to
 * typed helpers, and most of them end in getLiteral(Object, ObjectType), which picks the plain or
 * with-millisecond literal class for times and timestamps. Every operator and function getter
 * resolves through getOperator, which looks in the by-symbol map, then the by-name-and-alias map,
 * then a fallback definition. Those maps are filled only in afterPropertiesSet, which also adds
 * functionList to the function map, so the setters must be called before it, and lookups made
 * earlier find no definitions. getTemporalLiteral parses time and timestamp strings with java.time
 * formatters built by the private helpers.
 */
package com.brirenex.commons.dataset.expr;

import com.brirenex.jasperserver.war.util.DateTimeUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.InitializingBean;

public class  GenericExpressionFactory implements ExpressionFactory, InitializingBean
{
	/** Standard format for a date. **/
	public static final String STANDARD_DATE_FORMAT = "yyyy-MM-dd";

	/** Standard format for a time. **/
    public static final String STANDARD_TIME_FORMAT = "H:m:s";
    /**
     * Single-letter fields such as H, m and s parse one or more digits, so both "9:5:7" and
     * "09:05:07" match; SSS expects three fraction digits.
     */
    public static final String STANDARD_TIMEWITHMILLISEC_FORMAT = "H:m:s.SSS";

    /** Standard format for a timestamp. **/
    public static final String STANDARD_DATETIME_FORMAT = "yyyy-M-d H:m:s";
    /**
     * As in the time patterns, month, day and time fields may have one or two digits, e.g.
     * "2022-1-5 3:4:5.120".
     */
    public static final String STANDARD_DATETIMEWITHMILLISEC_FORMAT = "yyyy-M-d H:m:s.SSS";

    /**
     * ISO compliant format for a datetime,
     * e.g. 2022-11-11T14:11:11
     */
    public static final String ISO_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    // a constant to log
    private static final Log log = LogFactory.getLog(GenericExpressionFactory.class);

    /**
     * Functions keyed by name, injected through setFunctionMap; afterPropertiesSet adds the
     * functionList entries to this same map, so it must be non-null whenever functionList is set.
     */
    private Map<String, Operator> functionMap;
    private List<Operator> functionList;
    /**
     * Source for the two lookup maps below; read only in afterPropertiesSet.
     */
    private List<OperatorDefinition> operatorDefinitionList;
    /**
     * Keyed by each definition's symbol; getOperator checks it first.
     */
    private Map<String,OperatorDefinition> operatorsBySymbol = new HashMap<String,OperatorDefinition>();
    /**
     * Keyed by each definition's name and by every one of its aliases, so an alias resolves to the
     * same definition object as the name.
     */
    private Map<String,OperatorDefinition> operatorsByName = new HashMap<String,OperatorDefinition>();



    /**
     * The comparison, logical, arithmetic and function getters all share getOperator's lookup with
     * no operands; none checks the operator's category, so any name or symbol resolves the same
     * way.
     */
    public Operator getComparisonOperator(String op)
    {
        return getOperator(op);
    }

    public Operator getLogicalOperator(String op)
    {
    	return getOperator(op);
    }

    public Operator getArithmeticOperator(String op)
    {
    	return getOperator(op);
    }

    /**
     * Resolves "in" by symbol first and then by name or alias, like any other operator.
     */
    public Operator getInOperator()
    {
    	return getOperator("in");
    }

    public ExpressionList getExpressionList()
    {
        return new ExpressionList();
    }

    public ExpressionList getExpressionList(List<Expression> members)
    {
        ExpressionList list = getExpressionList();
        list.setMembers(members);
        return list;
    }

    /**
     * Each element goes through getLiteral(Object), so a nested collection becomes a nested list,
     * and an element of an unsupported class throws IllegalArgumentException before the list is
     * returned.
     */
    public ExpressionList getExpressionList(Collection<Object> objects)
    {
        ExpressionList list = getExpressionList();

        for (Object o : objects) {
            list.addMember(getLiteral(o));
        }

        return list;
    }

    /**
     * Parses a String with the given pattern and returns a Time object.
     * @param pattern a format pattern e.g. "H:m:s" for times or "yyyy-M-d H:m:s.SSS" for timestamps
     * @param timeValue the value that follows the provided pattern
     * @return a Time object
     */
    private static Time parseTime(String pattern, String timeValue) {
        // Check the fractional seconds part, if one is given.
        if (timeValue.indexOf(".") > 0) {
            try {
                // Everything after the first dot is the fraction, e.g. "10:20:30.0500" gives
                // "0500"; a dot at index 0 skips this whole check.
                String millisString = timeValue.substring(timeValue.indexOf(".")+1, timeValue.length());
                // Four or more digits pass only if all are zeros, so ".0000" goes on while ".0001"
                // is rejected. The else branch takes zero to two all-zero digits (".", ".0",
                // ".00") and reparses the text before the dot with STANDARD_TIME_FORMAT, whatever
                // pattern was passed; exactly ".000" is left for the formatter.
                if (millisString.length() > 3 && !millisString.chars().allMatch(c -> c == '0')) {
                    // Throw an exception if can't handle the precision.
                    throw new DomELParsingException(DomELParsingException.Type.INVALID_TIME, timeValue,
                            "Can't parse time with more than three non-zero fractional seconds");
                } else if (millisString.length() < 3 && millisString.chars().allMatch(c -> c == '0')) {
                    // If we have 0 milliseconds, we will need to get rid of them, or we'll run into errors
                    //   trying to parse the String, due to the mismatch between the pattern and the String.
                    return parseTime(STANDARD_TIME_FORMAT, timeValue.substring(0, timeValue.indexOf(".")));
                }
            } catch (NumberFormatException nfe) {
                throw new DomELParsingException(DomELParsingException.Type.INVALID_TIME, timeValue,
                        "Can't parse " + timeValue, nfe);
            }
        }

        // A new formatter is built on each call from the pattern plus an optional fraction.
        DateTimeFormatter dateTimeFormatter = getDateTimeFormatter(pattern);

        LocalTime localTime;
        try {
            localTime = LocalTime.parse(timeValue, dateTimeFormatter);
        } catch (DateTimeParseException dtpe) {
            throw new DomELParsingException(DomELParsingException.Type.INVALID_TIME, timeValue, dtpe.getLocalizedMessage(), dtpe);
        }
        // Milliseconds that the time surpasses midnight.
        long msAfterMidnight =
                (long) (localTime.getHour() * 3600 + localTime.getMinute() * 60 + localTime.getSecond()) * 1000
                        + localTime.getNano() / 1000000;
        // Offset in ms between the default timezone and the GMT timezone.
        long msOffsetFromGMT = TimeZone.getDefault().getOffset(1, 1970, 1, 1, 1, 0);

        // The time is placed on the epoch day and shifted so it shows the parsed wall-clock time
        // in the default zone: in a zone at UTC+1, "10:00:00" gives 36,000,000 ms after midnight
        // minus a 3,600,000 ms offset, i.e. 32,400,000, which is 09:00 UTC. The offset is read for
        // one fixed instant in 1970, so daylight saving in effect at other times does not change
        // it.
        long epochMillis = msAfterMidnight - msOffsetFromGMT;
        return new Time(epochMillis);
    }

    /**
     * Builds a lenient formatter for the given pattern that also accepts up to three optional
     *  fractional-second digits.
     * @param pattern a format pattern e.g. "H:m:s" for times or "yyyy-M-d H:m:s.SSS" for timestamps
     * @return the DateTimeFormatter for the pattern
     */
    private static DateTimeFormatter getDateTimeFormatter(String pattern) {
        // appendFraction with a decimal point lets ".5", ".50" or ".500" after the pattern be read
        // as milliseconds, and text with no fraction is also accepted; e.g. "10:20:30.5" parses to
        // 500 ms with the H:m:s pattern.
        return new DateTimeFormatterBuilder()
                .appendPattern(pattern)
                .appendFraction(ChronoField.MILLI_OF_SECOND, 0, 3, true)
                .parseLenient()
                .toFormatter();
    }
    /**
     * Parses a timestamp string for a particular format pattern.
     * @param pattern a format pattern e.g. "H:m:s" for times or "yyyy-M-d H:m:s.SSS" for timestamps
     * @param timestampValue a timestamp string e.g. "1995-03-03 02:43:23.231"
     * @return a timestamp object
     */
    private static Timestamp parseTimestamp(String pattern, String timestampValue){
        // Any ten-character input is taken as a bare date: "2022-11-11" becomes
        // "2022-11-11T00:00:00" and is parsed with ISO_DATETIME_FORMAT, ignoring the pattern
        // argument.
        if (timestampValue.length() == STANDARD_DATE_FORMAT.length()) {
            // We handle timestamps without a time element. In this case, set the time to 00:00:00, and add that to
            //   the timestamp.
            timestampValue = timestampValue.concat("T00:00:00");
            return parseTimestamp(ISO_DATETIME_FORMAT, timestampValue);
        }

        // Fraction handling mirrors parseTime: four or more digits are rejected unless all are
        // zeros, and zero to two all-zero digits are dropped before reparsing.
        if (timestampValue.indexOf(".") > 0) {
            try {
                String millisString = timestampValue.substring(timestampValue.indexOf(".")+1, timestampValue.length());
                if (millisString.length() > 3 && !millisString.chars().allMatch(c -> c == '0')) {
                    // Throw an exception if can't handle the precision.
                    throw new DomELParsingException(DomELParsingException.Type.INVALID_TIMESTAMP, timestampValue,
                            "Can't parse timestamp with more than three non-zero fractional seconds");
                } else if (millisString.length() < 3 && millisString.chars().allMatch(c -> c=='0')) {
                    // If we have 0 milliseconds, we will need to get rid of them, or we'll run into errors
                    //   trying to parse the String, due to the mismatch between the pattern and the String.
                    if (timestampValue.contains("T")){
                        // The shortened text is reparsed with the ISO pattern when it contains a T
                        // and with STANDARD_DATETIME_FORMAT otherwise, so "2022-1-5 3:4:5.0" is
                        // read as "2022-1-5 3:4:5" whatever pattern the caller gave.
                        return parseTimestamp(ISO_DATETIME_FORMAT, timestampValue.substring(0, timestampValue.indexOf(".")));
                    } else {
                        return parseTimestamp(STANDARD_DATETIME_FORMAT, timestampValue.substring(0, timestampValue.indexOf(".")));
                    }
                }
            } catch (NumberFormatException nfe) {
                throw new DomELParsingException(DomELParsingException.Type.INVALID_TIMESTAMP, timestampValue,
                        "Can't parse " + timestampValue + ", " + nfe.getLocalizedMessage());
            }
        }

        DateTimeFormatter dateTimeFormatter = getDateTimeFormatter(pattern);
        LocalDateTime localDateTime;
        try {
            localDateTime = LocalDateTime.parse(timestampValue, dateTimeFormatter);
        } catch (DateTimeParseException dtpe) {
            throw new DomELParsingException(DomELParsingException.Type.INVALID_TIMESTAMP, timestampValue, dtpe.getLocalizedMessage(), dtpe);
        }
        // Timestamp.valueOf reads the date-time as wall-clock time in the JVM default zone.
        return Timestamp.valueOf(localDateTime);
    }


    /**
     * Only TIME and TIMESTAMP are accepted; DATE and every other type throw
     * IllegalArgumentException. The parsed value then goes through getLiteral(Object, ObjectType),
     * so a value with a non-zero millisecond part becomes a with-millisecond literal.
     */
    public Literal getTemporalLiteral(String temporalInstance, String pattern, ObjectType type) {
        if (type.equals(ObjectType.TIME)) {
            return getLiteral(parseTime(pattern, temporalInstance), ObjectType.TIME);
        } else if (type.equals(ObjectType.TIMESTAMP)) {
            return getLiteral(parseTimestamp(pattern,temporalInstance), ObjectType.TIMESTAMP);
        } else {
            throw new IllegalArgumentException("Can not turn value " + temporalInstance + " into a temporal literal");
        }
    }

    /**
     * Looks at the values actual type and returns a matching literal
     */
    public Expression getLiteral(Object o)
    {
    	// Check order matters: Timestamp and Time extend java.util.Date, so they are tested before
    	// Date, and Integer and Long before Number, so any other Number such as BigDecimal, Double
    	// or BigInteger becomes a DECIMAL literal.
    	if (o == null) // Null is a valid literal
        	return new Literal(null, ObjectType.NULL);    	
    	else if (o instanceof Timestamp)
            return getTimestampLiteral((Timestamp) o);
    	else if (o instanceof Time)
            return getTimeLiteral((Time) o);
    	else if (o instanceof Date)
            return getDateLiteral((Date) o);
    	else if (o instanceof DateTime)
    		return getDateLiteral((DateTime) o);
        else if (o instanceof String)
            return getStringLiteral(o);
        else if (o instanceof Character)
        	return getCharacterLiteral((Character) o);
    	else if (o instanceof Integer)
            return getIntegerLiteral((Integer) o);
    	else if (o instanceof Long)
            return getLongLiteral((Long) o);
    	else if (o instanceof Number)
            return getDecimalLiteral((Number) o);
    	else if (o instanceof Boolean)
            return getBooleanLiteral((Boolean) o);    	
        else if (o instanceof Collection)
            return getExpressionList((Collection) o);
        
        // Any other class ends here; getParameterExpression relies on this exception to retry
        // collections element by element.
        throw new IllegalArgumentException("can't turn type " + o.getClass().getName() + " into a literal");
    }

    /**
     * Parses the text by the requested type. TIMESTAMP and TIME strings go through DateTimeUtil
     * rather than this class's own parsers, and DATE uses the Joda LocalDate parser. NULL defers
     * to getLiteral(Object), so a null value yields a NULL literal and a non-null string a STRING
     * literal.
     */
    public Expression getLiteral(String value, ObjectType type) throws ParseException {
        if (type.equals(ObjectType.TIMESTAMP))
            return getTimestampLiteral(value);
        else if (type.equals(ObjectType.DATE))
            return getDateLiteral(value);
        else if (type.equals(ObjectType.TIME))
            return getTimeLiteral(value);
        else if (type.equals(ObjectType.STRING))
            return getStringLiteral(value);
        else if (type.equals(ObjectType.CHARACTER))
        	return getCharacterLiteral(value);
        else if (type.equals(ObjectType.INTEGER))
            return getIntegerLiteral(value);
        else if (type.equals(ObjectType.LONG))
            return getLongLiteral(value);
        else if (type.equals(ObjectType.DECIMAL))
            return getDecimalLiteral(value);
        else if (type.equals(ObjectType.BOOLEAN))
            return getBooleanLiteral(value);
        else if (type.equals(ObjectType.NULL))
            return getLiteral(value);

        throw new IllegalArgumentException("can't turn type " + type + " into a literal");
    }

    /**
     * Final step for most typed helpers. DATE values must be Joda DateTime and TIMESTAMP or TIME
     * values the matching java.sql class, or the cast throws ClassCastException; every other type
     * is wrapped as a plain Literal without conversion.
     */
    public Literal getLiteral(Object value, ObjectType objectType) {
        if (objectType.equals(ObjectType.DATE))
            return new DateLiteral((DateTime) value);
        else if (objectType.equals(ObjectType.TIMESTAMP)) {
            // Any sub-second nanos select the with-millisecond class: 12:00:00.000 stays a
            // TimestampLiteral, while 12:00:00.5 becomes a TimestampWithMillisecondLiteral.
            if (((Timestamp) value).getNanos() == 0)
                return new TimestampLiteral((Timestamp) value, null);
            else
                return new TimestampWithMillisecondLiteral((Timestamp) value, null);
        }
        else if (objectType.equals(ObjectType.TIME)){
            // The test uses epoch milliseconds, and Java's remainder keeps the sign, so a negative
            // value such as -3,599,500 (parseTime of "00:00:00.5" at UTC+1) gives -500 and still
            // counts as having milliseconds.
            if (((Time) value).getTime() % 1000 == 0)
                return new TimeLiteral((Time)value);
            else
                return new TimeWithMillisecondLiteral((Time)value);
        }
        return new Literal(value, objectType);
    }
    
    /**
     * Integer values pass through and strings are cleaned and parsed; anything else, including a
     * Long, throws IllegalArgumentException.
     */
    public Literal getIntegerLiteral(Object value) {
    	if (value instanceof Integer) {
    		return getIntegerLiteral((Integer)value);
    	} else if (value instanceof String) {
    		return getIntegerLiteral((String)value);
    	}
    	throw new IllegalArgumentException(String.format("Unsupported argument %s", value));
    }

    protected Literal getIntegerLiteral(String value) {
    	// Removes commas, apostrophes, backticks, spaces and dots, so "1,234,567" and "1'234'567"
    	// both become 1234567.
    	value = StringUtils.replaceChars(value, ",'` .", "");
    	try{
    		// Text that overflows int or is not numeric falls back to BigInteger: "3,000,000,000"
    		// becomes a BigInteger 3000000000 still typed INTEGER, while non-numeric text makes
    		// BigInteger throw NumberFormatException.
    		return getIntegerLiteral(new Integer(value));
    	} catch(NumberFormatException e) {				
			return getBigIntegerLiteral(value);
    	}
    }

    protected Literal getIntegerLiteral(Integer value) {
    	return getLiteral(value, ObjectType.INTEGER);
    }    

    /**
     * Any Number is kept as given and only labelled LONG, so an Integer argument stays an Integer
     * value.
     */
    public Literal getLongLiteral(Object value) {
    	if (value instanceof Number) {
    		return getLongLiteral((Number)value);
    	} else if (value instanceof String) {
    		return getLongLiteral((String) value);
    	}
    	throw new IllegalArgumentException(String.format("Unsupported argument %s", value));    	
    }

    /**
     * Unlike the integer path, no separators are stripped, so "1,000" throws
     * NumberFormatException.
     */
    protected Literal getLongLiteral(String value) {
    	return getLongLiteral(new Long(value));
    }

    protected Literal getLongLiteral(Number value) {
    	return getLiteral(value, ObjectType.LONG);
    }

    /**
     * All three overloads produce a BigInteger value labelled INTEGER, building the Literal
     * directly.
     */
    public Literal getBigIntegerLiteral(Object value) {
    	if (value instanceof BigInteger) {
    		return getBigIntegerLiteral((BigInteger)value);
    	} else if (value instanceof Long) {
    		return getBigIntegerLiteral((Long)value);    	
    	} else if (value instanceof String) {
    		return getBigIntegerLiteral((String) value);
    	}
    	throw new IllegalArgumentException(String.format("Unsupported argument %s", value));       	
    }

    protected Literal getBigIntegerLiteral(String value) {
		BigInteger bigIntValue = new BigInteger(value);
		return new Literal(bigIntValue, ObjectType.INTEGER);
    }

    protected Literal getBigIntegerLiteral(Long value) {
		BigInteger bigIntValue = BigInteger.valueOf(value);
		return new Literal(bigIntValue, ObjectType.INTEGER);
    }

    protected Literal getBigIntegerLiteral(BigInteger value) {
		return new Literal(value, ObjectType.INTEGER);
    }    

    /**
     * Numbers are kept as given and labelled DECIMAL; strings are parsed as BigDecimal, which
     * throws NumberFormatException on text such as "1,5".
     */
    public Literal getDecimalLiteral(Object value) {
    	if (value instanceof Number) {
    		return getDecimalLiteral((Number)value);
    	} else if (value instanceof String) {
    		return getDecimalLiteral((String) value);
    	}
    	throw new IllegalArgumentException(String.format("Unsupported argument %s", value));    	    	
    }

    protected Literal getDecimalLiteral(String value) {
		return getDecimalLiteral(new BigDecimal(value));
    }

    protected Literal getDecimalLiteral(Number value) {
    	return getLiteral(value, ObjectType.DECIMAL);
    }

    /**
     * Any object is labelled STRING as is, with no conversion.
     */
    public Literal getStringLiteral(Object value) {
    	return getLiteral(value, ObjectType.STRING);
    }

    public Literal getBooleanLiteral(Object value) {
    	if (value instanceof Boolean)
    		return getBooleanLiteral((Boolean)value);
    	else if (value instanceof String)
    		return getBooleanLiteral((String)value);
    	else
    		throw new IllegalArgumentException(String.format("Unsupported argument %s", value));
    }

    /**
     * Boolean.valueOf yields true only for "true" in any letter case; every other string, and
     * null, gives false.
     */
    protected Literal getBooleanLiteral(String value) {
		return getBooleanLiteral(Boolean.valueOf(value));
    }    

    protected Literal getBooleanLiteral(Boolean value) {
    	return getLiteral(value, ObjectType.BOOLEAN);
    }

    public Literal getCharacterLiteral(Object value) {
    	if (value instanceof Character){
    		return getCharacterLiteral((Character) value);    		
    	} else if (value instanceof String){
    		return getCharacterLiteral((String) value);
    	}
    	throw new IllegalArgumentException(String.format("Unsupported argument %s", value));    	    	
    }

    protected Literal getCharacterLiteral(Character value) {
    	return getLiteral(value, ObjectType.CHARACTER);
    }

    /**
     * Keeps only the first character, so "abc" gives 'a'; null or empty text gives a CHARACTER
     * literal with a null value.
     */
    protected Literal getCharacterLiteral(String value) {
    	Character character = (value != null && !value.isEmpty()) ? Character.valueOf(value.charAt(0)) : null;
		return getCharacterLiteral(character);
    }

    public Literal getTimestampLiteral(Object value) throws ParseException {
    	if (value instanceof Timestamp)
    		return getTimestampLiteral((Timestamp)value);
    	else if (value instanceof String)
    		return getTimestampLiteral((String)value);
    	throw new IllegalArgumentException(String.format("Unsupported argument %s", value));
    }

    protected Literal getTimestampLiteral(String value) throws ParseException {
    	Timestamp ts = DateTimeUtil.parseTimestamp(value, (TimeZone)null);
		return getTimestampLiteral(ts);
    }

    protected Literal getTimestampLiteral(Timestamp value){
    	return getLiteral(value, ObjectType.TIMESTAMP);
    }

    public Literal getTimeLiteral(Object value) throws ParseException {
    	if (value instanceof Time) 
    		return getTimeLiteral((Time)value);
    	else if (value instanceof String) 
    		return getTimeLiteral((String)value);
    	throw new IllegalArgumentException(String.format("Unsupported argument %s", value));
    }

    protected Literal getTimeLiteral(String value) throws ParseException {
    	Time time = DateTimeUtil.parseTime(value);
		return getTimeLiteral(time);
    }

    protected Literal getTimeLiteral(Time value){
    	return getLiteral(value, ObjectType.TIME); 
    }
    
    /**
     * value must be non-null, since getClass is called before any check. A Timestamp is routed to
     * getTimestampLiteral and so yields a TIMESTAMP literal, not a DATE one.
     */
    public Literal getDateLiteral(Object value) throws ParseException {
    	if (Timestamp.class.isAssignableFrom(value.getClass())) {
    		return getTimestampLiteral(value);
    	} else if (value instanceof String) {
    		return getDateLiteral((String) value);
    	} else if (value instanceof Date) {
    		return getDateLiteral((Date) value);
    	} else if (value instanceof DateTime) {
    		return getDateLiteral((DateTime) value);
    	} else {
    		throw new IllegalArgumentException(String.format("Unsupported argument %s", value));
    	}
	}

    /**
     * The string is read as an ISO local date and turned into midnight of that day in the JVM
     * default zone, e.g. "2022-11-11" becomes that day at 00:00.
     */
    protected Literal getDateLiteral(String value){
    	return getDateLiteral(new LocalDate(value).toDateTimeAtStartOfDay(DateTimeZone.forTimeZone(TimeZone.getDefault())));    	
    }

    protected Literal getDateLiteral(Date value){
    	// Keeps only the calendar day of the Date and moves it to the start of that day in the
    	// default zone, dropping the time of day.
    	DateTime dateTimeValue = new LocalDate(value).toDateTimeAtStartOfDay(DateTimeZone.forTimeZone(TimeZone.getDefault()));
		return getDateLiteral(dateTimeValue);
    }
    
    protected Literal getDateLiteral(DateTime value){
    	return getLiteral(value, ObjectType.DATE);
    }    

    /**
     * Tries getLiteral first; if that throws IllegalArgumentException, a collection is rebuilt
     * element by element, recursing into nested collections and skipping elements that yield null,
     * while any other unsupported value returns null. E.g. [1, x, "a"] with x of an unsupported
     * class gives a list of the literals 1 and "a".
     */
    public Expression getParameterExpression(Object o)
    {
        Expression result = null;
        try {
            result = getLiteral(o);
        } catch(IllegalArgumentException ex) {
            if (o instanceof Collection) {
                Collection oColl = (Collection) o;
                ExpressionList exprList = getExpressionList();
                for (Iterator it = oColl.iterator(); it.hasNext();) {
                    Object element = it.next();
                    Expression member = getParameterExpression(element);
                    if (member != null) {
                        exprList.addMember(member);
                    }
                }
                result = exprList;
            }
        }

        return result;
    }

    public Variable createVariable(String name, Expression value)
    {
    	return new Variable(name, value);
    }

    public Operator getFunction(String op)
    {
    	return getOperator(op);
    }

    public Map<String, Operator> getFunctionMap()
    {
        return functionMap;
    }

    public void setFunctionMap(Map<String, Operator> functionMap)
    {
        this.functionMap = functionMap;
    }

    public Range getRange()
    {
    	return new Range();
    }

    public Range getRange(Expression start, Expression end)
    {
    	Range range = new Range();
    	range.setStart(start);
    	range.setEnd(end);
    	return range;
    }

    /**
     * Creates an operator with the default configuration. The configuration is found out this way (in order of priority):
     *  1. lookup OperatorDefinition by symbol or name. If not found:
     *  2. lookup 'fallback' definition. If still not found:
     *  3. create a new OperatorDefinition that uses GenericFunction as class.
     * Creates an operator, puts the operands as args (if provided) and returns it.
     * @param opName operator name or symbol
     * @param operands can be empty
     * @return a fully populated operation whose args can be modified if the caller wants so.
     */
    public Operator getOperator(String opName, Expression... operands) {
        // Symbol lookup comes first; on a hit, opName is replaced by the definition's name, so the
        // created operator carries the name rather than the symbol.
        OperatorDefinition def = operatorsBySymbol.get(opName);
        if (def == null) {
            // Names and aliases share one map; an alias found here stays as opName, so the
            // operator gets the alias.
            def = operatorsByName.get(opName);
        } else {
            opName = def.getName(); // we normalize to name for subsequent lookups
        }
        if (def == null) {
            // fallback with a default GenericFunction
            OperatorDefinitionImpl defaultDef = (OperatorDefinitionImpl) operatorsByName.get(OperatorDefinition.FALLBACK_OPERATOR);
            if (defaultDef != null) {
                // Cloning keeps the setName below from renaming the shared registered fallback
                // definition.
                defaultDef = (OperatorDefinitionImpl) defaultDef.clone();
            } else {
                // With no fallback configured, an unknown name such as "foo" gets a fresh
                // definition named "foo" with GenericFunction as its class.
                defaultDef = new OperatorDefinitionImpl();
                defaultDef.setOperatorClass(GenericFunction.class.getName());
            }
            defaultDef.setName(opName); // to have this name on the created op
            def = defaultDef;
        }
        Operator op = def.createOperator(opName);
        // A null varargs array is skipped and null entries are dropped, so getOperator("x", a,
        // null, b) adds only a and b.
        if (operands != null) {
            for (Expression operand : operands) {
                if (operand != null)
                    op.addOperand(operand);
            }
        }
        return op;
    }

    /**
     * Populates the function map and the operator definition maps from the configured lists.
     * @throws Exception
     */
    public void afterPropertiesSet() throws Exception {

        // processing functions from functionList
        if (functionList != null) {
            // Each function needs a name and a key not yet in functionMap; the check covers
            // injected entries and earlier list entries, so a duplicate within functionList also
            // throws.
            for(Operator f : functionList) {
                if (f.getName() == null)
                    throw new RuntimeException("function bean in functionList has to have a name");
                if (functionMap.get(f.getName()) != null)
                    throw new RuntimeException("function bean in functionList overrides key '" + f.getName() + "' in functionMap; you should delete the entry in functionMap if you don't need it anymore");
                functionMap.put(f.getName(), f);
            }
        }

        // iterating op defs to populate local structures that help process literals
        if (operatorDefinitionList != null) {
            // Symbols must be unique among definitions; names and aliases share operatorsByName,
            // so a name may not repeat an earlier name or alias and an alias may not repeat any
            // earlier key.
            for (OperatorDefinition opDef : operatorDefinitionList) {

                // build the by-symbol and by-name operator maps from symbol, name and alias definitions

                // processing symbols and names
                if (opDef.getSymbol() != null) {
                    if (operatorsBySymbol.containsKey(opDef.getSymbol()))
                        throw new RuntimeException("operator definition '" + opDef.getName() + "' has symbol '" + opDef.getSymbol() + "' that was already defined");
                    operatorsBySymbol.put(opDef.getSymbol(), opDef);
                }
                if (opDef.getName() != null) {
                    if (operatorsByName.containsKey(opDef.getName()))
                        throw new RuntimeException("operator definition '" + opDef.getName() + "' was already defined");
                    operatorsByName.put(opDef.getName(), opDef);
                }

                // if operator def has aliases, we should add a link from alias to this def into operatorsByName
                for (String alias : opDef.getAliases()) {
                    if (operatorsByName.containsKey(alias))
                        throw new RuntimeException("alias '" + alias + "' overwrites an existing operator");
                    operatorsByName.put(alias, opDef);
                }

                // Validation runs after the definition is registered, so when it throws the maps
                // already hold this definition. The maps are not cleared anywhere, so a second
                // call with any named definition fails on its first repeated symbol, name or
                // alias.
                opDef.validateConfig();
            }
        }
    }

    /**
     * Both lists are read only in afterPropertiesSet, so setting them after it runs does not
     * change the lookup maps or functionMap.
     */
    public void setFunctionList(List<Operator> functionList) {
        this.functionList = functionList;
    }

    public List<Operator> getFunctionList() {
        return functionList;
    }

    public void setOperatorDefinitionList(List<OperatorDefinition> operatorDefinitionList) {
        this.operatorDefinitionList = operatorDefinitionList;
    }

    public List<OperatorDefinition> getOperatorDefinitionList() {
        return operatorDefinitionList;
    }
}
