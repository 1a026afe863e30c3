// Stand-in for the host SNMP library's MIB object node (name, OID, syntax, access, enum symbols).
package com.valtarex.protocols.snmp;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;

public class MibNode {

    private final String name;
    private final int[] oid;
    private final String syntax;
    private final String access;
    private final String kind;
    private final Map<String, String> symbols;

    MibNode(String name, int[] oid, String syntax, String access, String kind, Map<String, String> symbols) {
        this.name = name;
        this.oid = oid.clone();
        this.syntax = syntax;
        this.access = access;
        this.kind = kind;
        this.symbols = Collections.unmodifiableMap(new LinkedHashMap<String, String>(symbols));
    }

    /** The node whose OID is the longest prefix of oid (the object of an instance OID), or null. */
    public static MibNode getNode(AsnObjectIdentifier oid) {
        return Mib.findNode(oid.getOidValue());
    }

    public String getName() {
        return name;
    }

    /** Enum symbols: symbol name -> value as String (e.g. "off" -> "2"); empty when none. */
    public Map getSymbols() {
        return symbols;
    }

    public AsnObjectIdentifier getOid() {
        return new AsnObjectIdentifier(oid);
    }

    int[] oidValue() {
        return oid;
    }

    /** Integer, OctetString, ObjectIdentifier, TimeTicks, Gauge, Counter, Counter64, IpAddress. */
    public String getSyntax() {
        return syntax;
    }

    public boolean isScalar() {
        return "scalar".equals(kind);
    }

    boolean isColumn() {
        return "column".equals(kind);
    }

    public boolean isWritable() {
        return "read-write".equals(access);
    }

    /** Converts the text form of a value to this object's syntax (Integer also takes an enum symbol). */
    public Variable toVariable(String text) {
        String value = text == null ? "" : text;
        switch (syntax) {
            case "Integer":
                String symbol = symbolValue(value.trim());
                return new Integer32(Integer.parseInt(symbol != null ? symbol : value.trim()));
            case "OctetString":
                return new OctetString(value.getBytes(StandardCharsets.UTF_8));
            case "ObjectIdentifier":
                return new OID(value.trim());
            case "TimeTicks":
                return new TimeTicks(Long.parseLong(value.trim()));
            case "Gauge":
                return new Gauge32(Long.parseLong(value.trim()));
            case "Counter":
                return new Counter32(Long.parseLong(value.trim()));
            case "Counter64":
                return new Counter64(Long.parseLong(value.trim()));
            case "IpAddress":
                return new IpAddress(value.trim());
            default:
                throw new IllegalArgumentException(name + " has syntax " + syntax + ", which takes no value");
        }
    }

    private String symbolValue(String text) {
        for (Map.Entry<String, String> e : symbols.entrySet()) {
            if (e.getKey().equalsIgnoreCase(text)) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * The library's Java form of a value: Integer (Integer32), String (OctetString as text, or as
     * hex "00:1a:.." when not printable; OID dotted; IpAddress dotted), Long (TimeTicks, Counter,
     * Gauge, Counter64).
     */
    public static Object toValue(Variable v) {
        if (v == null || v.isException()) {
            return null;
        }
        if (v instanceof Integer32) {
            return Integer.valueOf(v.toInt());
        }
        if (v instanceof UnsignedInteger32 || v instanceof Counter64) {
            return Long.valueOf(v.toLong());
        }
        if (v instanceof OctetString) {
            OctetString os = (OctetString) v;
            String text = asText(os.getValue());
            return text != null ? text : os.toHexString();
        }
        return v.toString();
    }

    /** The bytes as UTF-8 text, or null when they are not valid UTF-8 or hold control characters. */
    private static String asText(byte[] bytes) {
        try {
            String text = StandardCharsets.UTF_8.newDecoder()
                    .decode(java.nio.ByteBuffer.wrap(bytes)).toString();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (Character.isISOControl(c) && !Character.isWhitespace(c)) {
                    return null;
                }
            }
            return text;
        } catch (java.nio.charset.CharacterCodingException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return name + "(" + new AsnObjectIdentifier(oid) + ")";
    }
}
