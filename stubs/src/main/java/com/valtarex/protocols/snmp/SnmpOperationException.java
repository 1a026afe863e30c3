// Stand-in for the host SNMP library's operation failure (timeout, transport or device error).
package com.valtarex.protocols.snmp;

public class SnmpOperationException extends Exception {

    public SnmpOperationException(String message) {
        super(message);
    }

    public SnmpOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
