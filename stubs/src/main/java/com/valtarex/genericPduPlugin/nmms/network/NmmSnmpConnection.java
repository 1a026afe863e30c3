// Stand-in for the plug-in framework's SNMP connection to a unit (used for reads and SETs).
package com.valtarex.genericPduPlugin.nmms.network;

import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.lib.debug.Trace;
import com.valtarex.protocols.snmp.MibAccess;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.protocols.snmp.SnmpOperationException;
import com.valtarex.protocols.snmp.SnmpSession;

import java.net.UnknownHostException;
import java.util.Set;

public class NmmSnmpConnection {

    private SnmpSession m_session;
    private MibAccess m_mibAccess;

    /**
     * The community for a unit's connection: for writing its AvctWriteCommunity when set, else its
     * AvctReadCommunity when set, else "public".
     */
    public static String getCommunity(Unit unit, boolean write) {
        if (write && !unit.getWriteCommunity().isEmpty()) {
            return unit.getWriteCommunity();
        }
        return unit.getReadCommunity().isEmpty() ? "public" : unit.getReadCommunity();
    }

    /** The unit's address, as NmmOperationException when it has none. */
    public static String getAddress(Unit unit) throws NmmOperationException {
        try {
            return unit.getIpAddress();
        } catch (UnknownHostException e) {
            throw new NmmOperationException(e.getMessage(), e);
        }
    }

    /** Opens an SNMP session to the unit's address with its write (else read) community. */
    public void openConnection(Unit unit) throws NmmOperationException {
        closeConnection();
        m_session = new SnmpSession(getAddress(unit), getCommunity(unit, true));
        m_mibAccess = new MibAccess(m_session);
        Trace.logInfo("NmmSnmpConnection", "opened to " + m_session.getAddress() + " for " + unit.getName());
    }

    public MibAccess getMibAccess() {
        if (m_mibAccess == null) {
            throw new IllegalStateException("SNMP connection is not open");
        }
        return m_mibAccess;
    }

    public MibMap get(Set names) throws SnmpOperationException {
        return getMibAccess().get(names);
    }

    public void closeConnection() {
        if (m_session != null) {
            m_session.close();
            m_session = null;
            m_mibAccess = null;
        }
    }
}
