/*
 * DomEL: the data set expression language. The syntax is what the expression classes print
 * (toString), so printed expressions parse back to the same tree. Precedence, lowest first:
 * or, and, not, comparison / in, + -, * / %, function call / term.
 * Nodes are built through the evaluator (literals, variables) and the factory (operators).
 */
grammar DataSetExpression;

@parser::header {
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
}

@lexer::header {
import org.antlr.v4.runtime.misc.Interval;
}

@parser::members {
    private ExpressionEvaluator evaluator;
    private ExpressionFactory factory;
    private Set<String> undefinedVariables = new LinkedHashSet<String>();

    public void setEvaluator(ExpressionEvaluator evaluator) {
        this.evaluator = evaluator;
    }

    public void setFactory(ExpressionFactory factory) {
        this.factory = factory;
    }

    /**
     * Full names (unquoted, dotted) of the variables the evaluator could not resolve.
     */
    public Set<String> getUndefinedVariables() {
        return undefinedVariables;
    }

    private ExpressionEvaluator.LazyBuilder builder() {
        return evaluator.getLazyBuilder(name -> factory.getOperator(name));
    }

    /**
     * Resolves the first part through the evaluator and each later part as a property of the one
     * before. An unresolved name is recorded and still gives a Variable.
     */
    private Variable variable(List<Token> parts) {
        Variable var = null;
        boolean defined = true;
        for (Token part : parts) {
            String raw = part.getText();
            Expression found = null;
            if (defined) {
                try {
                    found = var == null ? evaluator.getQuotedVariable(raw) : var.getProperty(Variable.dequote(raw));
                } catch (IllegalArgumentException e) {
                    // a substitution variable without this property
                }
            }
            Variable next;
            if (found instanceof Variable) {
                next = var == null ? (Variable) found : (Variable) ((Variable) found).clone();
            } else {
                defined = false;
                next = new Variable(Variable.dequote(raw), (Expression) null);
                next.setDefined(false);
                next.setParent(var);
            }
            next.setQuoteType(Variable.quoteType(raw));
            var = next;
        }
        if (!defined) {
            undefinedVariables.add(var.getFullName(Variable.QuoteType.NONE));
        }
        return var;
    }

    private Expression not(Expression expr) {
        if (expr instanceof Operator) {
            return ((Operator) expr).not(true);
        }
        if (expr instanceof Variable) {
            return ((Variable) expr).not(true);
        }
        throw new DomELParsingException(DomELParsingException.Type.INVALID_NOT_EXPRESSION, expr.toString());
    }

    private Expression function(String name, List<Expression> args) {
        FunctionFilter filter = evaluator.getFunctionFilter();
        if (filter != null && !filter.accept(name)) {
            throw new DomELParsingException(DomELParsingException.Type.UNDEFINED_FUNCTIONS, name);
        }
        return factory.getOperator(name, args.toArray(new Expression[0]));
    }

    /** Strips the prefix and the single quotes of a quoted literal and undoubles inner quotes. */
    private static String unquote(String text) {
        String body = text.substring(text.indexOf('\'') + 1, text.length() - 1);
        return body.replace("''", "'");
    }

    private Expression date(String text) {
        try {
            return evaluator.getDate(text);
        } catch (ParseException | IllegalArgumentException e) {
            throw new DomELParsingException(DomELParsingException.Type.INVALID_DATE, text);
        }
    }

    private Expression temporal(String text, String pattern, ObjectType type) {
        try {
            return evaluator.getTemporal(text, pattern, type);
        } catch (ParseException | IllegalArgumentException e) {
            throw new DomELParsingException(ObjectType.TIME.equals(type) ? DomELParsingException.Type.INVALID_TIME
                    : DomELParsingException.Type.INVALID_TIMESTAMP, text);
        }
    }

    private static String joinType(Token kind, Token outer, Token join) {
        String type = JoinInfo.INNER;
        if (kind != null) {
            String k = kind.getText().toLowerCase();
            type = k.equals("left") ? JoinInfo.LEFT_OUTER : k.equals("right") ? JoinInfo.RIGHT_OUTER
                    : k.equals("full") ? JoinInfo.FULL_OUTER : null;
            if (type == null || !outer.getText().equalsIgnoreCase("outer")) {
                throw new DomELParsingException(DomELParsingException.Type.MISMATCH, kind.getText() + " " + outer.getText());
            }
        }
        if (!join.getText().equalsIgnoreCase("join")) {
            throw new DomELParsingException(DomELParsingException.Type.MISMATCH, join.getText());
        }
        return type;
    }
}

