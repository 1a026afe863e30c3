// Stand-in for the host SNMP library's named MIB reads and writes over a session.
package com.valtarex.protocols.snmp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.snmp4j.PDU;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

import com.valtarex.lib.debug.Trace;

public class MibAccess {

    private static final int GET_BATCH = 20;
    private static final int BULK_REPETITIONS = 25;

    private final SnmpSession session;

    public MibAccess(SnmpSession session) {
        this.session = session;
    }

    /**
     * Reads the names (see Mib for the forms); an empty bracket walks every row below the given
     * prefix. Instances the device lacks are absent from the result, which is in OID order.
     */
    public MibMap get(Set names) throws SnmpOperationException {
        List<int[]> exact = new ArrayList<int[]>();
        List<Mib.Name> walks = new ArrayList<Mib.Name>();
        for (Object o : names) {
            Mib.Name name = parse(String.valueOf(o));
            if (name.isWalk()) {
                walks.add(name);
            } else {
                exact.add(name.instance());
            }
        }
        TreeMap<int[], Variable> found = new TreeMap<int[], Variable>(OID_ORDER);
        try (SnmpSession.Exchange exchange = session.open()) {
            for (int i = 0; i < exact.size(); i += GET_BATCH) {
                PDU pdu = new PDU();
                pdu.setType(PDU.GET);
                for (int[] oid : exact.subList(i, Math.min(exact.size(), i + GET_BATCH))) {
                    pdu.add(new VariableBinding(new OID(oid)));
                }
                PDU response = checked(exchange.send(pdu), "GET");
                for (VariableBinding vb : response.getVariableBindings()) {
                    if (!vb.getVariable().isException()) {
                        found.put(vb.getOid().getValue(), vb.getVariable());
                    }
                }
            }
            for (Mib.Name name : walks) {
                walk(exchange, name, found);
            }
        }
        MibMap result = new MibMap();
        for (Map.Entry<int[], Variable> e : found.entrySet()) {
            result.put(Mib.instanceKey(e.getKey()), MibNode.toValue(e.getValue()));
        }
        return result;
    }

    /** One name's value (a MibMap of rows for a name with "[]"), or null when the device lacks it. */
    public Object get(String name) throws SnmpOperationException {
        java.util.Set<String> names = new java.util.HashSet<String>();
        names.add(name);
        MibMap map = get(names);
        Object value = map.get(name.trim());
        if (value == null && map.size() == 1) {
            value = map.values().iterator().next();
        }
        return value;
    }

    public void set(String name, String value) throws SnmpOperationException {
        Map<String, String> one = new LinkedHashMap<String, String>();
        one.put(name, value);
        set(one);
    }

    /** One SET of all the values, each converted by its object's syntax; a device error throws. */
    public void set(Map<String, String> nameToValue) throws SnmpOperationException {
        PDU pdu = new PDU();
        pdu.setType(PDU.SET);
        List<String> order = new ArrayList<String>();
        for (Map.Entry<String, String> e : nameToValue.entrySet()) {
            Mib.Name name = parse(e.getKey());
            if (name.hasWildcard() || name.node == null) {
                throw new SnmpOperationException("cannot SET " + e.getKey() + ": not one known MIB object instance");
            }
            Variable v;
            try {
                v = name.node.toVariable(e.getValue());
            } catch (RuntimeException ex) {
                throw new SnmpOperationException("value '" + e.getValue() + "' does not fit "
                        + name.node.getName() + " (" + name.node.getSyntax() + ")", ex);
            }
            pdu.add(new VariableBinding(new OID(name.instance()), v));
            order.add(e.getKey());
        }
        if (order.isEmpty()) {
            return;
        }
        Trace.logInfo("MibAccess:set", "SET " + nameToValue + " on " + session.getAddress());
        try (SnmpSession.Exchange exchange = session.open()) {
            PDU response = exchange.send(pdu);
            if (response.getErrorStatus() != 0) {
                int index = response.getErrorIndex();
                String which = index >= 1 && index <= order.size() ? " of " + order.get(index - 1) : "";
                throw new SnmpOperationException("device refused SET" + which + ": "
                        + response.getErrorStatusText() + " (" + response.getErrorStatus() + ")");
            }
        }
    }

    /** GETBULK walk from the name's fixed prefix, keeping the rows its bracket groups match. */
    private void walk(SnmpSession.Exchange exchange, Mib.Name name, Map<int[], Variable> found)
            throws SnmpOperationException {
        OID prefix = new OID(name.fixedPrefix());
        OID current = prefix;
        while (true) {
            PDU pdu = new PDU();
            pdu.setType(PDU.GETBULK);
            pdu.setNonRepeaters(0);
            pdu.setMaxRepetitions(BULK_REPETITIONS);
            pdu.add(new VariableBinding(current));
            PDU response = checked(exchange.send(pdu), "GETBULK");
            if (response.getVariableBindings().isEmpty()) {
                return;
            }
            for (VariableBinding vb : response.getVariableBindings()) {
                OID oid = vb.getOid();
                if (vb.getVariable().isException() || !oid.startsWith(prefix) || oid.compareTo(current) <= 0) {
                    return;
                }
                if (name.matchesRow(oid.getValue())) {
                    found.put(oid.getValue(), vb.getVariable());
                }
                current = oid;
            }
        }
    }

    private static PDU checked(PDU response, String what) throws SnmpOperationException {
        if (response.getErrorStatus() != 0) {
            throw new SnmpOperationException(what + " failed: " + response.getErrorStatusText()
                    + " (" + response.getErrorStatus() + ")");
        }
        return response;
    }

    private static Mib.Name parse(String name) throws SnmpOperationException {
        try {
            return Mib.parse(name);
        } catch (ExceptionUnknownMibName | ExceptionInvalidIndex e) {
            throw new SnmpOperationException(e.getMessage(), e);
        }
    }

    private static final Comparator<int[]> OID_ORDER = new Comparator<int[]>() {
        @Override
        public int compare(int[] a, int[] b) {
            int n = Math.min(a.length, b.length);
            for (int i = 0; i < n; i++) {
                if (a[i] != b[i]) {
                    return Long.compare(a[i] & 0xFFFFFFFFL, b[i] & 0xFFFFFFFFL);
                }
            }
            return Integer.compare(a.length, b.length);
        }
    };
}
