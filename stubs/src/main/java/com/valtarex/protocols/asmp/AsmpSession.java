// Stand-in for the host library's ASMP session; here the "ASMP" connection is SNMP to the same agent.
package com.valtarex.protocols.asmp;

import com.valtarex.protocols.snmp.SnmpSession;

public class AsmpSession extends SnmpSession {

    public AsmpSession(String address, String community) {
        super(address, community);
    }
}
