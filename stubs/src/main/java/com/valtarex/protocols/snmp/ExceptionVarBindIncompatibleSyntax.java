// Stand-in for the host SNMP library's "value has another syntax" exception.
package com.valtarex.protocols.snmp;

public class ExceptionVarBindIncompatibleSyntax extends Exception {

    public ExceptionVarBindIncompatibleSyntax(String message) {
        super(message);
    }
}
