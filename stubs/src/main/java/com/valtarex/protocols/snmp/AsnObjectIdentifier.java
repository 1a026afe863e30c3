// Stand-in for the host SNMP library's object identifier value.
package com.valtarex.protocols.snmp;

import java.util.Arrays;

public class AsnObjectIdentifier {

    private final int[] value;

    public AsnObjectIdentifier(int[] value) {
        this.value = value.clone();
    }

    public int[] getOidValue() {
        return value.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AsnObjectIdentifier && Arrays.equals(value, ((AsnObjectIdentifier) o).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(value[i] & 0xFFFFFFFFL);
        }
        return sb.toString();
    }
}
