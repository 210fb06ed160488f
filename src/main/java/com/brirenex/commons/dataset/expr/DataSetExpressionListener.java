package com.brirenex.commons.dataset.expr;

import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link DataSetExpressionParser}.
 */
public interface DataSetExpressionListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link DataSetExpressionParser#inRHS}.
	 * @param ctx the parse tree
	 */
	void enterInRHS(@NotNull DataSetExpressionParser.InRHSContext ctx);
	/**
	 * Exit a parse tree produced by {@link DataSetExpressionParser#inRHS}.
	 * @param ctx the parse tree
	 */
	void exitInRHS(@NotNull DataSetExpressionParser.InRHSContext ctx);
	/**
	 * Enter a parse tree produced by {@link DataSetExpressionParser#addSubExpr}.
	 * @param ctx the parse tree
	 */
	void enterAddSubExpr(@NotNull DataSetExpressionParser.AddSubExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link DataSetExpressionParser#addSubExpr}.
	 * @param ctx the parse tree
	 */
	void exitAddSubExpr(@NotNull DataSetExpressionParser.AddSubExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link DataSetExpressionParser#booleanExpr}.
	 * @param ctx the parse tree
	 */
	void enterBooleanExpr(@NotNull DataSetExpressionParser.BooleanExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link DataSetExpressionParser#booleanExpr}.
	 * @param ctx the parse tree
	 */
	void exitBooleanExpr(@NotNull DataSetExpressionParser.BooleanExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link DataSetExpressionParser#inLHS}.
	 * @param ctx the parse tree
	 */
	void enterInLHS(@NotNull DataSetExpressionParser.InLHSContext ctx);
	/**
	 * Exit a parse tree produced by {@link DataSetExpressionParser#inLHS}.
	 * @param ctx the parse tree
	 */
	void exitInLHS(@NotNull DataSetExpressionParser.InLHSContext ctx);
	/**
	 * Enter a parse tree produced by {@link DataSetExpressionParser#orExpr}.
	 * @param ctx the parse tree
	 */
	void enterOrExpr(@NotNull DataSetExpressionParser.OrExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link DataSetExpressionParser#orExpr}.
	 * @param ctx the parse tree
	 */
	void exitOrExpr(@NotNull DataSetExpressionParser.OrExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link DataSetExpressionParser#range}.
	 * @param ctx the parse tree
	 */
	void enterRange(@NotNull DataSetExpressionParser.RangeContext ctx);
	/**
	 * Exit a parse tree produced by {@link DataSetExpressionParser#range}.
	 * @param ctx the parse tree
	 */
	void exitRange(@NotNull DataSetExpressionParser.RangeContext ctx);
	/**
	 * Enter a parse tree produced by {@link DataSetExpressionParser#comparisonExpr}.
	 * @param ctx the parse tree
	 */
	void enterComparisonExpr(@NotNull DataSetExpressionParser.ComparisonExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link DataSetExpressionParser#comparisonExpr}.
	 * @param ctx the parse tree
	 */
	void exitComparisonExpr(@NotNull DataSetExpressionParser.ComparisonExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link DataSetExpressionParser#comparisonOp}.
	 * @param ctx the parse tree
	 */
	void enterComparisonOp(@NotNull DataSetExpressionParser.ComparisonOpContext ctx);
	/**
	 * Exit a parse tree produced by {@link DataSetExpressionParser#comparisonOp}.
	 * @param ctx the parse tree
	 */
	void exitComparisonOp(@NotNull DataSetExpressionParser.ComparisonOpContext ctx);
	/**
	 * Enter a parse tree produced by {@link DataSetExpressionParser#varRef}.
	 * @param ctx the parse tree
	 */
	void enterVarRef(@NotNull DataSetExpressionParser.VarRefContext ctx);
	/**
	 * Exit a parse tree produced by {@link DataSetExpressionParser#varRef}.
	 * @param ctx the parse tree
	 */
	void exitVarRef(@NotNull DataSetExpressionParser.VarRefContext ctx);
	/**
	 * Enter a parse tree produced by {@link DataSetExpressionParser#multDivOp}.
	 * @param ctx the parse tree
	 */
	void enterMultDivOp(@NotNull DataSetExpressionParser.MultDivOpContext ctx);
	/**
	 * Exit a parse tree produced by {@link DataSetExpressionParser#multDivOp}.
	 * @param ctx the parse tree
	 */
	void exitMultDivOp(@NotNull DataSetExpressionParser.MultDivOpContext ctx);
	/**
	 * Enter a parse tree produced by {@link DataSetExpressionParser#parenthesis}.
	 * @param ctx the parse tree
	 */
	void enterParenthesis(@NotNull DataSetExpressionParser.ParenthesisContext ctx);
	/**
	 * Exit a parse tree produced by {@link DataSetExpressionParser#parenthesis}.
	 * @param ctx the parse tree
	 */
	void exitParenthesis(@NotNull DataSetExpressionParser.ParenthesisContext ctx);
	/**
	 * Enter a parse tree produced by {@link DataSetExpressionParser#addSubOp}.
	 * @param ctx the parse tree
	 */
	void enterAddSubOp(@NotNull DataSetExpressionParser.AddSubOpContext ctx);
	/**
	 * Exit a parse tree produced by {@link DataSetExpressionParser#addSubOp}.
	 * @param ctx the parse tree
	 */
	void exitAddSubOp(@NotNull DataSetExpressionParser.AddSubOpContext ctx);
	/**
	 * Enter a parse tree produced by {@link DataSetExpressionParser#literal}.
	 * @param ctx the parse tree
	 */
	void enterLiteral(@NotNull DataSetExpressionParser.LiteralContext ctx);
	/**
	 * Exit a parse tree produced by {@link DataSetExpressionParser#literal}.
	 * @param ctx the parse tree
	 */
	void exitLiteral(@NotNull DataSetExpressionParser.LiteralContext ctx);
	/**
	 * Enter a parse tree produced by {@link DataSetExpressionParser#notExpr}.
	 * @param ctx the parse tree
	 */
	void enterNotExpr(@NotNull DataSetExpressionParser.NotExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link DataSetExpressionParser#notExpr}.
	 * @param ctx the parse tree
	 */
	void exitNotExpr(@NotNull DataSetExpressionParser.NotExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link DataSetExpressionParser#joinType}.
	 * @param ctx the parse tree
	 */
	void enterJoinType(@NotNull DataSetExpressionParser.JoinTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link DataSetExpressionParser#joinType}.
	 * @param ctx the parse tree
	 */
	void exitJoinType(@NotNull DataSetExpressionParser.JoinTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link DataSetExpressionParser#exprList}.
	 * @param ctx the parse tree
	 */
	void enterExprList(@NotNull DataSetExpressionParser.ExprListContext ctx);
	/**
	 * Exit a parse tree produced by {@link DataSetExpressionParser#exprList}.
	 * @param ctx the parse tree
	 */
	void exitExprList(@NotNull DataSetExpressionParser.ExprListContext ctx);
	/**
	 * Enter a parse tree produced by {@link DataSetExpressionParser#multDivExpr}.
	 * @param ctx the parse tree
	 */
	void enterMultDivExpr(@NotNull DataSetExpressionParser.MultDivExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link DataSetExpressionParser#multDivExpr}.
	 * @param ctx the parse tree
	 */
	void exitMultDivExpr(@NotNull DataSetExpressionParser.MultDivExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link DataSetExpressionParser#term}.
	 * @param ctx the parse tree
	 */
	void enterTerm(@NotNull DataSetExpressionParser.TermContext ctx);
	/**
	 * Exit a parse tree produced by {@link DataSetExpressionParser#term}.
	 * @param ctx the parse tree
	 */
	void exitTerm(@NotNull DataSetExpressionParser.TermContext ctx);
	/**
	 * Enter a parse tree produced by {@link DataSetExpressionParser#join}.
	 * @param ctx the parse tree
	 */
	void enterJoin(@NotNull DataSetExpressionParser.JoinContext ctx);
	/**
	 * Exit a parse tree produced by {@link DataSetExpressionParser#join}.
	 * @param ctx the parse tree
	 */
	void exitJoin(@NotNull DataSetExpressionParser.JoinContext ctx);
	/**
	 * Enter a parse tree produced by {@link DataSetExpressionParser#funcCall}.
	 * @param ctx the parse tree
	 */
	void enterFuncCall(@NotNull DataSetExpressionParser.FuncCallContext ctx);
	/**
	 * Exit a parse tree produced by {@link DataSetExpressionParser#funcCall}.
	 * @param ctx the parse tree
	 */
	void exitFuncCall(@NotNull DataSetExpressionParser.FuncCallContext ctx);
	/**
	 * Enter a parse tree produced by {@link DataSetExpressionParser#rangeSeparator}.
	 * @param ctx the parse tree
	 */
	void enterRangeSeparator(@NotNull DataSetExpressionParser.RangeSeparatorContext ctx);
	/**
	 * Exit a parse tree produced by {@link DataSetExpressionParser#rangeSeparator}.
	 * @param ctx the parse tree
	 */
	void exitRangeSeparator(@NotNull DataSetExpressionParser.RangeSeparatorContext ctx);
	/**
	 * Enter a parse tree produced by {@link DataSetExpressionParser#andExpr}.
	 * @param ctx the parse tree
	 */
	void enterAndExpr(@NotNull DataSetExpressionParser.AndExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link DataSetExpressionParser#andExpr}.
	 * @param ctx the parse tree
	 */
	void exitAndExpr(@NotNull DataSetExpressionParser.AndExprContext ctx);
}
