// Stand-in for the mapping library's expression enums (constant, operand, expression kinds).
package com.valtarex.cpg.common;

public class Constants {

    /**
     * Kind of a constant in an expression: a number (whole or decimal) is INTEGER, true/false is
     * BOOLEAN, a quoted text is STRING.
     */
    public enum CONSTANT_TYPE {
        INTEGER, BOOLEAN, STRING
    }

    /**
     * Kind of an operand's value: set by the caller with its value, and on a result by
     * evaluateExpression (INTEGER).
     */
    public enum OPERAND_TYPE {
        INTEGER, STRING, BOOLEAN
    }

    /**
     * What an expression is made of.
     */
    public enum EXPRESSION_CATEGORY {
        CONSTANTS_ONLY, OPERANDS_ONLY, OPERANDS_AND_CONSTANTS
    }

    /**
     * Shape of an expression: a lone constant is NOT_AN_EXPRESSION, a lone operand OPERAND, one
     * using + - * / ARITHMETIC, one using == COMPARISON.
     */
    public enum EXPRESSION_TYPE {
        NOT_AN_EXPRESSION, OPERAND, ARITHMETIC, COMPARISON
    }
}
