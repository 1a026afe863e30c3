// Stand-in for the plug-in framework's discovery feature base: session handling, MAC address lookup
// and the default-name rule.
package com.valtarex.genericPduPlugin.nmms.discover;

import com.valtarex.genericPduPlugin.nmms.AbsNmmFeature;
import com.valtarex.genericPduPlugin.services.Nmm;
import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.net.MacAddress;
import com.valtarex.protocols.snmp.AsnObjectIdentifier;
import com.valtarex.protocols.snmp.Mib;
import com.valtarex.protocols.snmp.SnmpResponse;
import com.valtarex.protocols.snmp.VarBind;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractDiscoverSupport extends AbsNmmFeature {

    private static final String IF_TYPE = "mib-2.interfaces.ifTable.ifEntry.ifType";
    private static final String IF_PHYS_ADDRESS = "mib-2.interfaces.ifTable.ifEntry.ifPhysAddress";
    private static final int IF_TYPE_ETHERNET = 6;

    /** Placeholder in the NMM property applianceNamePattern for the MAC address part. */
    public static final String MAC_PLACEHOLDER = "%MAC%";

    /** NMM property "applianceNamePattern", e.g. "SEED-8S %MAC%"; null when not configured. */
    protected String m_szApplianceNamePattern = null;

    /** NMM property "applianceMacIndex": where in the MAC text the name's MAC part starts (default 0). */
    protected int m_nApplianceMacIndex = 0;

    @Override
    public void setNmm(Nmm nmm) {
        super.setNmm(nmm);
        if (nmm == null) {
            return;
        }
        m_szApplianceNamePattern = nmm.getProperties().getProperty("applianceNamePattern");
        String index = nmm.getProperties().getProperty("applianceMacIndex");
        try {
            m_nApplianceMacIndex = index == null ? 0 : Integer.parseInt(index.trim());
        } catch (NumberFormatException e) {
            Trace.logError("AbstractDiscoverSupport", "applianceMacIndex is not a number: " + index);
            m_nApplianceMacIndex = 0;
        }
    }

    /** The plug-in's discovery over an open session. */
    protected abstract DiscoveredUnit discover(ApplianceSnmpSession session, Map info) throws NmmOperationException;

    /**
     * Host entry: discovers the appliance at address over SNMP with the community and returns the
     * appliance with its cascaded units and outlets reachable through its connections.
     */
    public DiscoveredUnit discover(String address, String community, Map info) throws NmmOperationException {
        Map entityMap = new HashMap();
        entityMap.put("AvctAddress", address);
        entityMap.put("AvctReadCommunity", community);
        ApplianceSnmpSession session = new ApplianceSnmpSession(address, community, false, true, entityMap);
        try {
            return discover(session, info == null ? new HashMap() : info);
        } finally {
            session.close();
        }
    }

    /**
     * Default-name rule: with a MAC address and a pattern, the name is a default name when it equals
     * the pattern with "%MAC%" replaced by the MAC address text from macIndex on (a pattern without
     * "%MAC%" must equal the name as it is).
     */
    protected boolean isDefaultName(String mac, String pattern, String name, int macIndex) {
        if (mac == null || pattern == null || name == null || macIndex < 0 || macIndex > mac.length()) {
            return false;
        }
        return name.equals(pattern.replace(MAC_PLACEHOLDER, mac.substring(macIndex)));
    }

    /**
     * Walks ifType with GETNEXT to the first ethernet row and returns its ifPhysAddress as
     * "00:1A:2B:3C:4D:5E"; "" when there is none or a request fails.
     */
    protected String getMacAddress(ApplianceSnmpSession session) {
        try {
            AsnObjectIdentifier column = Mib.NameToOid(IF_TYPE);
            int columnLength = column.getOidValue().length;
            VarBind vb = new VarBind(IF_TYPE);
            while (true) {
                SnmpResponse response = session.getNext(vb);
                if (response.hasError() || response.getVarBindList().size() == 0) {
                    Trace.logError("AbstractDiscoverSupport:getMacAddress",
                            "GETNEXT on ifType failed, error status " + response.getErrorStatus());
                    return "";
                }
                VarBind next = response.getVarBindList().varbindAt(0);
                AsnObjectIdentifier oid = Mib.NameToOid(next.getName());
                if (Mib.OidCompare(column, oid) != columnLength || oid.getOidValue().length != columnLength + 1) {
                    Trace.logInfo("AbstractDiscoverSupport:getMacAddress", "No ethernet interface in the ifTable");
                    return "";
                }
                if (next.getIntegerValue() == IF_TYPE_ETHERNET) {
                    int ifIndex = oid.getOidValue()[columnLength];
                    SnmpResponse phys = session.get(new VarBind(IF_PHYS_ADDRESS + "." + ifIndex));
                    if (phys.hasError() || phys.getVarBindList().size() == 0) {
                        Trace.logError("AbstractDiscoverSupport:getMacAddress",
                                "GET ifPhysAddress." + ifIndex + " failed, error status " + phys.getErrorStatus());
                        return "";
                    }
                    return MacAddress.getString(phys.getVarBindList().varbindAt(0).getOctetStringValue());
                }
                vb = next;
            }
        } catch (Exception e) {
            Trace.logError("AbstractDiscoverSupport:getMacAddress", "Unable to read the MAC address", e);
            return "";
        }
    }
}
