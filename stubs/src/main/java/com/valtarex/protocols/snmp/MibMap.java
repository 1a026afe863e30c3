// Stand-in for the host SNMP library's result map of a MIB read (name[index] -> value).
package com.valtarex.protocols.snmp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keys: scalars by plain name ("mib-2.system.sysName"), column instances as "x[dotted index]"
 * ("st4OutletName[1.1.2]"). Values: Integer, String or Long. Raw type on purpose, so that callers
 * may use it as Map&lt;String,Integer&gt; or LinkedHashMap.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class MibMap extends LinkedHashMap {

    /**
     * Besides exact keys: "x[i][j]" is looked up as "x[i.j]", "x.0" as "x", and a key ending in
     * "[]" ("x[]", "x[i][]") answers a new MibMap of the matching rows keyed "[dotted index]".
     */
    @Override
    public Object get(Object key) {
        if (!(key instanceof String)) {
            return super.get(key);
        }
        String name = ((String) key).trim();
        Object exact = super.get(name);
        if (exact != null) {
            return exact;
        }
        int bracket = name.indexOf('[');
        if (bracket < 0) {
            return name.endsWith(".0") ? super.get(name.substring(0, name.length() - 2)) : null;
        }
        String base = name.substring(0, bracket).trim();
        StringBuilder index = new StringBuilder();
        boolean wildcard = false;
        for (String group : name.substring(bracket + 1).split("\\[")) {
            String inside = group.replace("]", "").trim();
            if (inside.isEmpty()) {
                wildcard = true;
                continue;
            }
            if (wildcard) {
                return null;
            }
            if (index.length() > 0) {
                index.append('.');
            }
            index.append(inside);
        }
        if (!wildcard) {
            return super.get(base + "[" + index + "]");
        }
        String prefix = base + "[" + (index.length() > 0 ? index + "." : "");
        MibMap rows = new MibMap();
        for (Object o : entrySet()) {
            Map.Entry e = (Map.Entry) o;
            String k = (String) e.getKey();
            if (k.startsWith(prefix) && k.endsWith("]")) {
                rows.put(k.substring(base.length()), e.getValue());
            }
        }
        return rows;
    }
}
