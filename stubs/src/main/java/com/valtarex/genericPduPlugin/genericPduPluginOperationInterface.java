// Stand-in for the plug-in framework's operation interface: operation support and power operations
// through the NMM's power features.
package com.valtarex.genericPduPlugin;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.genericPduPlugin.nmms.interfaces.PowerFeatureInterface;
import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.lib.debug.Trace;

import java.util.Map;

public abstract class genericPduPluginOperationInterface {

    protected genericPduPlugin m_plugin;

    public genericPduPluginOperationInterface(genericPduPlugin plugin) {
        m_plugin = plugin;
    }

    public abstract boolean isOperationSupportedByElement(String operationId, Map entityMap) throws DSViewException;

    public abstract void performOperation(Map controllerMap, Map targetMap, String operationId) throws DSViewException;

    /**
     * Whole-PDU power: genericPduPowerOn/Off/Cycle on the target PDU (appliance or cascaded unit)
     * through the NMM feature "PduPower".
     */
    public void performPmdPower(Map controllerMap, Map targetMap, String operationId) throws DSViewException {
        performPower(controllerMap, targetMap, "PduPower", "genericPdu", operationId);
    }

    /** Outlet power: avctPowerOn/Off/Cycle on the target outlet through the NMM feature "Power". */
    public void performTargetPower(Map controllerMap, Map targetMap, String operationId) throws DSViewException {
        performPower(controllerMap, targetMap, "Power", "avct", operationId);
    }

    /** Runs prefix + PowerOn/PowerOff/PowerCycle through the named power feature. */
    private void performPower(Map controllerMap, Map targetMap, String feature, String prefix, String operationId)
            throws DSViewException {
        Trace.logInfo("genericPduPluginOperationInterface:" + feature, operationId);
        try {
            Unit controller = new Unit(controllerMap);
            Unit target = new Unit(controller.getNmm(), targetMap);
            PowerFeatureInterface power = (PowerFeatureInterface) controller.getNmm().getFeatureInterface(feature);
            if ((prefix + "PowerOn").equals(operationId)) {
                power.powerOn(controller, target);
            } else if ((prefix + "PowerOff").equals(operationId)) {
                power.powerOff(controller, target);
            } else if ((prefix + "PowerCycle").equals(operationId)) {
                power.powerCycle(controller, target);
            } else {
                throw new DSViewException("Unknown " + feature + " operation " + operationId, null);
            }
        } catch (NmmOperationException e) {
            throw new DSViewException(feature + " operation " + operationId + " failed", e);
        }
    }
}
