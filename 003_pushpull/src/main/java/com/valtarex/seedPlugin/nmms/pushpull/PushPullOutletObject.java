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
 * Outlet variant of the push/pull object, reading and writing the outlet name through the
 * st4OutletName column at this object's index.
 */
public class PushPullOutletObject extends com.valtarex.genericPduPlugin.pushpull.PushPullOutletObject {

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
    public PushPullOutletObject(Unit cUnit, String name, String index)
    {
        super(cUnit, name, index);
    }

    /**
     * Constructor
     *
     * Constructor for retrieving just the outlet name, does not include seed
     * name
     * 
     * @param cUnit
     *            The controller unit.
     * @param index
     *            The object index.
     */
    public PushPullOutletObject(Unit cUnit, String index)
    {
        super(cUnit, index);
    }

    /**
     * Push the outlet name to the seed
     * 
     * @throws NmmOperationException
     */
    public void pushName(PluginSnmpConnection conn) throws NmmOperationException
    {
        // push name to device
        LinkedHashMap mibValueMap = new LinkedHashMap();
        // The index goes in brackets after the column name, so index "3" gives the key
        // "st4OutletName[3]".
        mibValueMap.put("st4OutletName[" + m_index + "]", getName());

        try
        {
            conn.getMibAccess().set(mibValueMap);
        } catch (SnmpOperationException soe)
        {
            Trace.logError("ServerTechPlugin", "PushPullOutletObject pushName called", soe);
            // The SNMP failure is logged and rethrown wrapped, so callers only deal with
            // NmmOperationException.
            throw new NmmOperationException(soe);
        }
    }

    public String pullName(PluginSnmpConnection conn) throws NmmOperationException
    {
        HashSet mibValueSet = new HashSet();
        MibMap mibValueMap = null;
        String key = "st4OutletName[" + m_index + "]";
        mibValueSet.add(key);
        String strReturn = null;

        try
        {
            mibValueMap = conn.getMibAccess().get(mibValueSet);
            // The lookup must use the same key string that was requested. A value that is not a
            // String throws ClassCastException, which this catch does not wrap.
            strReturn = (String) mibValueMap.get(key);
        } catch (SnmpOperationException soe)
        {
            Trace.logError("ServerTechPlugin", "PushPullSpcSocketObject pushName called", soe);
            throw new NmmOperationException(soe);
        }
        return strReturn;
    }
}
