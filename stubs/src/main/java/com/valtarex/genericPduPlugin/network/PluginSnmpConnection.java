// Stand-in for the plug-in framework's SNMP connection helper used by plug-in features.
package com.valtarex.genericPduPlugin.network;

import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.nmms.network.NmmSnmpConnection;
import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.lib.debug.Trace;
import com.valtarex.protocols.snmp.MibAccess;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.protocols.snmp.SnmpOperationException;
import com.valtarex.protocols.snmp.SnmpSession;

import java.util.Set;

public class PluginSnmpConnection {

    private SnmpSession m_session;
    private MibAccess m_mibAccess;

    public PluginSnmpConnection() {
    }

    /** Opens the connection to the unit at once. */
    public PluginSnmpConnection(Unit unit) throws NmmOperationException {
        openConnection(unit);
    }

    /** Opens an SNMP session to the unit's address with its write (else read) community. */
    public void openConnection(Unit unit) throws NmmOperationException {
        closeConnection();
        m_session = new SnmpSession(NmmSnmpConnection.getAddress(unit), NmmSnmpConnection.getCommunity(unit, true));
        m_mibAccess = new MibAccess(m_session);
        Trace.logInfo("PluginSnmpConnection", "opened to " + m_session.getAddress() + " for " + unit.getName());
    }

    public MibMap get(Set names) throws SnmpOperationException {
        return getMibAccess().get(names);
    }

    /** One value by name, null when the device lacks it. */
    public Object get(String name) throws SnmpOperationException {
        return getMibAccess().get(name);
    }

    public MibAccess getMibAccess() {
        if (m_mibAccess == null) {
            throw new IllegalStateException("SNMP connection is not open");
        }
        return m_mibAccess;
    }

    public String getAddress() {
        return m_session == null ? null : m_session.getAddress();
    }

    public void closeConnection() {
        if (m_session != null) {
            m_session.close();
            m_session = null;
            m_mibAccess = null;
        }
    }
}
