package com.brirenex.commons.semantic.rule;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers over lists of rules.
 */
public class RuleHelper {

	/**
	 * The rules on the given field, in list order.
	 */
	public static List<PresentationRule> getRulesByFieldId(String fieldId, List<PresentationRule> rules) {
		List<PresentationRule> result = new ArrayList<PresentationRule>();
		for (PresentationRule rule : rules) {
			if (fieldId.equals(rule.getFieldId())) {
				result.add(rule);
			}
		}
		return result;
	}
}
