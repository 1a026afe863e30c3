// Stand-in for the plug-in framework's push/pull object of a PDU unit.
package com.valtarex.genericPduPlugin.pushpull;

import com.valtarex.genericPduPlugin.nmms.model.Unit;

public abstract class PushPullPduObject extends PushPullObject {

    public PushPullPduObject(Unit cUnit, String name, String index) {
        super(cUnit, name, index);
    }

    public PushPullPduObject(Unit cUnit, String index) {
        super(cUnit, index);
    }
}
