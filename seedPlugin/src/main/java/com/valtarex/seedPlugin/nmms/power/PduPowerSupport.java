/*
 * Powers a target unit's PDU on, off or cycles it over SNMP, using the mappings in the static PDU
 * description seedPduPlugin.xmlApiPdu. sendPowerCmds first checks whether that description lets
 * the whole PDU take the request and, if it does, tries one set at the PDU index through
 * sendPduPowerCommand. If that set succeeds it returns null. If not, it opens a connection, reads
 * the per-outlet status variable and keeps only the outlets of this PDU through filterIndeces. It
 * then sets each outlet in turn and returns a map of outlet index to "pending" or "failed".
 * getPowerState separately turns an outlet's state and lock strings into numeric codes.
 */
package com.valtarex.seedPlugin.nmms.power;

import com.valtarex.cpg.common.ApplicationException;
import com.valtarex.genericPduPlugin.network.PluginSnmpConnection;
import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.nmms.network.NmmSnmpConnection;
import com.valtarex.genericPduPlugin.nmms.power.AbsPowerPduControl;
import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.lib.debug.Trace;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.seedPlugin.seedPduPlugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Every mapping comes from the static seedPduPlugin.xmlApiPdu, so each call reads whatever PDU
 * description is loaded there at that moment.
 */
public class PduPowerSupport extends AbsPowerPduControl {

