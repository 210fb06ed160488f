/*
 * Defines the typing rules of a conditional operator that takes a Boolean condition plus one or
 * two value operands. validate rejects the wrong number of operands, a non-Boolean first operand,
 * or branch types that TypeUtil cannot reconcile. getJavaReturnType reports the single branch
 * type, or the common type of both branches.
 */
package com.brirenex.commons.dataset.expr;

import java.util.List;

public class IfOperatorDefinition extends OperatorDefinitionImpl {
	
	@Override
	public String getJavaReturnType(List<Expression> args) {
		// Relies on validate having run first, so args holds exactly 2 or 3 operands.
		if (args.size() == 2) {
			return args.get(1).getJavaType();
		} else { //size == 3
			return TypeUtil.getCompatibleType(
					args.get(1).getJavaType(), args.get(2).getJavaType());
		}
	}

	@Override
	public void validate(ExpressionEvaluator eval, Operator op) throws FieldException {

		List<Expression> ops = op.getOperands();

		if (ops.size() < 2) {
			throw new FieldException(FieldException.Type.INCORRECT_ARG_COUNT, 
					op.getName(), 2);			
		} 
		
		if (ops.size() > 3) {
			throw new FieldException(FieldException.Type.INCORRECT_ARG_COUNT,
					op.getName(), 3);
		}

		// 1st arg must be Boolean
		//
		if (!ops.get(0).getJavaType().equals("java.lang.Boolean")) {
			throw new FieldException(FieldException.Type.INCORRECT_ARG_TYPE,
					op.getName(), ops.get(0).getJavaType(), 1, "java.lang.Boolean");
		}

		// 2nd and 3rd arg must have compatible types
		//			
		if (ops.size() == 3) {
			// The compatible type is computed only as a test and its result is discarded; an
			// IllegalArgumentException becomes an INCOMPATIBLE_ARG_TYPES error that names operands
			// 2 and 3.
			try {
				TypeUtil.getCompatibleType(
						ops.get(1).getJavaType(), ops.get(2).getJavaType());
			} catch (IllegalArgumentException ex) {
				throw new FieldException(FieldException.Type.INCOMPATIBLE_ARG_TYPES,
						op.getName(), 2, 3);
			}
		}								
	}	
}
