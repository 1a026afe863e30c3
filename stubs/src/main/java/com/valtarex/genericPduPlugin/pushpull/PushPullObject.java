// Stand-in for the plug-in framework's push/pull object: a name to write to or read from one
// indexed element of a controller.
package com.valtarex.genericPduPlugin.pushpull;

import com.valtarex.genericPduPlugin.network.PluginSnmpConnection;
import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.services.NmmOperationException;

public abstract class PushPullObject {

    protected String m_name;
    protected String m_index;

    public PushPullObject(Unit cUnit, String name, String index) {
        m_name = name;
        m_index = index;
    }

    public PushPullObject(Unit cUnit, String index) {
        this(cUnit, null, index);
    }

    public String getName() {
        return m_name;
    }

    public abstract void pushName(PluginSnmpConnection conn) throws NmmOperationException;

    public abstract String pullName(PluginSnmpConnection conn) throws NmmOperationException;

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + m_index + " name=" + m_name + "]";
    }
}
