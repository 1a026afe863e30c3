// Stand-in for the host SNMP library's "name not in the loaded MIB" exception.
package com.valtarex.protocols.snmp;

public class ExceptionUnknownMibName extends Exception {

    public ExceptionUnknownMibName(String message) {
        super(message);
    }
}
