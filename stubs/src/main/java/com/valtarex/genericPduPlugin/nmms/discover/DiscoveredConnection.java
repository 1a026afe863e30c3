// Stand-in for the plug-in framework's discovered connection between two discovered units.
package com.valtarex.genericPduPlugin.nmms.discover;

public class DiscoveredConnection {

    /** Connection from a PDU to its cascaded unit. */
    public static final int TYPE_CASCADE = 4;

    private final String m_szPortLabel;
    private final DiscoveredUnit m_to;
    private final String m_szOutletIndex;
    private final int m_nType;

    public DiscoveredConnection(DiscoveredUnit from, int port, String portLabel, DiscoveredUnit to, int toPort,
            String toPortLabel, String outletIndex, int type, Object extra) {
        m_szPortLabel = portLabel;
        m_to = to;
        m_szOutletIndex = outletIndex;
        m_nType = type;
    }

    public String getPortLabel() {
        return m_szPortLabel;
    }

    public DiscoveredUnit getToUnit() {
        return m_to;
    }

    public String getOutletIndex() {
        return m_szOutletIndex;
    }

    public int getType() {
        return m_nType;
    }
}
