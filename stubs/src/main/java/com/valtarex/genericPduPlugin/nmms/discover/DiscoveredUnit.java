// Stand-in for the plug-in framework's discovery result: a unit's properties, extended properties and
// connections.
package com.valtarex.genericPduPlugin.nmms.discover;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DiscoveredUnit {

    /** Category numbers used in the "category" property. */
    public static final int CATEGORY_APPLIANCE = 1;
    public static final int CATEGORY_TARGET_DEVICE = 2;
    public static final int CATEGORY_CASCADE = 3;

    private final Properties m_properties = new Properties();
    private final Map<String, String> m_extProperties = new HashMap<String, String>();
    private final List<DiscoveredConnection> m_connections = new ArrayList<DiscoveredConnection>();
    private boolean m_bDefaultName = false;
    private boolean m_bManagable = true;

    public DiscoveredUnit(Properties properties) {
        setProperties(properties);
    }

    public DiscoveredUnit(String name, int category) {
        if (name != null) {
            m_properties.setProperty("name", name);
        }
        m_properties.setProperty("category", Integer.toString(category));
    }

    public String getProperty(String key) {
        return m_properties.getProperty(key);
    }

    /** Sets a property; a null value removes it. */
    public void setProperty(String key, String value) {
        if (value == null) {
            m_properties.remove(key);
        } else {
            m_properties.setProperty(key, value);
        }
    }

    /** Merges the given properties into this unit's (a given key replaces the old value). */
    public void setProperties(Properties properties) {
        if (properties == null) {
            return;
        }
        for (Map.Entry<Object, Object> e : properties.entrySet()) {
            if (e.getValue() != null) {
                m_properties.setProperty(e.getKey().toString(), e.getValue().toString());
            }
        }
    }

    /** A copy of the properties. */
    public Properties getProperties() {
        Properties copy = new Properties();
        copy.putAll(m_properties);
        return copy;
    }

    public void setExtProperty(String key, String value) {
        m_extProperties.put(key, value);
    }

    /** A copy of the extended properties. */
    public Map<String, String> getExtProperties() {
        return new HashMap<String, String>(m_extProperties);
    }

    /** The "category" property as a number (1 appliance, 2 target device, 3 cascaded unit), 0 if unset. */
    public int getCategory() {
        try {
            return Integer.parseInt(m_properties.getProperty("category", "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getMacAddress() {
        return m_properties.getProperty("macAddress1");
    }

    public String getFullName() {
        return m_properties.getProperty("name");
    }

    public void setIsDefaultName(boolean isDefaultName) {
        m_bDefaultName = isDefaultName;
    }

    public boolean isDefaultName() {
        return m_bDefaultName;
    }

    public void setIsManagable(boolean isManagable) {
        m_bManagable = isManagable;
    }

    public boolean isManagable() {
        return m_bManagable;
    }

    public void addConnection(DiscoveredConnection connection) {
        m_connections.add(connection);
    }

    /** The connections starting at this unit, in the order added (the list itself). */
    public List<DiscoveredConnection> getConnections() {
        return m_connections;
    }

    @Override
    public String toString() {
        return "DiscoveredUnit[" + getFullName() + ", category " + getCategory() + ", " + m_properties.size()
                + " properties, ext " + m_extProperties + ", " + m_connections.size() + " connections]";
    }
}
