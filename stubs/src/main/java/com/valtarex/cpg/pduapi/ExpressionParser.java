// Stand-in for the mapping library's expression parser and evaluator (used by XmlApiPdu).
package com.valtarex.cpg.pduapi;

import com.valtarex.cpg.common.ApplicationException;
import com.valtarex.cpg.common.Constant;
import com.valtarex.cpg.common.Constants;
import com.valtarex.cpg.common.Operand;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Grammar (whitespace between tokens is ignored):
 * <pre>
 *   expression := sum ( "==" sum )?
 *   sum        := product ( ( "+" | "-" ) product )*
 *   product    := primary ( ( "*" | "/" ) primary )*
 *   primary    := NUMBER | BOOLEAN | STRING | OPERAND | "(" expression ")"
 *   NUMBER     := digits ( "." digits )?                    constant INTEGER
 *   BOOLEAN    := "true" | "false" (any case)               constant BOOLEAN
 *   STRING     := 'text' | "text"                           constant STRING, value without quotes
 *   OPERAND    := ( letter | "_" ) ( letter | digit | "_" | "." | "-" )* ( "[" chars "]" )*
 *               | a dotted numeric OID such as 1.3.6.1.2.1.1.5, optionally with brackets
 * </pre>
 * A "-" that starts a token is the minus operator, so write subtraction with spaces around it
 * ("a - b"); "a-b" is one name. "==" is parsed but not evaluated: the plug-in compares by itself.
 */
class ExpressionParser {

    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");

    /** What counts as a number in a value: optional sign, digits, optional decimals and exponent. */
    private static final Pattern SIGNED_NUMBER = Pattern.compile("[-+]?\\d+(\\.\\d+)?([eE][-+]?\\d+)?");

    /** A node of the parsed expression. */
    abstract static class Node {
    }

    static class ConstantNode extends Node {
        final Constant constant;

        ConstantNode(Constant constant) {
            this.constant = constant;
        }
    }

    static class OperandNode extends Node {
        final String name;

        OperandNode(String name) {
            this.name = name;
        }
    }

    static class BinaryNode extends Node {
        final String operator;
        final Node left;
        final Node right;

        BinaryNode(String operator, Node left, Node right) {
            this.operator = operator;
            this.left = left;
            this.right = right;
        }
    }

    /** The result of one parse: the tree plus fresh operand and constant lists. */
    static class Parsed {
        final Node root;
        final List<Operand> operands = new ArrayList<Operand>();
        final List<Constant> constants = new ArrayList<Constant>();

        Parsed(Node root) {
            this.root = root;
        }

        Constants.EXPRESSION_TYPE getType() {
            if (root instanceof ConstantNode) {
                return Constants.EXPRESSION_TYPE.NOT_AN_EXPRESSION;
            }
            if (root instanceof OperandNode) {
                return Constants.EXPRESSION_TYPE.OPERAND;
            }
            return "==".equals(((BinaryNode) root).operator)
                    ? Constants.EXPRESSION_TYPE.COMPARISON
                    : Constants.EXPRESSION_TYPE.ARITHMETIC;
        }
    }

    private final String text;
    private final List<Operand> operands = new ArrayList<Operand>();
    private final List<Constant> constants = new ArrayList<Constant>();
    private int pos;

    private ExpressionParser(String text) {
        this.text = text;
    }

    static Parsed parse(String expression) throws ApplicationException {
        if (expression == null || expression.trim().isEmpty()) {
            throw new ApplicationException("Empty expression");
        }
        ExpressionParser parser = new ExpressionParser(expression);
        Node root = parser.parseExpression();
        parser.skipSpaces();
        if (parser.pos < expression.length()) {
            throw parser.error("unexpected '" + expression.charAt(parser.pos) + "'");
        }
        Parsed parsed = new Parsed(root);
        parsed.operands.addAll(parser.operands);
        parsed.constants.addAll(parser.constants);
        return parsed;
    }

    private Node parseExpression() throws ApplicationException {
        Node left = parseSum();
        skipSpaces();
        if (text.startsWith("==", pos)) {
            pos += 2;
            Node right = parseSum();
            return new BinaryNode("==", left, right);
        }
        return left;
    }

