// Stand-in for the host SNMP library's MIB registry: loads MIB XML files and resolves names to OIDs.
package com.valtarex.protocols.snmp;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.valtarex.lib.debug.Trace;

/**
 * MIB XML format (root element "mib"):
 * <pre>
 * &lt;object name="st4OutletControlAction" oid="1.3.6.1.4.1.99999.2.6.1.1.5" syntax="Integer"
 *         access="read-write" kind="column"&gt;
 *   &lt;symbol name="none" value="0"/&gt; ...
 * &lt;/object&gt;
 * </pre>
 * kind is "scalar" (instance .0), "column" (instance = index) or "notification".
 */
public class Mib {

    private static final Map<String, MibNode> byName = new LinkedHashMap<String, MibNode>();
    private static final Map<AsnObjectIdentifier, MibNode> byOid = new HashMap<AsnObjectIdentifier, MibNode>();

    /** Adds the objects of one MIB XML file; an object already known by name is replaced. */
    public static void load(InputStream mibXml) {
        int count = 0;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            Document doc = factory.newDocumentBuilder().parse(mibXml);
            NodeList objects = doc.getDocumentElement().getElementsByTagName("object");
            for (int i = 0; i < objects.getLength(); i++) {
                Element e = (Element) objects.item(i);
                Map<String, String> symbols = new LinkedHashMap<String, String>();
                NodeList symbolList = e.getElementsByTagName("symbol");
                for (int j = 0; j < symbolList.getLength(); j++) {
                    Element s = (Element) symbolList.item(j);
                    symbols.put(s.getAttribute("name").trim(), s.getAttribute("value").trim());
                }
                String kind = e.getAttribute("kind").trim();
                String access = e.getAttribute("access").trim();
                MibNode node = new MibNode(e.getAttribute("name").trim(), parseOid(e.getAttribute("oid")),
                        e.getAttribute("syntax").trim(), access.isEmpty() ? "read-only" : access,
                        kind.isEmpty() ? "column" : kind, symbols);
                add(node);
                count++;
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException("cannot read MIB XML: " + ex.getMessage(), ex);
        }
        Trace.logInfo("Mib:load", "loaded " + count + " MIB objects");
    }

    private static synchronized void add(MibNode node) {
        MibNode old = byName.remove(node.getName());
        if (old != null) {
            byOid.remove(old.getOid());
        }
        byName.put(node.getName(), node);
        byOid.put(node.getOid(), node);
    }

    /** Name ("x", "x.1.2", "x[1][2]", "x[1.2]") or numeric dotted OID to an OID. */
    public static AsnObjectIdentifier NameToOid(String name) throws ExceptionUnknownMibName, ExceptionInvalidIndex {
        Name n = parse(name);
        if (n.hasWildcard()) {
            throw new ExceptionInvalidIndex("an empty index names no single OID: " + name);
        }
        return new AsnObjectIdentifier(n.fixedPrefix());
    }

    /** Count of leading sub-identifiers the two OIDs have in common. */
    public static int OidCompare(AsnObjectIdentifier a, AsnObjectIdentifier b) {
        int[] x = a.getOidValue();
        int[] y = b.getOidValue();
        int i = 0;
        while (i < x.length && i < y.length && x[i] == y[i]) {
            i++;
        }
        return i;
    }

    /** "name.suffix" of the object holding oid (e.g. "...ifType.2"), or the dotted OID if none does. */
    public static String OidToName(AsnObjectIdentifier oid) {
        int[] v = oid.getOidValue();
        MibNode node = findNode(v);
        if (node == null) {
            return oid.toString();
        }
        int[] suffix = Arrays.copyOfRange(v, node.oidValue().length, v.length);
        return suffix.length == 0 ? node.getName() : node.getName() + "." + new AsnObjectIdentifier(suffix);
    }

    /** The MibMap key of an instance: scalar by plain name, column instance as name[dotted index]. */
    static String instanceKey(int[] oid) {
        MibNode node = findNode(oid);
        if (node == null) {
            return new AsnObjectIdentifier(oid).toString();
        }
        int[] suffix = Arrays.copyOfRange(oid, node.oidValue().length, oid.length);
        if (suffix.length == 0 || (node.isScalar() && suffix.length == 1 && suffix[0] == 0)) {
            return node.getName();
        }
        return node.getName() + "[" + new AsnObjectIdentifier(suffix) + "]";
    }

