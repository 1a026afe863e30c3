// Stand-in for the plug-in framework's discovered connection between two discovered units.
package com.valtarex.genericPduPlugin.nmms.discover;

public class DiscoveredConnection {

    /** Power connection from an outlet (switched). */
    public static final int TYPE_POWER = 3;
    /** Connection from a PDU to its cascaded unit. */
    public static final int TYPE_CASCADE = 4;
    /** Power connection from a metered-only outlet. */
    public static final int TYPE_POWER_METERED_ONLY = 100;

    private final DiscoveredUnit m_from;
    private final int m_nPort;
    private final String m_szPortLabel;
    private final DiscoveredUnit m_to;
    private final int m_nToPort;
    private final String m_szToPortLabel;
    private final String m_szOutletIndex;
    private final int m_nType;
    private final Object m_extra;

    public DiscoveredConnection(DiscoveredUnit from, int port, String portLabel, DiscoveredUnit to, int toPort,
            String toPortLabel, String outletIndex, int type, Object extra) {
        m_from = from;
        m_nPort = port;
        m_szPortLabel = portLabel;
        m_to = to;
        m_nToPort = toPort;
        m_szToPortLabel = toPortLabel;
        m_szOutletIndex = outletIndex;
        m_nType = type;
        m_extra = extra;
    }

    public DiscoveredUnit getFromUnit() {
        return m_from;
    }

    public int getPort() {
        return m_nPort;
    }

    public String getPortLabel() {
        return m_szPortLabel;
    }

    public DiscoveredUnit getToUnit() {
        return m_to;
    }

    public int getToPort() {
        return m_nToPort;
    }

    public String getToPortLabel() {
        return m_szToPortLabel;
    }

    public String getOutletIndex() {
        return m_szOutletIndex;
    }

    public int getType() {
        return m_nType;
    }

    public Object getExtra() {
        return m_extra;
    }

    @Override
    public String toString() {
        return (m_from == null ? "?" : m_from.getFullName()) + " port " + m_szPortLabel + " -> "
                + (m_to == null ? "?" : m_to.getFullName()) + " (type " + m_nType + ", outlet " + m_szOutletIndex + ")";
    }
}
