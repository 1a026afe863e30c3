// Stand-in for the plug-in framework's whole-PDU power feature base: on/off/cycle become
// sendPowerCmds with state 1/2/3.
package com.valtarex.genericPduPlugin.nmms.power;

import com.valtarex.genericPduPlugin.nmms.AbsNmmFeature;
import com.valtarex.genericPduPlugin.nmms.interfaces.PowerFeatureInterface;
import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.lib.debug.Trace;

import java.util.Map;

public abstract class AbsPowerPduControl extends AbsNmmFeature implements PowerFeatureInterface {

    public static final int STATE_ON = 1;
    public static final int STATE_OFF = 2;
    public static final int STATE_CYCLE = 3;

    /**
     * Sends the power command for the target PDU. Returns null when one command covered the whole
     * PDU, otherwise the per-outlet results (outlet index to "pending" or "failed").
     */
    protected abstract Map sendPowerCmds(Unit controller, Unit target, int state) throws NmmOperationException;

    public void powerOn(Unit controller, Unit target) throws NmmOperationException {
        report(target, STATE_ON, sendPowerCmds(controller, target, STATE_ON));
    }

    public void powerOff(Unit controller, Unit target) throws NmmOperationException {
        report(target, STATE_OFF, sendPowerCmds(controller, target, STATE_OFF));
    }

    public void powerCycle(Unit controller, Unit target) throws NmmOperationException {
        report(target, STATE_CYCLE, sendPowerCmds(controller, target, STATE_CYCLE));
    }

    private void report(Unit target, int state, Map results) {
        if (results == null) {
            Trace.logInfo("AbsPowerPduControl", "state " + state + " sent to PDU " + target.getName());
            return;
        }
        Trace.logInfo("AbsPowerPduControl", "state " + state + " per outlet of " + target.getName() + ": " + results);
        for (Object idx : results.keySet()) {
            if ("failed".equals(results.get(idx))) {
                Trace.logError("AbsPowerPduControl", "outlet " + idx + " of " + target.getName()
                        + " refused power state " + state);
            }
        }
    }
}
