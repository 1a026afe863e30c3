// Stand-in for the plug-in framework's unit model: one host entity (appliance, cascaded unit or
// outlet) read from its entity map.
package com.valtarex.genericPduPlugin.nmms.model;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.genericPduPlugin.services.Nmm;
import com.valtarex.genericPduPlugin.services.NmmOperationException;
import hostsim.EntityStore;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entity map keys read here: AvctName, AvctCategory (list), AvctAddress, AvctReadCommunity,
 * AvctWriteCommunity, AvctExtendedProperties (HashMap), AvctUserSideConnections (list of maps, see
 * UnitConnection), sysObjectId. Categories: an appliance has "avctCategoryAppliance"; a cascaded unit
 * has "avctCategoryAppliance" and "avctCategoryCascade"; an outlet has "avctCategoryTargetDevice".
 */
public class Unit {

    public static final String CATEGORY_APPLIANCE = "avctCategoryAppliance";
    public static final String CATEGORY_CASCADE = "avctCategoryCascade";
    public static final String CATEGORY_TARGET_DEVICE = "avctCategoryTargetDevice";

    public static final String EXT_SWITCHED = "genericPduSwitched";
    public static final String EXT_MONITORED = "genericPduMonitored";
    public static final String EXT_CASCADE_SWITCHED = "genericCascadeSwitched";
    public static final String EXT_OUTLET_INDEX = "genericPduOutletIdx";

    private static final List<String> SNMP_VERSIONS = Arrays.asList("SNMPv1", "SNMPv3");
    private static final List<String> AUTH_PROTOCOLS = Arrays.asList("SHA", "MD5");
    private static final List<String> PRIV_PROTOCOLS = Arrays.asList("AES", "DES");
    private static final List<String> SECURITY_LEVELS = Arrays.asList("noAuthNoPriv", "authNoPriv", "authPriv");

    protected Map m_entityMap;

    private Nmm m_nmm;
    private Map m_controllerMap;

    /** Classifies the entity only (no NMM lookup, no failure). */
    public Unit(Nmm nmm, Map entityMap) {
        m_nmm = nmm;
        m_entityMap = entityMap != null ? entityMap : new HashMap();
    }

    /** Classifies the entity only; controllerMap (may be null) is the entity of its controlling appliance. */
    public Unit(Map controllerMap, Map entityMap) {
        m_controllerMap = controllerMap;
        m_entityMap = entityMap != null ? entityMap : new HashMap();
    }

    /** A unit the plug-in operates on: the entity must be given and an NMM must serve it. */
    public Unit(Map entityMap) throws NmmOperationException {
        if (entityMap == null) {
            throw new NmmOperationException("No entity map for the unit");
        }
        m_entityMap = entityMap;
        if (getNmm() == null) {
            throw new NmmOperationException("No loaded NMM serves unit " + getName());
        }
    }

    public Map getEntityMap() {
        return m_entityMap;
    }

    public String getName() {
        return (String) m_entityMap.get("AvctName");
    }

    /**
     * The NMM serving this unit: the one given, else by the sysObjectId of the entity, of its
     * controller map, or of its appliance in the host store, else the only loaded NMM.
     */
    public Nmm getNmm() {
        if (m_nmm == null) {
            Map source = m_entityMap;
            if (source.get("sysObjectId") == null && m_controllerMap != null) {
                source = m_controllerMap;
            }
            if (source.get("sysObjectId") == null && getName() != null) {
                Map appliance = EntityStore.getInstance().controllerOf(getName());
                if (appliance != null) {
                    source = appliance;
                }
            }
            m_nmm = Nmm.findForEntity(source);
        }
        return m_nmm;
    }

    /** The unit's address (AvctAddress, else its controller's). */
    public String getIpAddress() throws UnknownHostException {
        Object address = m_entityMap.get("AvctAddress");
        if (address == null && m_controllerMap != null) {
            address = m_controllerMap.get("AvctAddress");
        }
        if (address == null || address.toString().trim().isEmpty()) {
            throw new UnknownHostException("Unit " + getName() + " has no address");
        }
        return address.toString().trim();
    }

