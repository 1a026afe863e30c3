// Stand-in for the host SNMP library's "malformed instance index" exception.
package com.valtarex.protocols.snmp;

public class ExceptionInvalidIndex extends Exception {

    public ExceptionInvalidIndex(String message) {
        super(message);
    }
}