	/**
	 * The mappings used treat nState 2 as off, 1 as on and 3 as cycle. Any other value skips the
	 * whole-PDU step and goes to the per-outlet path, where getControlString falls to its on
	 * branch.
	 */
	protected Map sendPowerCmds(Unit cUnit, Unit tUnit, int nState)
			throws NmmOperationException {
		Trace.logInfo("genericPduPlugin:AbsPowerPduControl",
				"sendPowerCmds entered for unit:"
						+ tUnit.getName());
		
		// if the device supports setting power off - send it to the PDU
		if (nState == 2) 
		{
				// The flag is compared with "true".equals, so a null flag or a differently cased
				// value such as "TRUE" skips the whole-PDU attempt.
				String supported = seedPduPlugin.xmlApiPdu
								.getPowerOperationsInformationType()
								.getPDUCapabilitiesInformation()
								.getIsPowerOffSupported();
				if ("true".equals(supported))
				{
						String controlVariable = seedPduPlugin.xmlApiPdu
								.getPowerOperationsInformationType()
								.getPDUOperationsInformation()
								.getPowerOffOperationMapping();
						try
						{
								// The raw mapping is replaced by the name of the expression's
								// first operand. If that lookup throws ApplicationException, the
								// raw mapping string is left in place and used as the variable
								// name.
								controlVariable = seedPduPlugin.xmlApiPdu.getExpressionInfo(controlVariable).getOperandsList().get(0).getName();
						}
						catch (ApplicationException ex)
						{
								Trace.logError("genericPduPlugin:AbsPowerPduControl", "Error finding PCU Off control variable: " + ex);
						}
						// getControlStringPDU returns an empty string when any PDU mapping lookup
						// fails, and that empty value is still sent.
						String controlValue = getControlStringPDU(nState);
						// A null return marks the whole-PDU path, so no per-outlet map is built. A set
						// the PDU refuses falls through to the per-outlet commands below.
						if (sendPduPowerCommand(cUnit, tUnit, controlVariable, controlValue))
							return null; // done
				}
		}
		else if (nState == 1)
		{
				String supported = seedPduPlugin.xmlApiPdu
								.getPowerOperationsInformationType()
								.getPDUCapabilitiesInformation()
								.getIsPowerOnSupported();
				if ("true".equals(supported))
				{
						String controlVariable = seedPduPlugin.xmlApiPdu
								.getPowerOperationsInformationType()
								.getPDUOperationsInformation()
								.getPowerOnOperationMapping();
						try
						{
								controlVariable = seedPduPlugin.xmlApiPdu.getExpressionInfo(controlVariable).getOperandsList().get(0).getName();
						}
						catch (ApplicationException ex)
						{
								Trace.logError("genericPduPlugin:AbsPowerPduControl", "Error finding PDU On control variable: " + ex);
						}
						String controlValue = getControlStringPDU(nState);
						if (sendPduPowerCommand(cUnit, tUnit, controlVariable, controlValue))
							return null; // done
				}
		}
		else if (nState == 3)
		{
				String supported = seedPduPlugin.xmlApiPdu
								.getPowerOperationsInformationType()
								.getPDUCapabilitiesInformation()
								.getIsPowerCycleSupported();
				if ("true".equals(supported))
				{
						String controlVariable = seedPduPlugin.xmlApiPdu
								.getPowerOperationsInformationType()
								.getPDUOperationsInformation()
								.getPowerCycleOperationMapping();
						try
						{
								controlVariable = seedPduPlugin.xmlApiPdu.getExpressionInfo(controlVariable).getOperandsList().get(0).getName();
						}
						catch (ApplicationException ex)
						{
								Trace.logError("genericPduPlugin:AbsPowerPduControl", "Error finding PDU Cycle control variable: " + ex);
						}
						String controlValue = getControlStringPDU(nState);
						if (sendPduPowerCommand(cUnit, tUnit, controlVariable, controlValue))
							return null; // done
				}
		}
		
		
		// Otherwise each outlet of the PDU is set individually; the returned map
		// holds "pending" or "failed" per outlet index.
		HashMap resultsMap = new HashMap();
		
		
		// Used by filterIndeces to keep only the status entries whose index prefix names this PDU.
		String pduIdx = tUnit.getPduIndex();

		Trace.logInfo("genericPduPlugin:AbsPowerPduControl",
				"Getting the port and protocol objects...");
		NmmSnmpConnection conn = new NmmSnmpConnection();
		try
		{
			conn.openConnection(cUnit);
			HashSet hs = new HashSet();

			// get the status variable(s)
			String statusVariable = seedPduPlugin.xmlApiPdu
					.getPowerCollectionInformationType()
					.getPowerPerOutletInformation().getPDUStatus();
			// For a status expression such as "st[3.1]==on", this gives "st[3.1]" for the read and
			// "st" as the name that is stripped from the returned keys.
			String statusVariableWithIndex = getVariableNameWithIndex(statusVariable);
			hs.add(statusVariableWithIndex);
			String statusVariableName = getVariableName(statusVariable);

			// filterIndeces treats the returned map's keys as the variable name followed by a
			// bracketed index.
			MibMap statusMap = conn.get(hs);
			
			// keep only the outlet indices that belong to this PDU
			Set<String> indexSet = filterIndeces(statusMap.keySet(), statusVariableName, pduIdx);
			// outlet control variable
			String controlVariable = getControlVariable();
			// The per-outlet power-on operand is used as the control variable for every state; it
			// is an empty string if that lookup failed.
			Iterator iter = indexSet.iterator();

			while (iter.hasNext())
			{
				String idx = (String)iter.next();


				// set the requested state on this outlet
				try
				{
					// Each outlet is written as controlVariable[idx]. A failed set is recorded as
					// "failed" and the loop goes on to the next outlet.
					conn.getMibAccess().set(
							controlVariable + "[" + idx + "]",
									getControlString(nState));
					resultsMap.put(idx, "pending");
				} catch (Exception ex)
				{
					Trace.logInfo("genericPduPlugin:AbsPowerPduControl",
							"sendPowerCmds, failed on " + idx + " error: "
									+ ex.getMessage());
					resultsMap.put(idx, "failed");
				}
				try
				{
					// Waits 500 ms between outlet sets. If the sleep is interrupted, the interrupt
					// flag is restored and the loop stops, so the outlets not yet reached are left
					// out of the map.
					Thread.sleep(500);
				} catch (Exception e)
				{
					Trace.logInfo("genericPduPlugin:AbsPowerPduControl",
							"sleep on send failed, leaving loop" + e);
					Thread.currentThread().interrupt();
					break;
				}
			}

		} catch (Exception ex)
		{
			// Failures in opening the connection or reading status are wrapped and rethrown. The
			// finally block closes the connection on every path and only logs an error raised
			// while closing.
			throw new NmmOperationException(ex.getMessage(), ex);
		} finally
		{
			try
			{
				conn.closeConnection();
			} catch (Exception ex)
			{
				Trace.logError("genericPduPlugin:AbsPowerPduControl",
						"sendPowerCmds close connection", ex);
			}
		}

		return resultsMap;
	}
	/**
	 * Example with varName "st" and pduIndex "3": key "st[3.1]" becomes "3.1", its prefix "3"
	 * matches, and "3.1" is kept. "st[4.2]" is dropped. "st[7]" has no dot and is kept whatever
	 * pduIndex is. Every occurrence of varName is removed, not only the leading one. pduIndex must
	 * be non-null whenever a key contains a dot after its first character.
	 */
	private Set<String> filterIndeces(Set<String> ids, String varName, String pduIndex){
		Set<String> set = new HashSet<String>();
		Iterator iter = ids.iterator();
		while(iter.hasNext()){
			String idx = (String)iter.next();
			idx = idx.replace(varName, "");
			idx = idx.replace("[", "").replace("]", "");
			int perIdx = idx.indexOf(".");
			if(perIdx > 0){
			String pdu = idx.substring(0, perIdx);
			if (pduIndex.equals(pdu))
				set.add(idx);
			}else	
				set.add(idx);
		}
		return set;
	}