    // ---- classification ----

    private Collection getCategories() {
        Object categories = m_entityMap.get("AvctCategory");
        if (categories instanceof Collection) {
            return (Collection) categories;
        }
        if (categories != null) {
            return Collections.singletonList(categories.toString());
        }
        return Collections.emptyList();
    }

    public boolean isAppliance() {
        return getCategories().contains(CATEGORY_APPLIANCE) && !getCategories().contains(CATEGORY_CASCADE);
    }

    public boolean isCascadeDevice() {
        return getCategories().contains(CATEGORY_CASCADE);
    }

    public boolean isTargetDevice() {
        return getCategories().contains(CATEGORY_TARGET_DEVICE);
    }

    /** The PDU (appliance or cascaded unit) can switch its outlets. */
    public boolean isSwitchedPDU() {
        return !isTargetDevice() && isExtTrue(EXT_SWITCHED);
    }

    /** The PDU (appliance or cascaded unit) reports power readings. */
    public boolean isMonitoredPDU() {
        return !isTargetDevice() && isExtTrue(EXT_MONITORED);
    }

    /** The appliance has at least one switched cascaded unit. */
    public boolean hasSwitchedCascade() {
        return isExtTrue(EXT_CASCADE_SWITCHED);
    }

    public boolean isSwitchedOutlet() {
        return isTargetDevice() && isExtTrue(EXT_SWITCHED);
    }

    public boolean isMonitoredOutlet() {
        return isTargetDevice() && isExtTrue(EXT_MONITORED);
    }

    /**
     * The unit index on the PDU: for an appliance or cascaded unit its genericPduOutletIdx, for an
     * outlet the unit part "u" of its "u.b.o" index.
     */
    public String getPduIndex() {
        String idx = getExtendedProperty(EXT_OUTLET_INDEX);
        if (idx == null || !isTargetDevice()) {
            return idx;
        }
        int dot = idx.indexOf('.');
        return dot > 0 ? idx.substring(0, dot) : idx;
    }

    /** An outlet's dotted index "u.b.o"; null for other units. */
    public String getTargetIndex() {
        return isTargetDevice() ? getExtendedProperty(EXT_OUTLET_INDEX) : null;
    }

    /** The connections that feed this unit (an outlet's power connection, a cascaded unit's link). */
    public List<UnitConnection> getUserSideUnitMappings() {
        List<UnitConnection> list = new ArrayList<UnitConnection>();
        Object connections = m_entityMap.get("AvctUserSideConnections");
        if (connections instanceof Collection) {
            for (Object o : (Collection) connections) {
                if (o instanceof Map) {
                    list.add(UnitConnection.fromMap((Map) o));
                }
            }
        }
        return list;
    }

    // ---- OBWI settings ----

    public String getOBWIUserName() {
        return getExtendedPropertyOrEmpty("obwiUsername");
    }

    public void setOBWIUserName(String userName) throws DSViewException {
        setExtendedProperty("obwiUsername", userName);
    }

    public String getOBWIPassword() {
        return getExtendedPropertyOrEmpty("obwiPassword");
    }

    public void setOBWIPassword(String password) throws DSViewException {
        setExtendedProperty("obwiPassword", password);
    }

    // ---- SNMP settings ----

    public String getReadCommunity() {
        Object value = m_entityMap.get("AvctReadCommunity");
        return value == null ? "" : value.toString();
    }

    @SuppressWarnings("unchecked")
    public void setReadCommunity(String community) throws DSViewException {
        m_entityMap.put("AvctReadCommunity", community);
    }

    public String getWriteCommunity() {
        Object value = m_entityMap.get("AvctWriteCommunity");
        return value == null ? "" : value.toString();
    }

