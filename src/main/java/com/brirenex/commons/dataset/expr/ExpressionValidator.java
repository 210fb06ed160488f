package com.brirenex.commons.dataset.expr;

/**
 * Checks every operator of a tree against its definition (argument count, types and values).
 */
public class ExpressionValidator {

	/**
	 * Walks the whole tree; the first operator whose arguments break its definition gives the
	 * FieldException.
	 */
	public void checkFunctionsAndArguments(final ExpressionEvaluator evaluator, Expression expr) throws FieldException {
		final FieldException[] error = new FieldException[1];
		new ExpressionWalker() {
			@Override
			protected void operator(Operator op) {
				if (error[0] != null) {
					return;
				}
				try {
					op.getDefinition().validate(evaluator, op);
				} catch (FieldException e) {
					error[0] = e;
					return;
				}
				super.operator(op);
			}
		}.walk(expr);
		if (error[0] != null) {
			throw error[0];
		}
	}
}
