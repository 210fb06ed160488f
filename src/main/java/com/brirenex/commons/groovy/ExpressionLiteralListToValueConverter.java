/*
 * Turns the right side of an In expression, a list of literals, into a set of Java values typed by
 * the Java type name of its left side. Each literal goes through LiteralTypes, which loads that
 * class and picks the constant whose class set contains it, falling back to DEFAULT, which keeps
 * the raw value. Dates and times come out as Joda types rather than JDK ones. Because the result
 * is a HashSet, equal values collapse into one entry.
 */
package com.brirenex.commons.groovy;

import com.brirenex.commons.dataset.expr.DateLiteral;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.In;
import com.brirenex.commons.dataset.expr.Literal;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class ExpressionLiteralListToValueConverter {
    Object convert(In expression) {
        // The right side must be an ExpressionList; any other kind fails this cast.
        ExpressionList expressionList = (ExpressionList) expression.getRHS();
        String javaType = expression.getLHS().getJavaType();
        Set<Object> members = new HashSet<>();

        for (Expression literal : expressionList.getMembers()) {
            // A single member that is not a Literal rejects the whole list with
            // IllegalArgumentException.
            if (literal instanceof Literal) {
                // Example: with left type java.lang.Integer and literals 1, 2 and 1, the result
                // holds 1 and 2.
                members.add(convert((Literal) literal, javaType));
            } else {
                throw new IllegalArgumentException("Expression of type: "
                        + literal.getExpressionType() + " cannot be casted to Literal.");
            }
        }

        return members;
    }

    private Object convert(Literal literal, String javaType) {
        // A literal without a value adds null to the set, whatever the type.
        if (literal.getValue() == null) {
            return null;
        }

        try {
            // The class is loaded by name for every literal; a name that cannot be loaded becomes
            // IllegalArgumentException.
            return LiteralTypes.apply(literal, Class.forName(javaType));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Literal type: " + javaType + " does not exist.");
        }
    }

    private enum LiteralTypes {
        BOOLEAN(Boolean.class) {
            @Override
            Boolean apply(Literal literal) {
                return Boolean.valueOf(literal.getValue().toString());
            }
        },
        DATE(Date.class, java.sql.Date.class) {
            @Override
            DateTime apply(Literal literal) {
                // The literal's formatted text is parsed as a local date and placed at the start
                // of that day in the JVM default time zone.
                return new LocalDate(((DateLiteral) literal).format())
                        .toDateTimeAtStartOfDay(DateTimeZone.forTimeZone(TimeZone.getDefault()));
            }
        },
        TIMESTAMP(Timestamp.class) {
            @Override
            DateTime apply(Literal literal) {
                // The literal's value must be a Timestamp; its millisecond instant becomes a
                // DateTime.
                return new DateTime(((Timestamp) literal.getValue()).getTime());
            }
        },
        TIME(Time.class) {
            @Override
            LocalTime apply(Literal literal) {
                // The millisecond value is read as a time of day in the JVM default zone.
                return new LocalTime(((Time) literal.getValue()).getTime());
            }
        },
        DOUBLE(Double.class) {
            @Override
            Double apply(Literal literal) {
                return Double.valueOf(literal.getValue().toString());
            }
        },
        FLOAT(Float.class) {
            @Override
            Float apply(Literal literal) {
                return Float.valueOf(literal.getValue().toString());
            }
        },
        BIG_DECIMAL(BigDecimal.class) {
            @Override
            BigDecimal apply(Literal literal) {
                BigDecimal value = new BigDecimal(literal.getValue().toString());
                // Trailing zeros are stripped so that 1.50 and 1.5 become one value; BigDecimal
                // equality counts scale, so without this both would stay in the set.
                return value.stripTrailingZeros();
            }
        },
        INTEGER(Integer.class) {
            @Override
            Integer apply(Literal literal) {
                return Integer.valueOf(literal.getValue().toString());
            }
        },
        LONG(Long.class) {
            @Override
            Long apply(Literal literal) {
                return Long.valueOf(literal.getValue().toString());
            }
        },
        DEFAULT(Class.class) {
            @Override
            Object apply(Literal literal) {
                return literal.getValue();
            }
        };

        private Set<Class> javaType;

        LiteralTypes(Class... javaType) {
            this.javaType = new HashSet<>(Arrays.asList(javaType));
        }

        private boolean containsType(Class javaType) {
            return this.javaType.contains(javaType);
        }

        abstract <T> T apply(Literal literal);

        static Object apply(Literal literal, Class javaType) {
            // Matching is by exact class in each set, so a Timestamp type picks TIMESTAMP rather
            // than DATE; no class is in two sets, so findAny has one possible answer, and a type
            // such as java.lang.String matches none and gets DEFAULT.
            LiteralTypes d = Stream.of(LiteralTypes.values())
                    .filter(type -> type.containsType(javaType))
                    .findAny()
                    .orElse(DEFAULT);
            return d.apply(literal);
        }
    }

}