@lexer::members {
    /** An unknown character stops the parse instead of being skipped. */
    @Override
    public void notifyListeners(LexerNoViableAltException e) {
        String text = _input.getText(Interval.of(_tokenStartCharIndex, _input.index()));
        DomELParsingException ex = new DomELParsingException(DomELParsingException.Type.INVALID_CHARACTER, text);
        ex.setCharIndex(_tokenStartCharPositionInLine);
        ex.setLineIndex(_tokenStartLine);
        throw ex;
    }
}

booleanExpr returns [Expression expr]
    : e=orExpr EOF { $expr = $e.expr; }
    ;

// join <toDataSetId> <alias> on (<expression>), or left|right|full outer join ...
join returns [JoinInfo ji]
    : t=joinType ds=(ID | QUOTED_ID | BRACKET_ID) al=(ID | QUOTED_ID | BRACKET_ID) on=ID '(' e=orExpr ')' EOF
      {
        if (!$on.text.equalsIgnoreCase("on")) {
            throw new DomELParsingException(DomELParsingException.Type.MISMATCH, $on.text);
        }
        $ji = new JoinInfo();
        $ji.setJoinType($t.type);
        $ji.setToDataSetId(Variable.dequote($ds.text));
        $ji.setAlias(Variable.dequote($al.text));
        $ji.setJoinExpression($e.expr);
      }
    ;

joinType returns [String type]
    : (k=ID o=ID)? j=ID { $type = joinType($k, $o, $j); }
    ;

orExpr returns [Expression expr]
@init { ExpressionEvaluator.LazyBuilder b = builder(); }
    : e=andExpr { b.add($e.expr); } (OR e=andExpr { b.add($e.expr, LogicalOperator.OR); })*
      { $expr = b.result(); }
    ;

andExpr returns [Expression expr]
@init { ExpressionEvaluator.LazyBuilder b = builder(); }
    : e=notExpr { b.add($e.expr); } (AND e=notExpr { b.add($e.expr, LogicalOperator.AND); })*
      { $expr = b.result(); }
    ;

notExpr returns [Expression expr]
    : NOT e=notExpr { $expr = not($e.expr); }
    | c=comparisonExpr { $expr = $c.expr; }
    ;

comparisonExpr returns [Expression expr]
@init { ExpressionEvaluator.LazyBuilder b = builder(); }
    : l=inLHS { b.add($l.expr); }
      ( IN r=inRHS { b.add($r.expr, In.IN); }
      | (op=comparisonOp e=addSubExpr { b.add($e.expr, $op.name); })+
      )?
      { $expr = b.result(); }
    ;

comparisonOp returns [String name]
    : t=('==' | '!=' | '<' | '<=' | '>' | '>=') { $name = $t.text; }
    ;

inLHS returns [Expression expr]
    : e=addSubExpr { $expr = $e.expr; }
    ;

inRHS returns [Expression expr]
@init { List<Expression> members = new ArrayList<Expression>(); }
    : r=range { $expr = $r.expr; }
    | '(' (l=exprList { members = $l.list; })? ')' { $expr = evaluator.getExpressionList(members); }
    | v=varRef { $expr = $v.expr; }
    ;

range returns [Range expr]
    : '(' s=orExpr rangeSeparator e=orExpr ')' { $expr = factory.getRange($s.expr, $e.expr); }
    ;

rangeSeparator
    : ':'
    ;

