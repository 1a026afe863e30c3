// Stand-in for the plug-in framework's discovery session to an appliance (SNMP or ASMP).
package com.valtarex.genericPduPlugin.nmms.discover;

import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.protocols.asmp.AsmpSession;
import com.valtarex.protocols.snmp.MibAccess;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.protocols.snmp.SnmpOperationException;
import com.valtarex.protocols.snmp.SnmpResponse;
import com.valtarex.protocols.snmp.SnmpSession;
import com.valtarex.protocols.snmp.VarBind;

import java.util.Map;
import java.util.Set;

public class ApplianceSnmpSession {

    private final SnmpSession m_session;
    private final MibAccess m_mibAccess;

    /**
     * Opens an ASMP session when asmp is set, else an SNMP session when snmp is set. A null community
     * falls back to the entity's AvctReadCommunity, then "public".
     */
    public ApplianceSnmpSession(String address, String community, boolean asmp, boolean snmp, Map entityMap)
            throws NmmOperationException {
        if (address == null || address.trim().isEmpty()) {
            throw new NmmOperationException("No address for the appliance session");
        }
        if (!asmp && !snmp) {
            throw new NmmOperationException("Neither ASMP nor SNMP requested for " + address);
        }
        String szCommunity = community;
        if (szCommunity == null && entityMap != null) {
            szCommunity = (String) entityMap.get("AvctReadCommunity");
        }
        if (szCommunity == null) {
            szCommunity = "public";
        }
        m_session = asmp ? new AsmpSession(address.trim(), szCommunity) : new SnmpSession(address.trim(), szCommunity);
        m_mibAccess = new MibAccess(m_session);
    }

    public MibMap get(Set names) throws SnmpOperationException {
        return m_mibAccess.get(names);
    }

    public SnmpResponse get(VarBind vb) {
        return m_session.get(vb);
    }

    public SnmpResponse getNext(VarBind vb) {
        return m_session.getNext(vb);
    }

    public String getAddress() {
        return m_session.getAddress();
    }

    public void close() {
        m_session.close();
    }
}
