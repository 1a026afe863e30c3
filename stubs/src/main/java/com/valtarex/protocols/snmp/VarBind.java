// Stand-in for the host SNMP library's variable binding (an OID and its value).
package com.valtarex.protocols.snmp;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

public class VarBind {

    private final int[] oid;
    private final Variable value;

    /** A binding without value for the named OID ("x", "x.1.2", "x[1][2]" or numeric). */
    public VarBind(String name) throws ExceptionUnknownMibName, ExceptionInvalidIndex {
        this.oid = Mib.NameToOid(name).getOidValue();
        this.value = new Null();
    }

    VarBind(int[] oid, Variable value) {
        this.oid = oid.clone();
        this.value = value;
    }

    /** Name of the instance, e.g. "mib-2.interfaces.ifTable.ifEntry.ifType.2" (accepted by Mib.NameToOid). */
    public String getName() {
        return Mib.OidToName(new AsnObjectIdentifier(oid));
    }

    public int getIntegerValue() throws ExceptionVarBindIncompatibleSyntax {
        if (!(value instanceof Integer32)) {
            throw new ExceptionVarBindIncompatibleSyntax(getName() + " is " + value.getSyntaxString() + ", not Integer");
        }
        return value.toInt();
    }

    public byte[] getOctetStringValue() throws ExceptionVarBindIncompatibleSyntax {
        if (!(value instanceof OctetString)) {
            throw new ExceptionVarBindIncompatibleSyntax(getName() + " is " + value.getSyntaxString() + ", not OctetString");
        }
        return ((OctetString) value).getValue();
    }

    int[] oid() {
        return oid;
    }

    @Override
    public String toString() {
        return getName() + " = " + value;
    }
}