    static synchronized MibNode findNode(int[] oid) {
        for (int len = oid.length; len > 0; len--) {
            MibNode node = byOid.get(new AsnObjectIdentifier(Arrays.copyOf(oid, len)));
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    static synchronized MibNode nodeByName(String name) {
        return byName.get(name);
    }

    /**
     * Parses a name: base ("x", "x.1.2" or a numeric OID) followed by bracket groups, each
     * "[i]", "[i.j]" or "[]" (empty = any row).
     */
    static Name parse(String rawName) throws ExceptionUnknownMibName, ExceptionInvalidIndex {
        if (rawName == null || rawName.trim().isEmpty()) {
            throw new ExceptionUnknownMibName("empty MIB name");
        }
        String name = rawName.trim();
        int bracket = name.indexOf('[');
        String base = bracket < 0 ? name : name.substring(0, bracket).trim();
        List<int[]> groups = new ArrayList<int[]>();
        if (bracket >= 0) {
            String rest = name.substring(bracket);
            while (!rest.isEmpty()) {
                int close = rest.indexOf(']');
                if (rest.charAt(0) != '[' || close < 0) {
                    throw new ExceptionInvalidIndex("bad brackets in " + name);
                }
                String inside = rest.substring(1, close).trim();
                groups.add(inside.isEmpty() ? null : parseIndex(inside, name));
                rest = rest.substring(close + 1).trim();
            }
        }

        MibNode node;
        int[] baseOid;
        if (base.matches("\\.?\\d+(\\.\\d+)*")) {
            baseOid = parseIndex(base.startsWith(".") ? base.substring(1) : base, name);
            node = findNode(baseOid);
        } else {
            String objectName = base;
            List<String> suffix = new ArrayList<String>();
            node = nodeByName(objectName);
            while (node == null) {
                int dot = objectName.lastIndexOf('.');
                if (dot < 0 || !objectName.substring(dot + 1).matches("\\d+")) {
                    throw new ExceptionUnknownMibName("unknown MIB name: " + base);
                }
                suffix.add(0, objectName.substring(dot + 1));
                objectName = objectName.substring(0, dot);
                node = nodeByName(objectName);
            }
            int[] nodeOid = node.oidValue();
            baseOid = Arrays.copyOf(nodeOid, nodeOid.length + suffix.size());
            for (int i = 0; i < suffix.size(); i++) {
                baseOid[nodeOid.length + i] = parseSubId(suffix.get(i), name);
            }
        }
        return new Name(name, node, baseOid, groups);
    }

    private static int[] parseIndex(String dotted, String name) throws ExceptionInvalidIndex {
        String[] parts = dotted.split("\\.", -1);
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = parseSubId(parts[i].trim(), name);
        }
        return result;
    }

    private static int parseSubId(String part, String name) throws ExceptionInvalidIndex {
        try {
            long v = Long.parseLong(part);
            if (v < 0 || v > 0xFFFFFFFFL) {
                throw new NumberFormatException();
            }
            return (int) v;
        } catch (NumberFormatException e) {
            throw new ExceptionInvalidIndex("invalid index '" + part + "' in " + name);
        }
    }

    private static int[] parseOid(String dotted) {
        String s = dotted.trim();
        if (s.startsWith(".")) {
            s = s.substring(1);
        }
        String[] parts = s.split("\\.");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = (int) Long.parseLong(parts[i]);
        }
        return result;
    }

    /** A parsed name: object, OID of base and instance suffix, and the bracket groups (null = "[]"). */
    static final class Name {
        final String text;
        final MibNode node;
        final int[] base;
        final List<int[]> groups;

        Name(String text, MibNode node, int[] base, List<int[]> groups) {
            this.text = text;
            this.node = node;
            this.base = base;
            this.groups = groups;
        }

        boolean hasWildcard() {
            return groups.contains(null);
        }

        /** base plus every bracket group before the first empty one. */
        int[] fixedPrefix() {
            List<Integer> ids = new ArrayList<Integer>();
            for (int id : base) {
                ids.add(id);
            }
            for (int[] g : groups) {
                if (g == null) {
                    break;
                }
                for (int id : g) {
                    ids.add(id);
                }
            }
            int[] result = new int[ids.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = ids.get(i);
            }
            return result;
        }

        /** The single instance named (scalar without suffix gets .0); only when hasWildcard() is false. */
        int[] instance() {
            int[] oid = fixedPrefix();
            if (node != null && node.isScalar() && Arrays.equals(oid, node.oidValue())) {
                oid = Arrays.copyOf(oid, oid.length + 1);
            }
            return oid;
        }

        /** A column named without any index reads the whole column. */
        boolean isWalk() {
            if (hasWildcard()) {
                return true;
            }
            return node != null && node.isColumn() && Arrays.equals(fixedPrefix(), node.oidValue());
        }

        /** For a walk: does the row suffix (after fixedPrefix) fit the groups after the first "[]"? */
        boolean matchesRow(int[] oid) {
            int pos = fixedPrefix().length;
            int first = groups.indexOf(null);
            if (first < 0) {
                return true;
            }
            boolean concrete = false;
            for (int i = first; i < groups.size(); i++) {
                concrete |= groups.get(i) != null;
            }
            if (!concrete) {
                return true;
            }
            for (int i = first; i < groups.size(); i++) {
                int[] g = groups.get(i);
                if (g == null) {
                    pos++;
                } else {
                    for (int id : g) {
                        if (pos >= oid.length || oid[pos] != id) {
                            return false;
                        }
                        pos++;
                    }
                }
            }
            return pos == oid.length;
        }
    }
}
