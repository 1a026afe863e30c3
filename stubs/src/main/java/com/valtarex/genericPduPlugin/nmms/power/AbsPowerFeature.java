// Stand-in for the plug-in framework's outlet power feature base: sets a control variable at the
// target outlet's index.
package com.valtarex.genericPduPlugin.nmms.power;

import com.valtarex.genericPduPlugin.nmms.AbsNmmFeature;
import com.valtarex.genericPduPlugin.nmms.interfaces.PowerFeatureInterface;
import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.nmms.network.NmmSnmpConnection;
import com.valtarex.genericPduPlugin.services.NmmCommunicationException;
import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.lib.debug.Trace;
import com.valtarex.protocols.snmp.SnmpOperationException;

public abstract class AbsPowerFeature extends AbsNmmFeature implements PowerFeatureInterface {

    /** SETs variable[target outlet index] = value over the controller's SNMP connection. */
    protected void setPowerState(Unit cu, Unit tu, String variable, String value) throws NmmOperationException {
        String idx = tu.getTargetIndex();
        if (idx == null) {
            throw new NmmOperationException("Unit " + tu.getName() + " has no outlet index");
        }
        String name = variable + "[" + idx + "]";
        Trace.logInfo("AbsPowerFeature:setPowerState", name + " = " + value);
        NmmSnmpConnection conn = new NmmSnmpConnection();
        try {
            conn.openConnection(cu);
            conn.getMibAccess().set(name, value);
        } catch (SnmpOperationException e) {
            throw new NmmCommunicationException(e);
        } finally {
            conn.closeConnection();
        }
    }
}