	/**
	 * Returns the first operand name of the outlet power-on mapping, or an empty string after
	 * logging when the expression lookup fails.
	 */
	public String getControlVariable()
	{
		String outletOnMibVariable = seedPduPlugin.xmlApiPdu
				.getPowerOperationsInformationType()
				.getPDUOutletsOperationsInformation()
				.getPowerOnOperationMapping();
		String ret = "";
		try
		{
			ret = seedPduPlugin.xmlApiPdu.getExpressionInfo(
					outletOnMibVariable).getOperandsList().get(0).getName();
		} catch (ApplicationException e)
		{
			Trace.logError("genericPduPlugin:AbsPowerPduControl", e
					.getMessage());
		}
		return ret;
	}

	/**
	 * All three outlet constants are resolved before one is chosen, so a failure in any one
	 * mapping sends even the requested state to the fallback literals "off", "cycle-power" or
	 * "on".
	 */
	public String getControlString(int desiredState)
	{
		String outletOffMibVariable = seedPduPlugin.xmlApiPdu
				.getPowerOperationsInformationType()
				.getPDUOutletsOperationsInformation()
				.getPowerOffOperationMapping();
		String outletOnMibVariable = seedPduPlugin.xmlApiPdu
				.getPowerOperationsInformationType()
				.getPDUOutletsOperationsInformation()
				.getPowerOnOperationMapping();
		String outletCycleMibVariable = seedPduPlugin.xmlApiPdu
				.getPowerOperationsInformationType()
				.getPDUOutletsOperationsInformation()
				.getPowerCycleOperationMapping();
		String mibVarValOff;
		String mibVarValOn;
		String mibVarValCycle;

		try
		{
			//get the value for the Power Off operation
			mibVarValOff = seedPduPlugin.xmlApiPdu
					.getExpressionInfo(outletOffMibVariable)
					.getConstantsList().get(0).getValue();
			// get the value for the Power On operation
			mibVarValOn = seedPduPlugin.xmlApiPdu
					.getExpressionInfo(outletOnMibVariable)
					.getConstantsList().get(0).getValue();
			// get the value for the Power Cycle operation
			mibVarValCycle = seedPduPlugin.xmlApiPdu
					.getExpressionInfo(outletCycleMibVariable)
					.getConstantsList().get(0).getValue();
			// Only 2 and 3 are matched. Every other desiredState, including 0, returns the on
			// value.
			if (desiredState == 2)
			{
				return mibVarValOff;
			} else if (desiredState == 3)
			{
				return mibVarValCycle;
			} else
			{
				return mibVarValOn;
			}
		} catch (ApplicationException e)
		{
			Trace.logError("genericPduPlugin:AbsPowerPduControl",
					"Error in getControlString:" + e);
			if (desiredState == 2)
			{
				return "off";
			} else if (desiredState == 3)
			{
				return "cycle-power";
			} else
			{
				return "on";
			}
		}
	}
	
