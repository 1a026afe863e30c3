// Stand-in for the host server's entity store: the appliances, cascaded units and outlets that a
// discovery produced, as entity maps keyed by unit name.
package hostsim;

import com.valtarex.genericPduPlugin.nmms.discover.DiscoveredConnection;
import com.valtarex.genericPduPlugin.nmms.discover.DiscoveredUnit;
import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.nmms.model.UnitConnection;
import com.valtarex.lib.debug.Trace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Entity map keys: AvctName (unique name), AvctClassification (set by enrollment, absent before),
 * AvctCategory (ArrayList: appliance
 * [avctCategoryAppliance], cascaded unit [avctCategoryAppliance, avctCategoryCascade], outlet
 * [avctCategoryTargetDevice]), AvctAddress, AvctReadCommunity, AvctExtendedProperties (HashMap of
 * the discovered extended properties), AvctIsDefaultName / AvctIsManagable (Boolean), AvctController
 * (name of the appliance), AvctParent (name of the unit it hangs off; absent for the appliance),
 * AvctUserSideConnections (ArrayList of connection maps, see UnitConnection), plus every discovered
 * property (name, category, sysObjectId, macAddress1, ...) as text. Every map handed out or taken
 * in is copied.
 */
public class EntityStore {

    private static final EntityStore INSTANCE = new EntityStore();

    private final Map<String, Map> m_entities = new LinkedHashMap<String, Map>();

    private EntityStore() {
    }

    public static EntityStore getInstance() {
        return INSTANCE;
    }

    /**
     * Stores a discovery: the appliance, then every unit reached through its connections (cascaded
     * units and outlets). Units stored earlier for the same address are replaced. A name already
     * taken gets " (2)", " (3)", ... Returns the stored names, appliance first.
     */
    public synchronized List<String> store(DiscoveredUnit appliance, String address, String community) {
        Iterator<Map> it = m_entities.values().iterator();
        while (it.hasNext()) {
            if (address.equals(it.next().get("AvctAddress"))) {
                it.remove();
            }
        }
        List<String> names = new ArrayList<String>();
        Map<DiscoveredUnit, String> stored = new IdentityHashMap<DiscoveredUnit, String>();
        String applianceName = add(appliance, address, community, null, null, null, names, stored);
        addConnected(appliance, applianceName, address, community, names, stored);
        Trace.logInfo("EntityStore:store", "stored " + names);
        return names;
    }

    private void addConnected(DiscoveredUnit from, String applianceName, String address, String community,
            List<String> names, Map<DiscoveredUnit, String> stored) {
        for (DiscoveredConnection dc : from.getConnections()) {
            DiscoveredUnit to = dc.getToUnit();
            if (to == null || stored.containsKey(to)) {
                continue;
            }
            add(to, address, community, applianceName, stored.get(from), dc, names, stored);
            addConnected(to, applianceName, address, community, names, stored);
        }
    }

    @SuppressWarnings("unchecked")
    private String add(DiscoveredUnit du, String address, String community, String applianceName,
            String parentName, DiscoveredConnection dc, List<String> names, Map<DiscoveredUnit, String> stored) {
        Map entity = new HashMap();
        for (String key : du.getProperties().stringPropertyNames()) {
            entity.put(key, du.getProperty(key));
        }
        String name = uniqueName(du.getFullName() != null ? du.getFullName() : "unit");
        ArrayList<String> categories = new ArrayList<String>();
        int category = du.getCategory();
        if (applianceName == null || category == DiscoveredUnit.CATEGORY_APPLIANCE) {
            categories.add(Unit.CATEGORY_APPLIANCE);
        } else if (category == DiscoveredUnit.CATEGORY_CASCADE || (dc != null && dc.getType() == DiscoveredConnection.TYPE_CASCADE)) {
            categories.add(Unit.CATEGORY_APPLIANCE);
            categories.add(Unit.CATEGORY_CASCADE);
        } else {
            categories.add(Unit.CATEGORY_TARGET_DEVICE);
        }
        entity.put("AvctName", name);
        entity.put("AvctCategory", categories);
        entity.put("AvctAddress", address);
        entity.put("AvctReadCommunity", community);
        entity.put("AvctExtendedProperties", new HashMap(du.getExtProperties()));
        entity.put("AvctIsDefaultName", Boolean.valueOf(du.isDefaultName()));
        entity.put("AvctIsManagable", Boolean.valueOf(du.isManagable()));
        entity.put("AvctController", applianceName != null ? applianceName : name);
        ArrayList connections = new ArrayList();
        if (dc != null) {
            entity.put("AvctParent", parentName);
            connections.add(new UnitConnection(dc.getType(), dc.getOutletIndex(), dc.getOutletIndex(),
                    dc.getPortLabel()).toMap());
        }
        entity.put("AvctUserSideConnections", connections);
        m_entities.put(name, entity);
        stored.put(du, name);
        names.add(name);
        return name;
    }

    private String uniqueName(String name) {
        if (!m_entities.containsKey(name)) {
            return name;
        }
        int n = 2;
        while (m_entities.containsKey(name + " (" + n + ")")) {
            n++;
        }
        return name + " (" + n + ")";
    }

    /** A copy of the unit's entity map, null when unknown. */
    public synchronized Map get(String name) {
        Map entity = m_entities.get(name);
        return entity == null ? null : (Map) copy(entity);
    }

    /** A copy of the appliance entity controlling the unit (the unit's own for an appliance), null when unknown. */
    public synchronized Map controllerOf(String name) {
        Map entity = m_entities.get(name);
        if (entity == null) {
            return null;
        }
        return get((String) entity.get("AvctController"));
    }

    /** All unit names, in the order stored. */
    public synchronized Collection<String> names() {
        return new ArrayList<String>(m_entities.keySet());
    }

    /** Replaces the stored entity of the same AvctName with a copy of entity. */
    public synchronized void update(Map entity) {
        Object name = entity == null ? null : entity.get("AvctName");
        if (name == null || !m_entities.containsKey(name.toString())) {
            throw new IllegalArgumentException("Unknown unit " + name);
        }
        m_entities.put(name.toString(), (Map) copy(entity));
    }

    /** Sets the unit's AvctClassification; null removes it. */
    @SuppressWarnings("unchecked")
    public synchronized void setClassification(String name, String classification) {
        Map entity = m_entities.get(name);
        if (entity == null) {
            throw new IllegalArgumentException("Unknown unit " + name);
        }
        if (classification == null) {
            entity.remove("AvctClassification");
        } else {
            entity.put("AvctClassification", classification);
        }
    }

    /** Copies maps (as HashMap) and lists (as ArrayList) all the way down. */
    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map result = new HashMap();
            for (Object o : ((Map) value).entrySet()) {
                Map.Entry e = (Map.Entry) o;
                result.put(e.getKey(), copy(e.getValue()));
            }
            return result;
        }
        if (value instanceof List) {
            ArrayList result = new ArrayList();
            for (Object o : (List) value) {
                result.add(copy(o));
            }
            return result;
        }
        return value;
    }
}
