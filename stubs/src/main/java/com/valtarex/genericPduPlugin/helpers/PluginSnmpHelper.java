// Stand-in for the plug-in framework's one-shot SNMP reads for an entity.
package com.valtarex.genericPduPlugin.helpers;

import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.network.PluginSnmpConnection;
import com.valtarex.genericPduPlugin.services.NmmCommunicationException;
import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.protocols.snmp.SnmpOperationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class PluginSnmpHelper {

    public static final String NO_VALUE = "---";

    private PluginSnmpHelper() {
    }

    private static MibMap read(Map entityMap, List names) throws NmmOperationException {
        PluginSnmpConnection conn = new PluginSnmpConnection(new Unit((Map) null, entityMap));
        try {
            return conn.get(new LinkedHashSet(names));
        } catch (SnmpOperationException e) {
            throw new NmmCommunicationException(e);
        } finally {
            conn.closeConnection();
        }
    }

    /**
     * Reads the named objects from the entity's device (its AvctAddress). Returns a HashMap keyed by
     * the names as requested; a name the device lacks maps to null.
     */
    @SuppressWarnings("unchecked")
    public static Map getMibData(Map entityMap, List names) throws NmmOperationException {
        MibMap data = read(entityMap, names);
        HashMap result = new HashMap();
        for (Object name : names) {
            result.put(name, data.get(name));
        }
        return result;
    }

    /**
     * Reads table columns (names with brackets, e.g. "st4OutletName[1][][]") and returns the rows in
     * walk order: dotted index -> list of the columns' values in the order of names, "---" where a
     * column has no value for that row.
     */
    @SuppressWarnings("unchecked")
    public static Map getMibTableData(Map entityMap, List names) throws NmmOperationException {
        MibMap data = read(entityMap, names);
        List<String> columns = new ArrayList<String>();
        for (Object name : names) {
            String n = name.toString().trim();
            int bracket = n.indexOf('[');
            columns.add(bracket < 0 ? n : n.substring(0, bracket));
        }
        LinkedHashMap<String, List> rows = new LinkedHashMap<String, List>();
        for (Object o : data.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            String key = e.getKey().toString();
            int open = key.indexOf('[');
            int close = key.lastIndexOf(']');
            if (open < 0 || close < open) {
                continue;
            }
            int column = columns.indexOf(key.substring(0, open));
            if (column < 0) {
                continue;
            }
            String index = key.substring(open + 1, close);
            List row = rows.get(index);
            if (row == null) {
                row = new ArrayList();
                for (int i = 0; i < columns.size(); i++) {
                    row.add(NO_VALUE);
                }
                rows.put(index, row);
            }
            row.set(column, e.getValue() == null ? NO_VALUE : e.getValue());
        }
        return rows;
    }
}