    @SuppressWarnings("unchecked")
    public void setWriteCommunity(String community) throws DSViewException {
        m_entityMap.put("AvctWriteCommunity", community);
    }

    public String getUserName() {
        return getExtendedPropertyOrEmpty("userName");
    }

    public void setUserName(String userName) throws DSViewException {
        setExtendedProperty("userName", userName);
    }

    public String getAuthPassword() {
        return getExtendedPropertyOrEmpty("authPassword");
    }

    public void setAuthPassword(String password) throws DSViewException {
        setExtendedProperty("authPassword", password);
    }

    public String getPrivPassword() {
        return getExtendedPropertyOrEmpty("privPassword");
    }

    public void setPrivPassword(String password) throws DSViewException {
        setExtendedProperty("privPassword", password);
    }

    public String getAuthProtocol() {
        return getExtendedPropertyOrEmpty("authProtocol");
    }

    /** SHA or MD5 (or empty). */
    public void setAuthProtocol(String protocol) throws DSViewException {
        checkChoice("authProtocol", protocol, AUTH_PROTOCOLS);
        setExtendedProperty("authProtocol", protocol);
    }

    public String getPrivProtocol() {
        return getExtendedPropertyOrEmpty("privProtocol");
    }

    /** AES or DES (or empty). */
    public void setPrivProtocol(String protocol) throws DSViewException {
        checkChoice("privProtocol", protocol, PRIV_PROTOCOLS);
        setExtendedProperty("privProtocol", protocol);
    }

    public String getSecurityLevel() {
        return getExtendedPropertyOrEmpty("securityLevel");
    }

    /** noAuthNoPriv, authNoPriv or authPriv (or empty). */
    public void setSecurityLevel(String level) throws DSViewException {
        checkChoice("securityLevel", level, SECURITY_LEVELS);
        setExtendedProperty("securityLevel", level);
    }

    public String getSNMPversion() {
        return getExtendedPropertyOrEmpty("SNMPversion");
    }

    /** SNMPv1 or SNMPv3 (or empty). */
    public void setSNMPversion(String version) throws DSViewException {
        checkChoice("SNMPversion", version, SNMP_VERSIONS);
        setExtendedProperty("SNMPversion", version);
    }

    /** Writes this unit's entity map (extended properties included) back to the host's store. */
    public void updateExtendedProperties() throws DSViewException {
        try {
            EntityStore.getInstance().update(m_entityMap);
        } catch (IllegalArgumentException e) {
            throw new DSViewException("Unable to update unit " + getName(), e);
        }
    }

    // ---- extended properties ----

    /** An extended property as text, null when absent. */
    protected String getExtendedProperty(String key) {
        Object ext = m_entityMap.get("AvctExtendedProperties");
        if (ext instanceof Map) {
            Object value = ((Map) ext).get(key);
            return value == null ? null : value.toString();
        }
        return null;
    }

    private String getExtendedPropertyOrEmpty(String key) {
        String value = getExtendedProperty(key);
        return value == null ? "" : value;
    }

    /** Sets an extended property, creating the extended properties map when the entity has none. */
    @SuppressWarnings("unchecked")
    protected void setExtendedProperty(String key, String value) {
        Object ext = m_entityMap.get("AvctExtendedProperties");
        if (!(ext instanceof Map)) {
            ext = new HashMap();
            m_entityMap.put("AvctExtendedProperties", ext);
        }
        ((Map) ext).put(key, value);
    }

    private boolean isExtTrue(String key) {
        return "true".equalsIgnoreCase(getExtendedProperty(key));
    }

    private void checkChoice(String property, String value, List<String> choices) throws DSViewException {
        if (value != null && !value.isEmpty() && !choices.contains(value)) {
            throw new DSViewException("Invalid " + property + " '" + value + "', expected one of " + choices, null);
        }
    }

    @Override
    public String toString() {
        return "Unit[" + getName() + " " + getCategories() + "]";
    }
}
