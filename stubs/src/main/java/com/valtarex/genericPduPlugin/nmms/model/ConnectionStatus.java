// Stand-in for the plug-in framework's status of one connection in a status tree.
package com.valtarex.genericPduPlugin.nmms.model;

public class ConnectionStatus {

    private final String m_szPortLabel;
    private final String m_szIndex;
    private final String m_szType;
    private final int m_nStatus;
    private final UnitStatus m_child;

    public ConnectionStatus(String portLabel, String index, String type, int status, UnitStatus child) {
        m_szPortLabel = portLabel;
        m_szIndex = index;
        m_szType = type;
        m_nStatus = status;
        m_child = child;
    }

    String toString(String indent) {
        StringBuilder sb = new StringBuilder();
        sb.append(indent).append("port ").append(m_szPortLabel).append(" [").append(m_szIndex).append("] ")
                .append(m_szType).append(" connection status=").append(m_nStatus);
        if (m_child != null) {
            sb.append(" -> ").append(m_child.toString(indent).substring(indent.length()));
        } else {
            sb.append('\n');
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toString("");
    }
}
