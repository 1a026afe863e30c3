// Stand-in for the mapping library's constant of an expression (value without quotes, and its type).
package com.valtarex.cpg.common;

public class Constant {

    private final String value;
    private final Constants.CONSTANT_TYPE type;

    public Constant(String value, Constants.CONSTANT_TYPE type) {
        this.value = value;
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public Constants.CONSTANT_TYPE getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + ":" + value;
    }
}