    private Node parseSum() throws ApplicationException {
        Node left = parseProduct();
        while (true) {
            skipSpaces();
            if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                String operator = String.valueOf(text.charAt(pos++));
                left = new BinaryNode(operator, left, parseProduct());
            } else {
                return left;
            }
        }
    }

    private Node parseProduct() throws ApplicationException {
        Node left = parsePrimary();
        while (true) {
            skipSpaces();
            if (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/')) {
                String operator = String.valueOf(text.charAt(pos++));
                left = new BinaryNode(operator, left, parsePrimary());
            } else {
                return left;
            }
        }
    }

    private Node parsePrimary() throws ApplicationException {
        skipSpaces();
        if (pos >= text.length()) {
            throw error("value expected at the end");
        }
        char c = text.charAt(pos);
        if (c == '(') {
            pos++;
            Node inner = parseExpression();
            skipSpaces();
            if (pos >= text.length() || text.charAt(pos) != ')') {
                throw error("')' expected");
            }
            pos++;
            return inner;
        }
        if (c == '\'' || c == '"') {
            int end = text.indexOf(c, pos + 1);
            if (end < 0) {
                throw error("unterminated string");
            }
            String value = text.substring(pos + 1, end);
            pos = end + 1;
            return constant(value, Constants.CONSTANT_TYPE.STRING);
        }
        if (Character.isLetterOrDigit(c) || c == '_') {
            int start = pos;
            boolean startsWithDigit = Character.isDigit(c);
            while (pos < text.length() && isNameChar(text.charAt(pos), !startsWithDigit)) {
                pos++;
            }
            String word = text.substring(start, pos);
            boolean hasBrackets = readBracketGroups();
            String name = text.substring(start, pos);
            if (!hasBrackets && NUMBER.matcher(word).matches()) {
                return constant(word, Constants.CONSTANT_TYPE.INTEGER);
            }
            if (!hasBrackets && ("true".equalsIgnoreCase(word) || "false".equalsIgnoreCase(word))) {
                return constant(word.toLowerCase(), Constants.CONSTANT_TYPE.BOOLEAN);
            }
            operands.add(new Operand(name));
            return new OperandNode(name);
        }
        throw error("unexpected '" + c + "'");
    }

    private static boolean isNameChar(char c, boolean dashAllowed) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || (dashAllowed && c == '-');
    }

    /** Reads "[...]" groups directly after a name; true when there was at least one. */
    private boolean readBracketGroups() throws ApplicationException {
        boolean found = false;
        while (pos < text.length() && text.charAt(pos) == '[') {
            int end = text.indexOf(']', pos);
            if (end < 0) {
                throw error("']' expected");
            }
            pos = end + 1;
            found = true;
        }
        return found;
    }

    private Node constant(String value, Constants.CONSTANT_TYPE type) {
        Constant constant = new Constant(value, type);
        constants.add(constant);
        return new ConstantNode(constant);
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private ApplicationException error(String reason) {
        return new ApplicationException("Cannot parse expression \"" + text + "\": " + reason
                + " at position " + pos);
    }

    // ---- evaluation ----

    /** A computed value: its text and kind. */
    static class Value {
        final String text;
        final Constants.OPERAND_TYPE type;

        Value(String text, Constants.OPERAND_TYPE type) {
            this.text = text;
            this.type = type;
        }
    }

    static Value evaluate(Node node, List<Operand> operandsWithValues) throws ApplicationException {
        if (node instanceof ConstantNode) {
            Constant constant = ((ConstantNode) node).constant;
            return new Value(constant.getValue(), toOperandType(constant.getType()));
        }
        if (node instanceof OperandNode) {
            String name = ((OperandNode) node).name;
            Operand operand = findOperand(name, operandsWithValues);
            if (operand.getValue() == null) {
                throw new ApplicationException("Operand " + name + " has no value");
            }
            Constants.OPERAND_TYPE type = operand.getType();
            if (type == null) {
                type = toNumber(operand.getValue()) != null ? Constants.OPERAND_TYPE.INTEGER
                        : Constants.OPERAND_TYPE.STRING;
            }
            return new Value(operand.getValue(), type);
        }
        BinaryNode binary = (BinaryNode) node;
        Value left = evaluate(binary.left, operandsWithValues);
        Value right = evaluate(binary.right, operandsWithValues);
        Double l = toNumber(left.text);
        Double r = toNumber(right.text);
        double result;
        if (l == null || r == null) {
            // A non-numeric side gives NaN, which fails Operand.isResultMeetingDefinedValidation.
            result = Double.NaN;
        } else if ("+".equals(binary.operator)) {
            result = l + r;
        } else if ("-".equals(binary.operator)) {
            result = l - r;
        } else if ("*".equals(binary.operator)) {
            result = l * r;
        } else {
            result = l / r;
        }
        return new Value(format(result), Constants.OPERAND_TYPE.INTEGER);
    }

    private static Operand findOperand(String name, List<Operand> operandsWithValues)
            throws ApplicationException {
        if (operandsWithValues != null) {
            for (Operand operand : operandsWithValues) {
                if (operand != null && name.equals(operand.getName())) {
                    return operand;
                }
            }
        }
        throw new ApplicationException("No value given for operand " + name);
    }

    private static Constants.OPERAND_TYPE toOperandType(Constants.CONSTANT_TYPE type) {
        switch (type) {
        case INTEGER:
            return Constants.OPERAND_TYPE.INTEGER;
        case BOOLEAN:
            return Constants.OPERAND_TYPE.BOOLEAN;
        default:
            return Constants.OPERAND_TYPE.STRING;
        }
    }

    private static Double toNumber(String value) {
        if (value == null || !SIGNED_NUMBER.matcher(value.trim()).matches()) {
            return null;
        }
        return Double.valueOf(value.trim());
    }

    /** "12" for a whole number, plain decimal text otherwise ("5.5"); "NaN" / "Infinity" as is. */
    static String format(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return Double.toString(value);
        }
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return Long.toString((long) value);
        }
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
