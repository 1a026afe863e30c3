/*
 * Shared ErrorCode constants, each pairing an identifier with a description template. Each
 * template has one slot, %1$s, which ApplicationRuntimeException fills from its first parameter,
 * the value returned by the expression evaluator.
 */
package com.valtarex.seedPlugin.common;

public class ErrorCodes {

    public static ErrorCode OUTLET_LEVEL_METER_CONFIG_ERROR = new ErrorCode("OUTLET_LEVEL_METER_CONFIG_ERROR",
            "The IsMetered element of OutletInformation is not configured appropriately. Value from Expression evaluator is %1$s");

    public static ErrorCode OUTLET_LEVEL_ISSWITCHED_CONFIG_ERROR = new ErrorCode("OUTLET_LEVEL_ISSWITCHED_CONFIG_ERROR",
            "The IsSwitched element of OutletInformation is not configured appropriately. Value from Expression evaluator is %1$s");

    public static ErrorCode PDU_LEVEL_METER_CONFIG_ERROR = new ErrorCode("PDU_LEVEL_METER_CONFIG_ERROR",
            "The IsMetered element of PDUInformation is not configured appropriately. Value from Expression evaluator is %1$s");

    /**
     * Uses the same element as PDU_LEVEL_METER_CONFIG_ERROR, but its text adds that a constant may
     * only be true or false.
     */
    public static ErrorCode PDU_LEVEL_METER_CONST_CONFIG_ERROR = new ErrorCode("PDU_LEVEL_METER_CONST_CONFIG_ERROR",
            "The IsMetered element of PDUInformation is not configured appropriately. Constant values can only be true or false. Value from Expression evaluator is %1$s");

    /**
     * Unlike the other codes, this one is not tied to a particular element.
     */
    public static ErrorCode INVALID_BOOLEAN_EXPRESSION = new ErrorCode("INVALID_BOOLEAN_EXPRESSION",
            "Invalid boolean expression. The expression needs to return true or false. Value from Expression evaluator is %1$s");
}
