// Stand-in for the plug-in framework's NMM descriptor: supported ids, feature classes and properties
// read from an NMM XML file, plus the registry of loaded NMMs.
package com.valtarex.genericPduPlugin.services;

import com.valtarex.genericPduPlugin.nmms.AbsNmmFeature;
import com.valtarex.lib.debug.Trace;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * NMM file format:
 * <pre>
 * &lt;nmm name="seedPdu"&gt;
 *   &lt;id protocol="snmp" value="1.3.6.1.4.1.99999.1.1"/&gt;
 *   &lt;feature name="Discover" class="com.example.DiscoverSupport"/&gt;
 *   &lt;property name="rebootOid" value="st4SystemReboot"/&gt;
 * &lt;/nmm&gt;
 * </pre>
 */
public class Nmm {

    /** Loaded NMMs by name, in load order. */
    private static final Map<String, Nmm> s_registry = new LinkedHashMap<String, Nmm>();

    private final String m_name;
    private final Map<String, Set<String>> m_ids = new HashMap<String, Set<String>>();
    private final Map<String, String> m_featureClasses = new LinkedHashMap<String, String>();
    private final Map<String, Object> m_features = new HashMap<String, Object>();
    private final Properties m_properties = new Properties();
    private final ClassLoader m_loader;

    private Nmm(String name, ClassLoader loader) {
        m_name = name;
        m_loader = loader;
    }

    /**
     * Reads an NMM file and registers it (an NMM of the same name is replaced). Feature classes are
     * created later with the given class loader (the plug-in's).
     */
    public static Nmm load(InputStream nmmXml, ClassLoader loader) throws NmmOperationException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setExpandEntityReferences(false);
            Document doc = dbf.newDocumentBuilder().parse(nmmXml);
            Element root = doc.getDocumentElement();
            String name = root.getAttribute("name");
            if (name.isEmpty()) {
                throw new NmmOperationException("NMM file without a name");
            }
            Nmm nmm = new Nmm(name, loader);
            NodeList ids = root.getElementsByTagName("id");
            for (int i = 0; i < ids.getLength(); i++) {
                Element id = (Element) ids.item(i);
                String protocol = id.getAttribute("protocol");
                Set<String> set = nmm.m_ids.get(protocol);
                if (set == null) {
                    set = new LinkedHashSet<String>();
                    nmm.m_ids.put(protocol, set);
                }
                set.add(id.getAttribute("value").trim());
            }
            NodeList features = root.getElementsByTagName("feature");
            for (int i = 0; i < features.getLength(); i++) {
                Element f = (Element) features.item(i);
                nmm.m_featureClasses.put(f.getAttribute("name"), f.getAttribute("class").trim());
            }
            NodeList props = root.getElementsByTagName("property");
            for (int i = 0; i < props.getLength(); i++) {
                Element p = (Element) props.item(i);
                nmm.m_properties.setProperty(p.getAttribute("name"), p.getAttribute("value"));
            }
            synchronized (s_registry) {
                s_registry.put(name, nmm);
            }
            Trace.logInfo("Nmm:load", "Loaded NMM " + name + " ids=" + nmm.m_ids + " features="
                    + nmm.m_featureClasses.keySet());
            return nmm;
        } catch (NmmOperationException e) {
            throw e;
        } catch (Exception e) {
            throw new NmmOperationException("Unable to read NMM file", e);
        }
    }

    /** All loaded NMMs, in load order. */
    public static List<Nmm> getLoadedNmms() {
        synchronized (s_registry) {
            return new ArrayList<Nmm>(s_registry.values());
        }
    }

    /** The loaded NMM whose ids for the protocol contain id, or null. */
    public static Nmm findById(String protocol, String id) {
        for (Nmm nmm : getLoadedNmms()) {
            Set<String> ids = nmm.getIds(protocol);
            if (ids != null && ids.contains(id)) {
                return nmm;
            }
        }
        return null;
    }

    /**
     * The NMM for an entity: by the entity's "sysObjectId" when it has one; otherwise, or when no
     * NMM lists it, the only loaded NMM; null when that does not decide.
     */
    public static Nmm findForEntity(Map entityMap) {
        if (entityMap != null && entityMap.get("sysObjectId") != null) {
            Nmm nmm = findById("snmp", entityMap.get("sysObjectId").toString());
            if (nmm != null) {
                return nmm;
            }
        }
        List<Nmm> loaded = getLoadedNmms();
        return loaded.size() == 1 ? loaded.get(0) : null;
    }

    /** The supported ids for a protocol (e.g. "snmp" gives sysObjectIDs), null for an unknown protocol. */
    public Set<String> getIds(String protocol) {
        Set<String> ids = m_ids.get(protocol);
        return ids == null ? null : Collections.unmodifiableSet(ids);
    }

    /** A copy of the NMM's properties. */
    public Properties getProperties() {
        Properties copy = new Properties();
        copy.putAll(m_properties);
        return copy;
    }

    /**
     * The feature object for a name: created on first use from the class the NMM file names, with the
     * plug-in's class loader, given this NMM, then cached.
     */
    public synchronized Object getFeatureInterface(String featureName) throws NmmOperationException {
        Object feature = m_features.get(featureName);
        if (feature != null) {
            return feature;
        }
        String className = m_featureClasses.get(featureName);
        if (className == null) {
            throw new NmmOperationException("NMM " + m_name + " has no feature " + featureName);
        }
        try {
            ClassLoader loader = m_loader != null ? m_loader : Nmm.class.getClassLoader();
            Class<?> c = Class.forName(className, true, loader);
            feature = c.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new NmmOperationException("Unable to create feature " + featureName + " (" + className + ")", e);
        }
        if (feature instanceof AbsNmmFeature) {
            ((AbsNmmFeature) feature).setNmm(this);
        }
        m_features.put(featureName, feature);
        return feature;
    }

    @Override
    public String toString() {
        return "Nmm[" + m_name + "]";
    }
}