	/**
	 * Reads the same constants as getControlString but from the whole-PDU mappings, and returns an
	 * empty string instead of literals when any lookup fails.
	 */
	public String getControlStringPDU(int desiredState)
	{
		String outletOffMibVariable = seedPduPlugin.xmlApiPdu
				.getPowerOperationsInformationType()
				.getPDUOperationsInformation()
				.getPowerOffOperationMapping();
		String outletOnMibVariable = seedPduPlugin.xmlApiPdu
				.getPowerOperationsInformationType()
				.getPDUOperationsInformation()
				.getPowerOnOperationMapping();
		String outletCycleMibVariable = seedPduPlugin.xmlApiPdu
				.getPowerOperationsInformationType()
				.getPDUOperationsInformation()
				.getPowerCycleOperationMapping();
		String mibVarValOff;
		String mibVarValOn;
		String mibVarValCycle;

		try
		{
			//get the value for the Power Off operation
			mibVarValOff = seedPduPlugin.xmlApiPdu
					.getExpressionInfo(outletOffMibVariable)
					.getConstantsList().get(0).getValue();
			// get the value for the Power On operation
			mibVarValOn = seedPduPlugin.xmlApiPdu
					.getExpressionInfo(outletOnMibVariable)
					.getConstantsList().get(0).getValue();
			// get the value for the Power Cycle operation
			mibVarValCycle = seedPduPlugin.xmlApiPdu
					.getExpressionInfo(outletCycleMibVariable)
					.getConstantsList().get(0).getValue();
			if (desiredState == 2)
			{
				return mibVarValOff;
			} else if (desiredState == 3)
			{
				return mibVarValCycle;
			} else
			{
				return mibVarValOn;
			}
		} catch (ApplicationException e)
		{
			Trace.logError("genericPduPlugin:AbsPowerPduControl",
					"Error in getControlString:" + e);
			return "";
		}
	}

	/**
	 * Returns the text before the first "[". For example, "st[3.1]==on" gives "st". A value with
	 * no bracket is returned whole.
	 */
	public String getStatusVariable()
	{
		String statusVariable = seedPduPlugin.xmlApiPdu
				.getPowerCollectionInformationType()
				.getPowerPerOutletInformation().getPDUStatus();
		String vars[] = statusVariable.split("\\[");
		return vars[0];
	}
	
	public String getVariableName(String variable){
		String vars[] = variable.split("\\[");
		return vars[0];
	}
	
	// part of the expression before the "==" comparison
	public String getVariableNameWithIndex(String variable){
		// The regex "\\==" matches a literal "==". A string without "==" is returned whole.
		String vars[] = variable.split("\\==");
		return vars[0];
	}

	/**
	 * Reads the same PDUStatus field as getStatusVariable, so it returns the same name.
	 */
	public String getLockedStateVariable()
	{
		String outletLockedMibVariable = seedPduPlugin.xmlApiPdu
				.getPowerCollectionInformationType()
				.getPowerPerOutletInformation()
				.getPDUStatus();
		String vars[] = outletLockedMibVariable.split("\\[");
		return vars[0];
	}

	/**
	 * Only lockedState decides the result: it is true when lockedState equals "locked" in any
	 * case, false for null. idx and state are not read.
	 */
	public boolean isLocked(String idx, String state, String lockedState)
	{
		if (null == lockedState)
			return false;
		return lockedState.equalsIgnoreCase("locked");
	}

