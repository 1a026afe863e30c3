/*
 * Converts an incoming SNMP trap notification map into an event map. The enterprise OID, plugin
 * name and argument lookup come from PduTrapMibVariables and are captured per instance when it is
 * created. The event id is the trap's enterprise id joined with its specific id; arguments are
 * resolved from the var bindings through the configured argument list, and the event name is the
 * plugin name plus the id with the enterprise prefix removed, or a fixed name for generic traps
 * from other enterprises.
 */
package com.valtarex.seedPlugin.nmms.traps;

import com.valtarex.cpg.xsd.ArgumentType;
import com.valtarex.genericPduPlugin.nmms.traps.AbstractTrapSupport;
import com.valtarex.genericPduPlugin.services.NmmOperationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PduTrapSupport extends AbstractTrapSupport
{

    /**
     * These fields copy the static values when the instance is created, so a later setter call on
     * PduTrapMibVariables does not reach an existing instance.
     */
    private String PLUGIN_NAME = PduTrapMibVariables.getPluginName();

    private String ENTERPRISE_OID = PduTrapMibVariables.getEnterpriseOid();

    public String TRAP_MIB_BASE = PduTrapMibVariables.getTrapMibBase();

    @SuppressWarnings("unchecked")
    protected Map trapLookup = PduTrapMibVariables.getTrapLookup();

    /**
     * Maps generic trap numbers to event names; any other generic number from a foreign enterprise
     * produces no event.
     */
    static HashMap<String, String> genericEvents = null;

    static
    {
        genericEvents = new HashMap<String, String>();

        genericEvents.put("0", "avctColdStart");
        genericEvents.put("1", "avctWarmStart");
        genericEvents.put("4", "avctAuthenticationFailure");

    }

    @SuppressWarnings("unchecked")
    @Override
    public Map getEventMapFromNotification(Map notificationMap) throws NmmOperationException
    {

        // get notification parameter values
        Map unitMap = (Map) notificationMap.get("AvctUnit");
        Integer evtId = (Integer) notificationMap.get("AvctSpecificId");
        Map varBindings = (Map) notificationMap.get("AvctSnmpVarBindings");

        Long timeStamp = (Long) notificationMap.get("AvctTimeStamp");
        String enterpriseTrap = (String) notificationMap.get("AvctEnterpriseId");
        Integer genericId = (Integer) notificationMap.get("AvctGenericId");

        // Traps from other enterprises yield null, meaning no event, unless they are generic
        // traps, which are named below.
        if (!enterpriseTrap.startsWith(ENTERPRISE_OID) && genericId > 5)
        {
            return null;
        }
        // look up the trap
        String eventId = null;
        if (enterpriseTrap.endsWith("."))
        {
            eventId = enterpriseTrap + evtId;
        }
        else
        {
            eventId = enterpriseTrap + "." + evtId;
        }

        // Arguments are looked up with the full dotted id before the prefix is removed, so the
        // keys in trapLookup must be full ids.
        String[] args = getArgsFromTraps(unitMap, eventId, varBindings);

        eventId = eventId.replace(ENTERPRISE_OID, "");

        String szEventName = PLUGIN_NAME + eventId;

        // Only generic traps from foreign enterprises reach here, since larger generic ids already
        // returned null; numbers 0, 1 and 4 get fixed names, and 2, 3 and 5 return null.
        if (!enterpriseTrap.startsWith(ENTERPRISE_OID) && genericId <= 5)
        {
            if (genericEvents.containsKey(genericId.toString()))
                szEventName = genericEvents.get(genericId.toString());
            else
                return null;
        }

        Map eventMap = new HashMap();

        eventMap.put("AvctClassification", "avctEvent");
        eventMap.put("AvctEventName", szEventName);
        eventMap.put("AvctEventUnit", unitMap);
        // The argument key is added only when at least one argument slot exists.
        if (args.length != 0)
            eventMap.put("AvctEventArgs", args);

        eventMap.put("AvctTimeStamp", timeStamp);
        eventMap.put("AvctEnterpriseId", enterpriseTrap);
        eventMap.put("AvctGenericId", genericId);
        eventMap.put("AvctSpecificId", evtId);
        return eventMap;
    }

    @SuppressWarnings("unchecked")
    private String[] getArgsFromTraps(Map unitMap, String eventId, Map varBindings)
    {
        ArgumentType argument;
        ArrayList trapLookupList = (ArrayList) trapLookup.get(eventId);

        // if no argument mapping exists for the trap, just pass an empty string for each arg
        if (trapLookupList == null)
        {
            // Without configuration the array still has one empty entry per var binding, so
            // argument counts follow the trap itself.
            String[] strs = new String[varBindings.size()];
            for (int i = 0; i < strs.length; i++)
                strs[i] = "";
            return strs;
        }

        String trapKey = null;
        String[] strs = new String[trapLookupList.size()];
        Iterator iter = trapLookupList.iterator();
        int i = 0;
        boolean isMatchKey;
        while (iter.hasNext())
        {
            argument = (ArgumentType) iter.next();
            trapKey = argument.getArgumentName();
            isMatchKey = false;
            for (Object key : varBindings.keySet())
            {
                // This is a substring test on the binding key, so the iteration order of
                // varBindings decides which binding wins when several contain the name.
                if (((String) key).contains(trapKey))
                {
                    if (argument.isIsSymbol())
                    {
                        strs[i++] = PduTrapMibVariables.getSymbolKey(trapKey, varBindings.get(key)
                                .toString());
                    }
                    else
                    {
                        strs[i++] = varBindings.get(key).toString();
                    }

                    isMatchKey = true;
                    break;
                }
            }

            if (!isMatchKey)
            {
                strs[i++] = "";
            }
        }

        return strs;
    }

}
