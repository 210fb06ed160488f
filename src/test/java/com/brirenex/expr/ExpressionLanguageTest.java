/*
 * Exercises the DomEL expression evaluator from the root Spring context. The tests cover parsing
 * into operator trees, parse errors by type, print-and-reparse round trips, joins, building and
 * rewriting trees, Java and object types, argument validation, in-list splitting, JSON conversion
 * and static tree analysis. One context serves the whole class: start opens it and stop closes it.
 * Before each test, evaluator fetches the evaluator bean and sets four typed variables. Most
 * checks compare printed text, so the spacing and parentheses produced by toString are part of
 * what is tested.
 */
package com.brirenex.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.brirenex.commons.dataset.expr.AggregateExpressionTransformer;
import com.brirenex.commons.dataset.expr.CalculatedFieldTransformer;
import com.brirenex.commons.dataset.expr.ComparisonOperator;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.EMEAExpressionTransformer;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionJSONConverter;
import com.brirenex.commons.dataset.expr.ExpressionValidator;
import com.brirenex.commons.dataset.expr.FieldException;
import com.brirenex.commons.dataset.expr.In;
import com.brirenex.commons.dataset.expr.InListHandler;
import com.brirenex.commons.dataset.expr.JoinInfo;
import com.brirenex.commons.dataset.expr.LogicalOperator;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.BaseField;
import com.brirenex.commons.formula.FieldResolvingExpressionEvaluator;

/** The expression language DomEL, through the root context as the host loads it. */
class ExpressionLanguageTest {

    private static ClassPathXmlApplicationContext ctx;
    /**
     * Reassigned before each test, and any variables or parameters a test sets are added on top of
     * the four from setup.
     */
    private ExpressionEvaluator eval;

