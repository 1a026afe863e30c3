package com.valtarex.seedPlugin.nmms.power;

import com.valtarex.cpg.common.ApplicationException;
import com.valtarex.genericPduPlugin.controllers.BaseController;
import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.nmms.power.AbsPowerFeature;
import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.lib.debug.Trace;
import com.valtarex.seedPlugin.seedPduPlugin;

/**
 * Outlet-level power control. Each operation takes both the variable and the value from its own
 * mapping expression in the PDU XML description.
 */
public class PduTargetPowerSupport extends AbsPowerFeature {

	/**
	 * Short class name used as the trace context for every log line in this class.
	 */
	private final String TRACE_CONTEXT = BaseController.getShortClassName(this);
	
	/**
	 * Turns power on at the desired outlet using the power operation
	 * mapping from the plugin's PDU XML description.
	 * 
	 * @param cu
	 *            controller unit.
	 * @param tu
	 *            target (power chain) unit.
	 * @throws NmmOperationException
	 *             if an error occurs.
	 */
	public void powerOn(Unit cu, Unit tu) throws NmmOperationException {
		try {

			// get the MIB variable that is associated with the power on state
			String outletOnMibVariable = seedPduPlugin.xmlApiPdu.getPowerOperationsInformationType().getPDUOutletsOperationsInformation().getPowerOnOperationMapping();
			// The variable is the first operand and the value the first constant of the same
			// expression. For example, "var==value" sets var to value.
			String mibVar = seedPduPlugin.xmlApiPdu.getExpressionInfo(outletOnMibVariable).getOperandsList().get(0).getName();
			String mibVarVal = seedPduPlugin.xmlApiPdu.getExpressionInfo(outletOnMibVariable).getConstantsList().get(0).getValue();

			setPowerState(cu, tu, mibVar, mibVarVal);
		} catch (ApplicationException e) {
			Trace.logError(TRACE_CONTEXT, "Error in powerOn", e);
			// The new exception carries only the message text; the full cause goes to the log
			// above.
			throw new NmmOperationException("Error setting outlet power on: " + e);
		}
	}

	/**
	 * Turns power off at the desired outlet using the power operation
	 * mapping from the plugin's PDU XML description.
	 * 
	 * @param cu
	 *            controller unit.
	 * @param tu
	 *            target (power chain) unit.
	 * @throws NmmOperationException
	 *             if an error occurs.
	 */
	public void powerOff(Unit cu, Unit tu) throws NmmOperationException {
		try {

			// get the MIB variable that is associated with the power off state
			String outletOffMibVariable = seedPduPlugin.xmlApiPdu.getPowerOperationsInformationType().getPDUOutletsOperationsInformation().getPowerOffOperationMapping();
			// Same variable and value lookup as powerOn, using the outlet power-off mapping.
			String mibVar = seedPduPlugin.xmlApiPdu.getExpressionInfo(outletOffMibVariable).getOperandsList().get(0).getName();
			String mibVarVal = seedPduPlugin.xmlApiPdu.getExpressionInfo(outletOffMibVariable).getConstantsList().get(0).getValue();

			setPowerState(cu, tu, mibVar, mibVarVal);
		} catch (ApplicationException e) {
			Trace.logError(TRACE_CONTEXT, "Error in powerOff", e);
			throw new NmmOperationException("Error setting outlet power off: " + e);
		}
	}

	/**
	 * Cycles power at the desired outlet using the power operation
	 * mapping from the plugin's PDU XML description.
	 * 
	 * @param cu
	 *            controller unit.
	 * @param tu
	 *            target (power chain) unit.
	 * @throws NmmOperationException
	 *             if an error occurs.
	 */
	public void powerCycle(Unit cu, Unit tu) throws NmmOperationException {
		try {

			// get the MIB variable that is associated with the power cycle operation
			String outletCycleMibVariable = seedPduPlugin.xmlApiPdu.getPowerOperationsInformationType().getPDUOutletsOperationsInformation().getPowerCycleOperationMapping();
			// Same variable and value lookup as powerOn, using the outlet power-cycle mapping.
			String mibVar = seedPduPlugin.xmlApiPdu.getExpressionInfo(outletCycleMibVariable).getOperandsList().get(0).getName();
			String mibVarVal = seedPduPlugin.xmlApiPdu.getExpressionInfo(outletCycleMibVariable).getConstantsList().get(0).getValue();

			setPowerState(cu, tu, mibVar, mibVarVal);
		} catch (ApplicationException e) {
			Trace.logError(TRACE_CONTEXT, "Error in powerCycle", e);
			throw new NmmOperationException("Error cycling outlet power: " + e);
		}
	}

	/**
	 * Not implemented: logs an informational message saying that it was
	 * called and always throws.
	 * 
	 * @param controller
	 *            controller unit.
	 * @param target
	 *            target (power chain) unit.
	 * @throws NmmOperationException
	 *             always.
	 */
	public int getPowerState(Unit controller, Unit target)
			throws NmmOperationException {
		Trace.logInfo(TRACE_CONTEXT,
				"getPowerState called.  Not implemented.  Not expected.");
		// Thrown without a message or cause, so callers see only the exception type.
		throw new NmmOperationException();
	}
}
