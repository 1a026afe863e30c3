package com.valtarex.seedPlugin.nmms.pushpull;

import com.valtarex.genericPduPlugin.network.PluginSnmpConnection;
import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.lib.debug.Trace;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.protocols.snmp.SnmpOperationException;

import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Unit-level variant of the push/pull object, reading and writing the unit name through the
 * st4UnitName column at this object's index.
 */
public class PushPullPduObject extends com.valtarex.genericPduPlugin.pushpull.PushPullPduObject {

    /**
     * Constructor
     * 
     * @param cUnit
     *            The controller unit.
     * @param name
     *            Seed specific name as required by the Push Pull interface. <br>
     *            For example, a job, an outlet name.
     * @param index
     *            The object index.
     */
    public PushPullPduObject(Unit cUnit, String name, String index)
    {
        super(cUnit, name, index);
    }

    /**
     * Constructor
     * 
     * @param cUnit
     *            The controller unit.
     * @param index
     *            The object index.
     */
    public PushPullPduObject(Unit cUnit, String index)
    {
        super(cUnit, index);
    }

    /**
     * Push the unit name to the seed
     * 
     * @throws NmmOperationException
     */
    public void pushName(PluginSnmpConnection conn) throws NmmOperationException
    {
        // push name to device
        LinkedHashMap mibValueMap = new LinkedHashMap();
        // With index "A", for example, the key is "st4UnitName[A]".
        mibValueMap.put("st4UnitName[" + m_index + "]", getName());

        try
        {
            conn.getMibAccess().set(mibValueMap);
        } catch (SnmpOperationException soe)
        {
            Trace.logError("ServerTechPlugin", "PushPullOutletObject pushName called", soe);
            // Wrapping keeps SNMP exception types out of the push/pull interface.
            throw new NmmOperationException(soe);
        }
    }

    public String pullName(PluginSnmpConnection conn) throws NmmOperationException
    {
        HashSet mibValueSet = new HashSet();
        MibMap mibValueMap = null;
        String key = "st4UnitName[" + m_index + "]";
        mibValueSet.add(key);
        String strReturn = null;

        try
        {
            mibValueMap = conn.getMibAccess().get(mibValueSet);
            // The lookup reuses the exact requested key. A non-String value fails the cast, and
            // that exception is not caught here.
            strReturn = (String) mibValueMap.get(key);
        } catch (SnmpOperationException soe)
        {
            Trace.logError("ServerTechPlugin", "PushPullSpcSocketObject pushName called", soe);
            throw new NmmOperationException(soe);
        }
        return strReturn;
    }
}