addSubExpr returns [Expression expr]
@init { ExpressionEvaluator.LazyBuilder b = builder(); }
    : e=multDivExpr { b.add($e.expr); } (op=addSubOp e=multDivExpr { b.add($e.expr, $op.name); })*
      { $expr = b.result(); }
    ;

addSubOp returns [String name]
    : t=('+' | '-') { $name = $t.text; }
    ;

multDivExpr returns [Expression expr]
@init { ExpressionEvaluator.LazyBuilder b = builder(); }
    : e=term { b.add($e.expr); } (op=multDivOp e=term { b.add($e.expr, $op.name); })*
      { $expr = b.result(); }
    ;

multDivOp returns [String name]
    : t=('*' | '/' | '%') { $name = $t.text; }
    ;

term returns [Expression expr]
    : l=literal { $expr = $l.expr; }
    | f=funcCall { $expr = $f.expr; }
    | v=varRef { $expr = $v.expr; }
    | p=parenthesis { $expr = $p.expr; }
    ;

parenthesis returns [Expression expr]
    : '(' e=orExpr ')'
      {
        $expr = $e.expr;
        if ($expr instanceof Operator) {
            ((Operator) $expr).setParen(true);
        }
      }
    ;

funcCall returns [Expression expr]
@init { List<Expression> args = new ArrayList<Expression>(); }
    : n=ID '(' (l=exprList { args = $l.list; })? ')' { $expr = function($n.text, args); }
    ;

exprList returns [List<Expression> list]
@init { $list = new ArrayList<Expression>(); }
    : e=orExpr { $list.add($e.expr); } (',' e=orExpr { $list.add($e.expr); })*
    ;

varRef returns [Variable expr]
    : p+=(ID | QUOTED_ID | BRACKET_ID) ('.' p+=(ID | QUOTED_ID | BRACKET_ID))* { $expr = variable($p); }
    ;

literal returns [Expression expr]
    : m='-'? i=INTEGER { $expr = evaluator.getInteger(($m != null ? "-" : "") + $i.text); }
    | m='-'? d=DECIMAL { $expr = evaluator.getDecimal(($m != null ? "-" : "") + $d.text); }
    | s=STRING { $expr = evaluator.getString(unquote($s.text)); }
    | dt=DATE { $expr = date(unquote($dt.text)); }
    | tm=TIME { $expr = temporal(unquote($tm.text), GenericExpressionFactory.STANDARD_TIME_FORMAT, ObjectType.TIME); }
    | ts=TIMESTAMP
      {
        String value = unquote($ts.text);
        $expr = temporal(value, value.contains("T") ? GenericExpressionFactory.ISO_DATETIME_FORMAT
                : GenericExpressionFactory.STANDARD_DATETIME_FORMAT, ObjectType.TIMESTAMP);
      }
    | b=(TRUE | FALSE) { $expr = evaluator.getBoolean($b.text.toLowerCase()); }
    | NULL { $expr = evaluator.getNull(); }
    ;

AND : [aA][nN][dD] ;
OR : [oO][rR] ;
NOT : [nN][oO][tT] ;
IN : [iI][nN] ;
TRUE : [tT][rR][uU][eE] ;
FALSE : [fF][aA][lL][sS][eE] ;
NULL : [nN][uU][lL][lL] ;

DATE : [dD] QUOTED ;
TIME : [tT] QUOTED ;
TIMESTAMP : [tT][sS] QUOTED ;
STRING : QUOTED ;

INTEGER : DIGIT+ ;
DECIMAL : DIGIT+ '.' DIGIT* | '.' DIGIT+ ;

ID : LETTER (LETTER | DIGIT | '\'\'')* ;
QUOTED_ID : '"' (~'"' | '""')* '"' ;
BRACKET_ID : '[' ~']'* ']' ;

WS : [ \t\r\n]+ -> skip ;

fragment QUOTED : '\'' (~'\'' | '\'\'')* '\'' ;
fragment DIGIT : [0-9] ;
fragment LETTER : [a-zA-Z_$\u00C0-\uFFFE] ;
