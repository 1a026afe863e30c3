/*
 * Reads and writes a unit's name over SNMP in the same way as the outlet object, but against the
 * st4UnitName column at this object's index. Both methods build one bracketed key, send it through
 * the connection's MIB access, and turn SNMP failures into NmmOperationException after logging
 * them.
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

public class PushPullPduObject extends com.valtarex.genericPduPlugin.pushpull.PushPullPduObject {

	public PushPullPduObject(Unit cUnit, String name, String index) {
		super(cUnit, name, index);
	}

	public PushPullPduObject(Unit cUnit, String index) {
		super(cUnit, index);
	}

	@Override
	public void pushName(PluginSnmpConnection conn) throws NmmOperationException {
		LinkedHashMap<String, String> mibValueMap = new LinkedHashMap<String, String>();
		// With index "1" the key becomes st4UnitName[1], and it maps to the name returned by
		// getName.
		mibValueMap.put("st4UnitName[" + m_index + "]", getName());
		try {
			conn.getMibAccess().set(mibValueMap);
		} catch (SnmpOperationException soe) {
			Trace.logError("ServerTechPlugin", "PushPullOutletObject pushName called", soe);
			// Callers only have to handle NmmOperationException, which receives the SNMP
			// exception.
			throw new NmmOperationException(soe);
		}
	}

	@Override
	public String pullName(PluginSnmpConnection conn) throws NmmOperationException {
		HashSet<String> mibValueSet = new HashSet<String>();
		String key = "st4UnitName[" + m_index + "]";
		mibValueSet.add(key);
		try {
			MibMap map = conn.getMibAccess().get(mibValueSet);
			// The value is cast to String and looked up under the same key that was put in the
			// request set.
			return (String) map.get(key);
		} catch (SnmpOperationException soe) {
			Trace.logError("ServerTechPlugin", "PushPullSpcSocketObject pushName called", soe);
			throw new NmmOperationException(soe);
		}
	}
}
