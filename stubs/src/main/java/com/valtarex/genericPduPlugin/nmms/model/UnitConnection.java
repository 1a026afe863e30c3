// Stand-in for the plug-in framework's connection of a unit to the PDU side (outlet or cascade port).
package com.valtarex.genericPduPlugin.nmms.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Kept in an entity map under "AvctUserSideConnections" as a list of maps with the keys below.
 */
public class UnitConnection {

    public static final String KEY_TYPE = "AvctConnectionType";
    public static final String KEY_CONNECTION_ID = "AvctConnectionId";
    public static final String KEY_OUTLET_INDEX = "AvctOutletIndex";
    public static final String KEY_PORT_LABEL = "AvctPortLabel";

    private final int m_nType;
    private final String m_szConnectionId;
    private final String m_szOutletIndex;
    private final String m_szPortLabel;

    public UnitConnection(int type, String connectionId, String outletIndex, String portLabel) {
        m_nType = type;
        m_szConnectionId = connectionId;
        m_szOutletIndex = outletIndex;
        m_szPortLabel = portLabel;
    }

    /** Reads a connection from its entity-map form. */
    public static UnitConnection fromMap(Map map) {
        Object type = map.get(KEY_TYPE);
        int nType = type instanceof Number ? ((Number) type).intValue() : Integer.parseInt(type.toString());
        return new UnitConnection(nType, (String) map.get(KEY_CONNECTION_ID), (String) map.get(KEY_OUTLET_INDEX),
                (String) map.get(KEY_PORT_LABEL));
    }

    /** The entity-map form of this connection. */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(KEY_TYPE, Integer.valueOf(m_nType));
        map.put(KEY_CONNECTION_ID, m_szConnectionId);
        map.put(KEY_OUTLET_INDEX, m_szOutletIndex);
        map.put(KEY_PORT_LABEL, m_szPortLabel);
        return map;
    }

    /** 3 power (switched outlet), 100 power (metered-only outlet), 4 cascade. */
    public int getType() {
        return m_nType;
    }

    public String getConnectionId() {
        return m_szConnectionId;
    }

    /** The dotted outlet index on the PDU ("u.b.o"), or the unit index for a cascade connection. */
    public String getOutletIndex() {
        return m_szOutletIndex;
    }

    @Override
    public String toString() {
        return "UnitConnection[type " + m_nType + ", id " + m_szConnectionId + ", outlet " + m_szOutletIndex
                + ", port " + m_szPortLabel + "]";
    }
}
