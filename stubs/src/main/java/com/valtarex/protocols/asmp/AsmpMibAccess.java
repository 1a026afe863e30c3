// Stand-in for the host library's ASMP MIB access; writes go over SNMP to the same agent.
package com.valtarex.protocols.asmp;

import java.io.IOException;

import com.valtarex.protocols.snmp.MibAccess;
import com.valtarex.protocols.snmp.SnmpOperationException;

/**
 * Not a subclass of MibAccess: Java does not let an override of MibAccess.set(String, String)
 * add IOException, which callers of this class catch. It delegates to a MibAccess instead.
 */
public class AsmpMibAccess {

    private final MibAccess access;

    public AsmpMibAccess(AsmpSession session) {
        this.access = new MibAccess(session);
    }

    /** Writes one value; the device refusing it -> SnmpOperationException, no answer -> IOException. */
    public void set(String name, String value) throws SnmpOperationException, IOException {
        try {
            access.set(name, value);
        } catch (SnmpOperationException e) {
            if (e.getCause() instanceof IOException) {
                throw new IOException(e.getMessage(), e.getCause());
            }
            throw e;
        }
    }
}