	/**
	 * Returns false for states starting with "off-pending-on", and for "on" or "off" when
	 * desiredState asks for the other. Any other state returns true. state must not be null.
	 */
	public boolean inCorrectState(String idx, int desiredState, String state, String lockedState)
	{
		if (state.toLowerCase().startsWith("off-pending-on"))
			return false;
		if ("on".equalsIgnoreCase(state))
		{
			if (desiredState == 1 || desiredState == 3)
			{
				return true;
			}
		} else if ("off".equalsIgnoreCase(state))
		{
			// For "off", only desiredState 2 gives true, so a cycle request (3) on an off outlet
			// returns false.
			if (desiredState == 2)
				return true;
		} else
		{
			return true;
		}
		return false;
	}

	/**
	 * Codes returned are 5 for a state starting with "off-pending-on", 1 or 2 for on or off, and
	 * 12 or 11 when that on or off outlet is also locked. The result is 0 for any other state
	 * string or a null target index.
	 */
	public int getPowerState(Unit controller, Unit target)
			throws NmmOperationException
	{
		int nState = 0;
		PluginSnmpConnection session = null;
		try
		{
			session = new PluginSnmpConnection(controller);
			String outletIdx = target.getTargetIndex();
			if (outletIdx != null)
			{
				// Both variable names are fixed here instead of coming from the XML description,
				// and they are read at the target's outlet index.
				Object state = session.get("lgpPduRcpEntryPwrState[" + outletIdx
						+ "]");
				Object locked = session.get("lgpPduRcpEntryControlLock[" + outletIdx
						+ "]");
				String stateStr = state.toString();
				String lockedState = locked.toString();
				if (stateStr.toLowerCase().startsWith("off-pending-on"))
				{
					nState = 5;
				} else if ("on".equalsIgnoreCase(stateStr))
				{
					nState = 1;
					// The lock value is checked only after the state has matched on or off, and it
					// is compared case-insensitively.
					if (lockedState.equalsIgnoreCase("locked"))
					{
						nState = 12;
					}
				} else if ("off".equalsIgnoreCase(stateStr))
				{
					nState = 2;
					if (lockedState.equalsIgnoreCase("locked"))
					{
						nState = 11;
					}
				}
			}
		} catch (Exception ex)
		{
			Trace.logError("liebertRackPduTargetPowerSupport:getPowerState",
					"Error Establishing a network session"
							+ controller.getName(), ex);
			// Any failure during the session or the reads is logged and rethrown wrapped. A
			// failure while closing the session is ignored.
			throw new NmmOperationException(ex);
		} finally
		{
			if (session != null)
			{
				try
				{
					session.closeConnection();
				} catch (Exception ex)
				{
				}
			}
		}

		return nState;
	}

	/**
	 * Writes controlVariable at the PDU index. Returns false when the set fails, so sendPowerCmds
	 * falls back to the per-outlet commands. Only connection failures are thrown.
	 */
	private boolean sendPduPowerCommand(Unit cUnit, Unit tUnit, String controlVariable, String controlValue) throws NmmOperationException
	{
		String pduIdx = tUnit.getPduIndex();

		NmmSnmpConnection conn = new NmmSnmpConnection();
		try
		{
			conn.openConnection(cUnit);
			try
			{
				// The value is set at the PDU index: controlVariable "pc" with pduIdx "3" writes
				// "pc[3]". The early return false still passes through finally, so the connection
				// is closed.
				conn.getMibAccess().set(controlVariable + "[" + pduIdx + "]", controlValue);
			} catch (Exception ex)
			{
				Trace.logInfo("genericPduPlugin:AbsPowerPduControl", "sendPowerCmds, failed on " + pduIdx + " error: " + ex.getMessage());
				return false;
			}

		} catch (Exception ex)
		{
			// Reached only when opening the connection fails, since set failures are caught by the
			// inner block.
			throw new NmmOperationException(ex.getMessage(), ex);
		} finally
		{
			try
			{
				conn.closeConnection();
			} catch (Exception ex)
			{
				Trace.logError("genericPduPlugin:AbsPowerPduControl", "sendPowerCmds close connection", ex);
			}
		}

		return true;

	}
}