    @BeforeAll
    static void start() {
        ctx = new ClassPathXmlApplicationContext("brirenex-context.xml");
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    /** A fresh evaluator with typed columns: i integer, d decimal, s string, day date. */
    @BeforeEach
    void evaluator() throws Exception {
        eval = ctx.getBean("expressionEvaluator", ExpressionEvaluator.class);
        // Each variable takes the type of its literal, so i parses as INTEGER, as the clone check
        // below relies on.
        eval.setVariable("i", eval.getInteger(1));
        eval.setVariable("d", eval.getDecimal("1.5"));
        eval.setVariable("s", eval.getString("x"));
        eval.setVariable("day", eval.getDate("2024-01-01"));
    }

    /**
     * This one-argument form accepts names that have no variable set, such as flag and a, b, c
     * below, while parseExpression with true rejects them with UNDEFINED_VARS.
     */
    private Expression parse(String text) throws Exception {
        return eval.parseExpression(text);
    }

    @Test
    void parsesTextIntoATree() throws Exception {
        // The root is the and: operand 0 is the equality, and operand 1 is the parenthesised or.
        Expression e = eval.parseExpression("s == 'Paris' and (i > 10 or d <= 2.5)", true);
        LogicalOperator and = assertInstanceOf(LogicalOperator.class, e);
        assertEquals("and", and.getName());
        ComparisonOperator eq = assertInstanceOf(ComparisonOperator.class, and.getOperand(0));
        assertEquals("equals", eq.getName());
        assertEquals("s", ((Variable) eq.getLHS()).getName());
        // The right side of the equality is a literal whose value is the unquoted text Paris.
        assertEquals("Paris", eq.getRHS().getValue());
        assertEquals("or", ((Operator) and.getOperand(1)).getName());

        // The result holds only the names with no variable set, city and the dotted o.total, and
        // leaves out the defined i.
        assertEquals(new LinkedHashSet<>(Arrays.asList("city", "o.total")), eval.getUndefinedReferences("city == 'x' and o.total > i"));
        // After this call those names are known, so the strict parse that follows succeeds and
        // prints unchanged.
        eval.fixUndefinedReferences("city == 'x' and o.total > i");
        assertEquals("city == 'x' and o.total > i", eval.parseExpression("city == 'x' and o.total > i", true).toString());
    }

    @Test
    void badInputsGiveTheirParsingError() {
        // Each bad input maps to its own type: a dangling operator gives GENERIC, a second operand
        // with no operator gives EXTRA_CHARS, an unknown symbol gives INVALID_CHARACTER, and month
        // 13 in a date literal gives INVALID_DATE.
        assertEquals(DomELParsingException.Type.GENERIC,
                assertThrows(DomELParsingException.class, () -> parse("i == ")).getType());
        assertEquals(DomELParsingException.Type.EXTRA_CHARS,
                assertThrows(DomELParsingException.class, () -> parse("i s")).getType());
        assertEquals(DomELParsingException.Type.INVALID_CHARACTER,
                assertThrows(DomELParsingException.class, () -> parse("i # 2")).getType());
        assertEquals(DomELParsingException.Type.INVALID_DATE,
                assertThrows(DomELParsingException.class, () -> parse("day == d'2024-13-45'")).getType());
        DomELParsingException undefined = assertThrows(DomELParsingException.class,
                () -> eval.parseExpression("price > i", true));
        assertEquals(DomELParsingException.Type.UNDEFINED_VARS, undefined.getType());
        // The exception's args carry the offending name, which is price here.
        assertEquals("price", undefined.getArgs()[0]);
    }

    /** What the tree prints parses back to the same tree. */
    @Test
    void printedTreesParseBack() throws Exception {
        // Each text is already in printed form, so it is its own expected output. Together they
        // cover precedence, doubled quotes, date and time literals, quoted and bracketed names,
        // in-lists and ranges, functions, aggregates and right-nested subtraction.
        List<String> texts = Arrays.asList(
                "i + 2 * (d - 1) / 4 % 3 >= -7",
                "s == 'it''s' or not (s != 'a' and i < 3)",
                "day == d'2024-02-29' or ts'2024-02-29 10:11:12' > ts'2024-02-28' or t'13:05:00.250' != t'13:05:00'",
                "\"unit price\" * 2 > [order].[ship date] and \"it''s\" != it''s",
                "i in (1, 2, 3) and d in (1.5:2.75) and s in ('a')",
                "startsWith(s, 'P') and (not flag) and Sum(i) / Count(s) == null",
                "a - (b - c) + (x + y) * z");
        for (String text : texts) {
            Expression tree = parse(text);
            assertEquals(text, tree.toString());
            // eval.equals compares trees, so a printed form that parsed back into a different
            // structure fails here even if the text matched.
            assertTrue(eval.equals(tree, parse(tree.toString())), text);
        }
        // The clone still knows i, typing it INTEGER in a strict parse.
        ExpressionEvaluator copy = (ExpressionEvaluator) eval.clone();
        assertEquals(ObjectType.INTEGER, copy.parseExpression("i", true).getObjectType());
        eval.setVariable("total", parse("d * i"));
        // translate expands a variable bound to an expression, so total becomes d * i in the
        // translated string.
        assertEquals("d * i > 3", eval.translate(parse("total > 3")).toTranslatedString());
    }

    @Test
    void parsesAndPrintsJoins() throws Exception {
        // The alias and the join condition are split out, and the condition is kept without its
        // outer parentheses.
        JoinInfo ji = eval.parseJoinString("left outer join orders o on (o.id == c.order_id and o.total > 1)");
        assertEquals(JoinInfo.LEFT_OUTER, ji.getJoinType());
        assertEquals("orders", ji.getToDataSetId());
        assertEquals("o", ji.getAlias());
        assertEquals("o.id == c.order_id and o.total > 1", ji.getJoinExpressionString());
        assertEquals("left outer join orders o on (o.id == c.order_id and o.total > 1)", ji.toString());
        // A join with no type word parses as INNER and keeps that type through a
        // print-and-reparse.
        assertEquals(JoinInfo.INNER, eval.parseJoinString(eval.parseJoinString("join c x on (x.a == c.a)").toString()).getJoinType());
    }

    @Test
    void buildsAndRewritesExpressions() throws Exception {
        // and flattens nested ands: the result prints with no parentheses and splits into 3
        // conjuncts, while an or operand keeps its parentheses.
        Expression built = eval.and(eval.getOperator("equals", eval.getVariable("s"), eval.getLiteral("a")),
                parse("i > 1 and d < 2"));
        assertEquals("s == 'a' and i > 1 and d < 2", built.toString());
        assertEquals(3, eval.splitAnd(built).size());
        assertEquals("(i > 1 or i < 0) and s == 'a'", eval.and(parse("i > 1 or i < 0"), parse("s == 'a'")).toString());

        eval.setParameter("p", 5);
        // replaceParameters puts the bound value 5 in place of p, and replaceVariable swaps the
        // variable i for d.
        assertEquals("i == 5", eval.replaceParameters(parse("i == p")).toString());
        assertEquals("d + 1", eval.replaceVariable(parse("i + 1"), "i", eval.getVariable("d")).toString());

        // Both transformers wrap each variable of i / d in the named function and leave the
        // division as it was.
        assertEquals("Sum(i) / Sum(d)", new AggregateExpressionTransformer(eval, "Sum").get(parse("i / d")).toString());
        assertEquals("Count(i) / Count(d)", new EMEAExpressionTransformer(eval, "Count").get(parse("i / d")).toString());
        Expression profit = parse("revenue - cost");
        // The resolver returns the calculated expression for profit and null for any other name;
        // the inlined expression is parenthesised so the product keeps its meaning.
        CalculatedFieldTransformer calc = new CalculatedFieldTransformer(eval,
                v -> v.getName().equals("profit") ? profit : null);
        assertEquals("(revenue - cost) * 2", calc.get(parse("profit * 2")).toString());
    }

    @Test
    void typesAndValidatesArguments() throws Exception {
        // Result types follow the operation: Sum of an integer is Long, integer division is
        // Double, integer plus decimal is BigDecimal, and Count is Integer whatever it counts.
        assertEquals("java.lang.Long", parse("Sum(i)").getJavaType());
        assertEquals("java.lang.Double", parse("i / 2").getJavaType());
        assertEquals("java.math.BigDecimal", parse("i + d").getJavaType());
        assertEquals("java.lang.Integer", parse("Count(s)").getJavaType());
        assertEquals(ObjectType.BOOLEAN, parse("s == 'a'").getObjectType());

        ExpressionValidator validator = ctx.getBean("expressionValidator", ExpressionValidator.class);
        // This call passes: counts and types match, the cast target is accepted, and the in-list
        // mixes 1 with 2.5; each later call breaks one rule and is told apart by its
        // FieldException type.
        validator.checkFunctionsAndArguments(eval, parse("startsWith(s, 'a') and Sum(i) > cast(d, 'Integer') and i in (1, 2.5)"));
        assertEquals(FieldException.Type.INCORRECT_ARG_COUNT, assertThrows(FieldException.class,
                () -> validator.checkFunctionsAndArguments(eval, parse("i > 1 and startsWith(s)"))).getType());
        assertEquals(FieldException.Type.INCORRECT_ARG_TYPE, assertThrows(FieldException.class,
                () -> validator.checkFunctionsAndArguments(eval, parse("Sum(s)"))).getType());
        // The count and types are right here, but the cast target value 'Date' is rejected for a
        // decimal.
        assertEquals(FieldException.Type.INCORRECT_ARG_VALUE, assertThrows(FieldException.class,
                () -> validator.checkFunctionsAndArguments(eval, parse("cast(d, 'Date')"))).getType());
        assertEquals(FieldException.Type.INCOMPATIBLE_ARG_TYPES, assertThrows(FieldException.class,
                () -> validator.checkFunctionsAndArguments(eval, parse("s == day"))).getType());
    }

    /** Of two integer types the wider one is the compatible type, in the formulas' type table as in the wired one. */
    @Test
    void shortAndIntegerGiveInteger() {
        // Two TypeUtil classes from different packages are written fully qualified so both can be
        // called in one test, and both must give the same answer.
        assertEquals("java.lang.Integer", com.brirenex.commons.introspect.TypeUtil.getCompatibleType("java.lang.Short", "java.lang.Integer"));
        assertEquals("java.lang.Integer", com.brirenex.commons.dataset.expr.TypeUtil.getCompatibleType("java.lang.Short", "java.lang.Integer"));
    }

    @Test
    void splitsLongAndNullBearingInLists() throws Exception {
        // splitInList cuts the list into ors of in-lists holding at most n values each and moves a
        // null out into an == null test; a list that fits and has no null comes back as a plain
        // in.
        InListHandler handler = new InListHandler(eval);
        assertEquals("(i in (1, 2) or i in (3, 4) or i in (5))",
                handler.splitInList((In) parse("i in (1, 2, 3, 4, 5)"), 2).toString());
        assertEquals("(i in (1, 2) or i == null)", handler.splitInList((In) parse("i in (null, 1, 2)"), 10).toString());
        assertEquals("i in (1, 2)", handler.splitInList((In) parse("i in (1, 2)"), 10).toString());
    }

    @Test
    void convertsExpressionsToJsonAndBack() throws Exception {
        ExpressionJSONConverter converter = new ExpressionJSONConverter(eval);
        Expression e = parse("s == 'Paris' and i in (1:5) and not (d in (1.5, 2))");
        JSONObject json = converter.createJSONObject(e);
        assertEquals("operator", json.getString("type"));
        assertEquals("and", json.getString("name"));
        // The expression, including the range (1:5) and the negated in-list, must print the same
        // after a trip through JSON text.
        assertEquals(e.toString(), converter.createExpressionObject(new JSONObject(json.toString())).toString());
        // a date literal is written as its date text
        Expression date = parse("day == d'2024-02-29'");
        assertEquals(date.toString(), converter.createExpressionObject(converter.createJSONObject(date)).toString());
    }

    @Test
    void analysesTrees() throws Exception {
        Expression e = parse("Sum(i) > 1 and s == 'a' and i < 3");
        // getVariables gives i and then s, each once even though i appears twice, and
        // getReferences gives the same names as a set.
        assertEquals(Arrays.asList("i", "s"), ExpressionEvaluator.getVariables(e).stream().map(Variable::getName).toList());
        assertEquals(Set.of("i", "s"), ExpressionEvaluator.getReferences(e));
        // With QUOTES, bracketed and bare names both come back in double quotes.
        assertEquals(new LinkedHashSet<>(Arrays.asList("\"a b\"", "\"c\"")),
                ExpressionEvaluator.getVariableReferences("[a b] + c > 1", Variable.QuoteType.QUOTES));
        assertTrue(ExpressionEvaluator.isConstantExpression(parse("1 + 2 * 3")));
        assertFalse(ExpressionEvaluator.isConstantExpression(parse("i + 1")));
        // Any aggregate makes the tree aggregate, but e mixes Sum(i) with bare i and s, so it is
        // not a valid aggregate; aggregates combined with a constant are valid.
        assertTrue(ExpressionEvaluator.isAggregate(e));
        assertTrue(ExpressionEvaluator.isValidAggregate(parse("Sum(i) / Count(s) + 1")));
        assertFalse(ExpressionEvaluator.isValidAggregate(e));
        assertFalse(ExpressionEvaluator.isInMemory(e));
    }

    /** Quoted data-set and field names print in a form that parses back. */
    @Test
    void x2x3QuotedNamesPrintBack() throws Exception {
        // each part of a dotted name keeps its own quoting
        assertEquals("[order lines].qty > 1 and \"order lines\".qty * 2 < 5",
                parse("[order lines].qty > 1 and \"order lines\".qty * 2 < 5").toString());
        // a join string quotes a data-set id that is no plain name
        String join = "right outer join \"order lines\" ol on (ol.id == c.id)";
        // The space in the data-set id makes the printed join quote it in double quotes, which
        // parse back to the same id.
        assertEquals(join, eval.parseJoinString(join).toString());
    }

    /** Long values take part in arithmetic like integers. */
    @Test
    void x4x5LongValuesInArithmetic() throws Exception {
        eval.setParameter("extraUnits", 5L);
        // A Long parameter prints like an integer, and adding a long literal to i keeps the
        // INTEGER type.
        assertEquals("i + 5 > 3", eval.replaceParameters(parse("i + extraUnits > 3")).toString());
        assertEquals(ObjectType.INTEGER, eval.getOperator("add", eval.getVariable("i"), eval.getLong(7L)).getObjectType());
    }

    @Test
    void arithmeticAndStringValuesInJson() throws Exception {
        ExpressionJSONConverter converter = new ExpressionJSONConverter(eval);
        // Names containing + and % are bracketed in text, and the JSON round trip must keep them
        // apart from the same characters inside string literals and from real operators.
        eval.setVariable("a+b", eval.getInteger(1));
        eval.setVariable("c%", eval.getInteger(1));
        for (String text : Arrays.asList("i + 1 > 5 and d * 2 < 3.5", "s != 'a+b' and s != '100%'", "[a+b] > 1 and [c%] < 2")) {
            assertEquals(text, converter.createExpressionObject(new JSONObject(converter.createJSONObject(parse(text)).toString())).toString());
        }
    }

    /** A Long bound given as Infinity in JSON lies above every long value. */
    @Test
    void longInfinityInJson() throws Exception {
        ExpressionJSONConverter converter = new ExpressionJSONConverter(eval);
        // The string Infinity with dataType Long becomes Long.MAX_VALUE.
        Expression bound = converter.createExpressionObject(new JSONObject("{\"type\":\"literal\",\"value\":\"Infinity\",\"dataType\":\"Long\"}"));
        assertEquals(Long.MAX_VALUE, bound.getValue());
    }

    /** An evaluator derived from the wired one checks argument types with its base's type mapper. */
    @Test
    void derivedEvaluatorChecksArgumentTypes() throws Exception {
        // The wrapping evaluator resolves only label, as a String field, so Sum over it fails the
        // same way Sum(s) does on the base evaluator.
        FieldResolvingExpressionEvaluator fields = new FieldResolvingExpressionEvaluator(eval);
        fields.setFieldResolver(name -> name.equals("label") ? new BaseField("label", "java.lang.String") : null);
        ExpressionValidator validator = ctx.getBean("expressionValidator", ExpressionValidator.class);
        assertEquals(FieldException.Type.INCORRECT_ARG_TYPE, assertThrows(FieldException.class,
                () -> validator.checkFunctionsAndArguments(fields, fields.parseExpression("Sum(label)"))).getType());
    }

    /** A variable set on a derived evaluator shadows its base's and leaves the base's as it was. */
    @Test
    void derivedEvaluatorShadowsBaseVariable() throws Exception {
        ExpressionEvaluator derived = eval.getDerivedEvaluator();
        // Retyping i as a string on the derived evaluator changes only that evaluator's view of i.
        derived.setVariable("i", eval.getString("x"));
        assertEquals(ObjectType.STRING, derived.getVariable("i").getObjectType());
        assertEquals(ObjectType.INTEGER, eval.getVariable("i").getObjectType());
    }

    /** Dotted names, small decimals, nested subtractions and negated and/or. */
    @Test
    void dottedNamesDecimalsAndNestedOperators() throws Exception {
        // a dotted name set on an existing variable keeps its property
        eval.setVariable("o", null);
        // Setting o to null first means the dotted name is attached to an existing variable.
        eval.setVariable("o.total", eval.getInteger(3));
        assertEquals(ObjectType.INTEGER, eval.parseExpression("o.total", true).getObjectType());
        // small decimals print in full
        assertEquals("0.0000001", eval.getDecimal("0.0000001").toString());
        // a subtraction nested on the right keeps its parentheses
        Operator nested = eval.getOperator("subtract", eval.getVariable("i"),
                eval.getOperator("subtract", eval.getVariable("d"), eval.getInteger(1)));
        assertEquals("i - (d - 1)", nested.toString());
        // a negated and/or translates with one not
        assertEquals("not (i == 1 or d == 2)", parse("not (i == 1 or d == 2)").toTranslatedString());
    }
}
