package com.brirenex.commons.semantic.expr;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.ExpressionTransformerImpl;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Flattens nested expression lists: the outermost list is returned as a copy whose members
 * are all non-list members found in it and in its nested non-empty lists, in order.
 * Nested lists themselves return null while they are being collected.
 *
 * For example:
 *
 *              @LIST
 *         @LIST      ['a']
 *       ['e','f']
 *
 * becomes:
 *
 *              @LIST
 *          ['e','f','a']
 */

public class ExpressionListExtractor extends ExpressionTransformerImpl {
    private static final Logger log = Logger.getLogger(ExpressionListExtractor.class);

    /**
     * Nesting depth of the lists being walked, where 0 means no list is in progress.
     */
    private int level = 0;
    /**
     * Collects flattened members across the nested calls. It is cleared only when the outermost
     * list finishes, so one instance handles one walk at a time.
     */
    private List<Expression> newMembers = new ArrayList<>();

    public ExpressionListExtractor(ExpressionEvaluator expressionEvaluator) {
        super(expressionEvaluator);
    }

    @Override
    public Expression get(Expression expr) {
        log.debug("Original expression: " + expr);

        Expression result = super.get(expr);

        log.debug("Result expression: " + result);
        return result;
    }

    @Override
    protected ExpressionList get(ExpressionList expr) {
        level++;
        expr.getMembers().forEach(member -> {
            // Nested lists are walked for their members, and their own null result is
            // discarded.
            if (member.getExpressionType() == Expression.ExpressionType.LIST) {
                get(member);
            } else {
                newMembers.add(get(member));
            }
        });
        level--;
        if (level == 0) {
            // Only the outermost list builds the result, as a clone of itself holding a copy of
            // the collected members taken before the buffer is cleared.
            ExpressionList result = expr.clone();
            result.setMembers(new ArrayList<>(newMembers));
            newMembers.clear();
            return result;
        } else {
            return null;
        }
    }
}
