/*
 * Reads and writes an outlet's name on the device over SNMP, overriding the generic push/pull
 * outlet object so both directions use the st4OutletName column at this object's index. pushName
 * sends the current name in a one-entry set, and pullName requests the same key and returns its
 * value. SNMP failures are logged and rethrown as NmmOperationException.
 */
package com.valtarex.seedPlugin.nmms.pushpull;

import com.valtarex.genericPduPlugin.network.PluginSnmpConnection;
import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.lib.debug.Trace;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.protocols.snmp.SnmpOperationException;

import java.util.HashSet;
import java.util.LinkedHashMap;

public class PushPullOutletObject extends com.valtarex.genericPduPlugin.pushpull.PushPullOutletObject {

	public PushPullOutletObject(Unit cUnit, String name, String index) {
		super(cUnit, name, index);
	}

	public PushPullOutletObject(Unit cUnit, String index) {
		super(cUnit, index);
	}

	@Override
	public void pushName(PluginSnmpConnection conn) throws NmmOperationException {
		LinkedHashMap<String, String> mibValueMap = new LinkedHashMap<String, String>();
		// The key is the column name with the index in brackets, so index "3" gives
		// st4OutletName[3].
		mibValueMap.put("st4OutletName[" + m_index + "]", getName());
		try {
			conn.getMibAccess().set(mibValueMap);
		} catch (SnmpOperationException soe) {
			Trace.logError("ServerTechPlugin", "PushPullOutletObject pushName called", soe);
			throw new NmmOperationException(soe);
		}
	}

	@Override
	public String pullName(PluginSnmpConnection conn) throws NmmOperationException {
		HashSet<String> mibValueSet = new HashSet<String>();
		String key = "st4OutletName[" + m_index + "]";
		mibValueSet.add(key);
		try {
			MibMap map = conn.getMibAccess().get(mibValueSet);
			// The lookup reuses the exact key string that was requested, so the two must stay
			// identical for the value to be found.
			return (String) map.get(key);
		} catch (SnmpOperationException soe) {
			Trace.logError("ServerTechPlugin", "PushPullSpcSocketObject pushName called", soe);
			throw new NmmOperationException(soe);
		}
	}
}
