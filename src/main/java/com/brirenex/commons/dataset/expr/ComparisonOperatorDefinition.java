package com.brirenex.commons.dataset.expr;

import java.util.List;

public class ComparisonOperatorDefinition extends OperatorDefinitionImpl {
	
	/**
	 * The override for a comparition operator has to handel the "in" operator slightly differently.  "in" takes a rhs 
	 * of a list of something.  the rhs of "in" is unconstrained so the constraint has to be made looking at the lhs.
	 */
	@Override
	public void validate(ExpressionEvaluator eval, Operator op) throws FieldException {
		List<Expression> ops = op.getOperands();
		// Both checks below read operands 0 and 1, so any other count is rejected before types are
		// looked at.
		if (ops.size() != 2) {
	            throw new FieldException(
			    FieldException.Type.INCORRECT_ARG_COUNT,
				op.getName(), 2);
		}
		try {
			String lhsType = ops.get(0).getJavaType();
			String rhsType = ops.get(1).getJavaType();
			if (op instanceof In) {
				Expression rhsOperand = ops.get(1);
				Expression rhsValue;
				if(rhsOperand instanceof ExpressionList){
					rhsValue=rhsOperand;
				}
				else if((rhsOperand instanceof ParameterVariable)&&((rhsOperand.getValue()) instanceof Expression)){
					rhsValue=(Expression)rhsOperand.getValue();
				}
					
				else {
					rhsValue=rhsOperand;
				}
				rhsType=rhsValue.getJavaType();
			}
			// The returned type is discarded; only the IllegalArgumentException for incompatible
			// types matters here.
			TypeUtil.getCompatibleType(lhsType, rhsType);
		} catch (IllegalArgumentException ex) {
			throw new FieldException(
				FieldException.Type.INCOMPATIBLE_ARG_TYPES, 
					op.getName(), 1, 2);
		}
	}

}
