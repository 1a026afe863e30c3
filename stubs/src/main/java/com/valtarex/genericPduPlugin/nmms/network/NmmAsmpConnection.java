// Stand-in for the plug-in framework's ASMP connection to a unit (here SNMP to the same agent).
package com.valtarex.genericPduPlugin.nmms.network;

import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.lib.debug.Trace;
import com.valtarex.protocols.asmp.AsmpSession;

public class NmmAsmpConnection {

    private AsmpSession m_session;

    /** Opens an ASMP session to the unit's address with its write (else read) community. */
    public void openConnection(Unit unit) throws NmmOperationException {
        closeConnection();
        m_session = new AsmpSession(NmmSnmpConnection.getAddress(unit), NmmSnmpConnection.getCommunity(unit, true));
        Trace.logInfo("NmmAsmpConnection", "opened to " + m_session.getAddress() + " for " + unit.getName());
    }

    public AsmpSession getAsmpSession() {
        if (m_session == null) {
            throw new IllegalStateException("ASMP connection is not open");
        }
        return m_session;
    }

    public void closeConnection() {
        if (m_session != null) {
            m_session.close();
            m_session = null;
        }
    }
}
