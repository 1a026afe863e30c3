/*
 * Value holder that describes how to process one element from the mapping file. It holds the
 * element's value, its dot-separated indices, a return hint choosing between the count, the first
 * value or all values, and an operation type. The fields are set only by the constructors and
 * exposed through getters, so an instance does not change after it is built.
 */
package com.valtarex.seedPlugin.common;

public class ProcessingInfo {

    public static enum RETURN_HINT {
        COUNT, FIRST_VALUE, ALL_VALUES
    }

    public static enum OPERATION_TYPE {
        INTEGER_OPERATION, BIT_OPERATION, NO_OPERATION
    }

    private String valueForElementFromMibMappingFile;

    /**
     * This default survives only if no constructor overwrites it, and both constructors assign it.
     * Passing a null hint therefore stores null.
     */
    private RETURN_HINT returnHint = RETURN_HINT.ALL_VALUES;

    /**
     * Kept by the three-argument constructor, which does not assign an operation type. As a
     * result, every instance built that way reports INTEGER_OPERATION.
     */
    private OPERATION_TYPE operationType = OPERATION_TYPE.INTEGER_OPERATION;

    private String dotSepartedIndices;

    public ProcessingInfo(String valueForElementFromMibMappingFile, String dotSepartedIndices, RETURN_HINT returnHint,
            OPERATION_TYPE operationType) {
        this.valueForElementFromMibMappingFile = valueForElementFromMibMappingFile;
        this.dotSepartedIndices = dotSepartedIndices;
        this.returnHint = returnHint;
        this.operationType = operationType;
    }

    public ProcessingInfo(String valueForElementFromMibMappingFile, String dotSepartedIndices, RETURN_HINT returnHint) {
        this.valueForElementFromMibMappingFile = valueForElementFromMibMappingFile;
        this.dotSepartedIndices = dotSepartedIndices;
        this.returnHint = returnHint;
    }

    public String getValueForElementFromMibMappingFile() {
        return valueForElementFromMibMappingFile;
    }

    public RETURN_HINT getReturnHint() {
        return returnHint;
    }

    public String getDotSepartedIndices() {
        return dotSepartedIndices;
    }

    public OPERATION_TYPE getOperationType() {
        return operationType;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "ProcessingInfo [valueForElementFromMibMappingFile=" + valueForElementFromMibMappingFile
                + ", returnHint=" + returnHint + ", operationType=" + operationType + ", dotSepartedIndices="
                + dotSepartedIndices + "]";
    }
}
