// Stand-in for the mapping library's operand of an expression: a MIB name as written, with a value.
package com.valtarex.cpg.common;

public class Operand implements Cloneable {

    private final String name;
    private String value;
    private Constants.OPERAND_TYPE type;

    public Operand(String name) {
        this.name = name;
    }

    public Operand(String name, String value, Constants.OPERAND_TYPE type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    /**
     * The name as written in the expression, brackets kept, e.g. "st4OutletVoltage[][][]".
     */
    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Constants.OPERAND_TYPE getType() {
        return type;
    }

    public void setType(Constants.OPERAND_TYPE type) {
        this.type = type;
    }

    /**
     * True when the value is a finite number; a division by zero ("Infinity", "NaN") or a
     * non-numeric value fails.
     */
    public boolean isResultMeetingDefinedValidation() {
        if (value == null) {
            return false;
        }
        try {
            double d = Double.parseDouble(value.trim());
            return !Double.isNaN(d) && !Double.isInfinite(d);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public Operand clone() throws CloneNotSupportedException {
        return (Operand) super.clone();
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
