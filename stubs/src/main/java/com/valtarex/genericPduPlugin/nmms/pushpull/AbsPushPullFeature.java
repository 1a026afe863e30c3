// Stand-in for the plug-in framework's push/pull feature base: entity strings to push/pull objects.
package com.valtarex.genericPduPlugin.nmms.pushpull;

import com.valtarex.genericPduPlugin.network.PluginSnmpConnection;
import com.valtarex.genericPduPlugin.nmms.AbsNmmFeature;
import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.pushpull.PushPullObject;
import com.valtarex.genericPduPlugin.services.NmmOperationException;

public abstract class AbsPushPullFeature extends AbsNmmFeature {

    public abstract PushPullObject getPushObject(Unit controller, String entity, String name) throws NmmOperationException;

    public abstract PushPullObject getPullObject(Unit controller, String entity) throws NmmOperationException;

    /**
     * Host entry: pushes name to the entity (e.g. "avctPower[1.2.3]" or "unit[2]") over the
     * controller's connection, then reads it back with the same object and returns what the device
     * now reports.
     */
    public String push(Unit controller, String entity, String name) throws NmmOperationException {
        PushPullObject po = getPushObject(controller, entity, name);
        if (po == null) {
            throw new NmmOperationException("No push object for entity " + entity);
        }
        PluginSnmpConnection conn = new PluginSnmpConnection(controller);
        try {
            po.pushName(conn);
            return po.pullName(conn);
        } finally {
            conn.closeConnection();
        }
    }
}
