/*
 * Pushes and pulls a tower's name over SNMP, using the MIB variable towerName indexed by the
 * inherited m_index. It works the same way as the outlet counterpart: pushName sends one set of
 * the current name, and pullName sends one get and returns the result without caching it. SNMP
 * failures are logged and rethrown as NmmOperationException.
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

public class PushPullPduObject extends com.valtarex.genericPduPlugin.pushpull.PushPullPduObject
{
    public PushPullPduObject(Unit cUnit, String name, String index)
    {
        super(cUnit, name, index);
    }

    public PushPullPduObject(Unit cUnit, String index)
    {
        super(cUnit, index);
    }
    

    public void pushName(PluginSnmpConnection conn) throws NmmOperationException
    {
        LinkedHashMap mibValueMap = new LinkedHashMap();
        // One entry maps, for example, "towerName[1]" to the name from getName().
        mibValueMap.put("towerName[" + m_index + "]", getName());
        try
        {
            conn.getMibAccess().set(mibValueMap);
        }
        catch (SnmpOperationException soe)
        {
            Trace.logError("ServerTechPlugin", "PushPullOutletObject pushName called", soe);
            throw new NmmOperationException(soe);
        }
    }

    public String pullName(PluginSnmpConnection conn) throws NmmOperationException
    {
        HashSet mibValueSet = new HashSet();
        // The same string is the requested variable and the lookup key in the result map, so the
        // two must stay identical.
        String mibValueName = "towerName[" + m_index + "]";
        mibValueSet.add(mibValueName);
        try
        {
            MibMap map = conn.getMibAccess().get(mibValueSet);
            // A value that is not a String makes this cast throw ClassCastException, which passes
            // to the caller uncaught.
            return (String) map.get(mibValueName);
        }
        catch (SnmpOperationException soe)
        {
            Trace.logError("ServerTechPlugin", "PushPullSpcSocketObject pushName called", soe);
            throw new NmmOperationException(soe);
        }
    }
    
    
}
