// Stand-in for the host SNMP library's response to one request.
package com.valtarex.protocols.snmp;

public class SnmpResponse {

    /** Error status used when no response came back (timeout or transport failure). */
    public static final int NO_RESPONSE = -1;

    private final int errorStatus;
    private final VarBindList varBindList;

    SnmpResponse(int errorStatus, VarBindList varBindList) {
        this.errorStatus = errorStatus;
        this.varBindList = varBindList;
    }

    public boolean hasError() {
        return errorStatus != 0;
    }

    /** SNMP error status (2 = noSuchName also for a missing object or the end of the MIB), or NO_RESPONSE. */
    public int getErrorStatus() {
        return errorStatus;
    }

    public VarBindList getVarBindList() {
        return varBindList;
    }
}
