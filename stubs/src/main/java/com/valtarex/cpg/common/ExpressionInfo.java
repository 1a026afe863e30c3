// Stand-in for the mapping library's description of a parsed expression: operands, constants, kind.
package com.valtarex.cpg.common;

import java.util.List;

public class ExpressionInfo {

    private final String expression;
    private final List<Operand> operandsList;
    private final List<Constant> constantsList;
    private final Constants.EXPRESSION_TYPE expressionType;

    public ExpressionInfo(String expression, List<Operand> operandsList, List<Constant> constantsList,
            Constants.EXPRESSION_TYPE expressionType) {
        this.expression = expression;
        this.operandsList = operandsList;
        this.constantsList = constantsList;
        this.expressionType = expressionType;
    }

    /**
     * The operands in order of appearance (a name used twice is listed twice).
     */
    public List<Operand> getOperandsList() {
        return operandsList;
    }

    /**
     * The constants in order of appearance.
     */
    public List<Constant> getConstantsList() {
        return constantsList;
    }

    public Constants.EXPRESSION_TYPE getExpressionType() {
        return expressionType;
    }

    public Constants.EXPRESSION_CATEGORY getExpressionCategory() {
        if (operandsList.isEmpty()) {
            return Constants.EXPRESSION_CATEGORY.CONSTANTS_ONLY;
        }
        if (constantsList.isEmpty()) {
            return Constants.EXPRESSION_CATEGORY.OPERANDS_ONLY;
        }
        return Constants.EXPRESSION_CATEGORY.OPERANDS_AND_CONSTANTS;
    }

    /**
     * The expression text as given.
     */
    @Override
    public String toString() {
        return expression;
    }
}
