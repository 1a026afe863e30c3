// Stand-in for the plug-in framework's status tree node of a unit (PDU, cascaded unit or outlet).
package com.valtarex.genericPduPlugin.nmms.model;

import java.util.ArrayList;
import java.util.List;

public class UnitStatus {

    private final String m_szCategory;
    private final String m_szPduIndex;
    private final String m_szOutletIndex;
    private final boolean m_bPresent;
    private final int m_nStatus;
    private final List<ConnectionStatus> m_connections = new ArrayList<ConnectionStatus>();

    /** A PDU-level node: index is the unit index. */
    public UnitStatus(long id, String category, String index, boolean present, int status) {
        this(id, category, index, null, present, status);
    }

    /** An outlet-level node: pduIndex of its unit and its dotted outlet index. */
    public UnitStatus(long id, String category, String pduIndex, String outletIndex, boolean present, int status) {
        m_szCategory = category;
        m_szPduIndex = pduIndex;
        m_szOutletIndex = outletIndex;
        m_bPresent = present;
        m_nStatus = status;
    }

    public void addConnectionStatus(ConnectionStatus connection) {
        m_connections.add(connection);
    }

    public String getIndex() {
        return m_szOutletIndex != null ? m_szOutletIndex : m_szPduIndex;
    }

    String toString(String indent) {
        StringBuilder sb = new StringBuilder();
        sb.append(indent).append(m_szCategory).append(' ').append(getIndex());
        if (m_szOutletIndex != null) {
            sb.append(" (unit ").append(m_szPduIndex).append(')');
        }
        sb.append(" status=").append(m_nStatus).append(m_bPresent ? "" : " absent").append('\n');
        for (ConnectionStatus cs : m_connections) {
            sb.append(cs.toString(indent + "    "));
        }
        return sb.toString();
    }

    /** The tree, one node per line, connections indented under their unit. */
    @Override
    public String toString() {
        return toString("");
    }
}
