// Stand-in for the host SNMP library's list of variable bindings in a response.
package com.valtarex.protocols.snmp;

import java.util.ArrayList;
import java.util.List;

public class VarBindList {

    private final List<VarBind> list;

    VarBindList(List<VarBind> list) {
        this.list = new ArrayList<VarBind>(list);
    }

    public VarBind varbindAt(int i) {
        return list.get(i);
    }

    public int size() {
        return list.size();
    }
}
