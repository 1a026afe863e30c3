/*
 * Holds trap configuration loaded from the plugin's XML API when the class is first used: the
 * plugin name, enterprise OID, trap MIB base, and a map from each event entry id to its argument
 * list. PduTrapSupport reads these through the static getters, and each setter replaces the shared
 * static value for every later reader. getSymbolKey turns a dotted OID into a MIB node and returns
 * the symbol name whose value equals a given string.
 */
package com.valtarex.seedPlugin.nmms.traps;

import com.valtarex.cpg.xsd.ArgumentType;
import com.valtarex.cpg.xsd.EventEntryType;
import com.valtarex.cpg.xsd.TrapsInformationType;
import com.valtarex.protocols.snmp.AsnObjectIdentifier;
import com.valtarex.protocols.snmp.MibNode;
import com.valtarex.seedPlugin.seedPduPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({ "unchecked" })
public class PduTrapMibVariables
{
    private static TrapsInformationType trapMibInfo = seedPduPlugin.xmlApiPdu
            .getTrapsInformationType();

    private static String pluginName = trapMibInfo.getPluginName();

    private static String enterpriseOid = trapMibInfo.getEnterpriseOID();

    private static String trapMibBase = trapMibInfo.getTrapMIBBase();

    // Keyed by event id string, with each value being that event's List of ArgumentType in
    // configuration order.
    protected static Map trapLookup = new HashMap();

    static
    {
        final List<EventEntryType> eventEntryList = trapMibInfo.getEventEntries().getEventEntry();
        
        String trapId = null;
        List<ArgumentType> argList = null;
        for (EventEntryType entry: eventEntryList)
        {
            trapId = entry.getId();
            argList = entry.getEventArguments().getArgument();
            // Entries that lack an id or an argument list are skipped, and a later entry with the
            // same id replaces an earlier one.
            if (null != trapId && null != argList)
                trapLookup.put(trapId, argList);
        }
    }
    
    public static String getPluginName()
    {
        return pluginName;
    }

    public static void setPluginName(String pluginName)
    {
        PduTrapMibVariables.pluginName = pluginName;
    }

    public static String getEnterpriseOid()
    {
        return enterpriseOid;
    }

    public static void setEnterpriseOid(String enterpriseOid)
    {
        PduTrapMibVariables.enterpriseOid = enterpriseOid;
    }

    public static String getTrapMibBase()
    {
        return trapMibBase;
    }

    public static void setTrapMibBase(String trapMibBase)
    {
        PduTrapMibVariables.trapMibBase = trapMibBase;
    }

    public static Map getTrapLookup()
    {
        return trapLookup;
    }

    public static void setTrapLookup(Map trapLookup)
    {
        PduTrapMibVariables.trapLookup = trapLookup;
    }

    // Empty or non-numeric parts of the OID are dropped, so ".1.3.x.6" yields the node for 1.3.6;
    // the result is null when no symbol of that node has the given value.
    public static String getSymbolKey(String mibOid, String SymbolValue)
    {
        String[] idArray = mibOid.split("\\.");
        ArrayList<Integer> iArray = new ArrayList<Integer>();
        for (int i = 0; i < idArray.length; i++)
        {
            try
            {
                String currentId = idArray[i];
                if (null != currentId && !"".equals(currentId))
                {
                    iArray.add(Integer.parseInt(idArray[i]));
                    System.out.println(Integer.parseInt(idArray[i]));
                }

            } catch (NumberFormatException e)
            {
                // Do nothing
            }
        }

        int[] results = buildIntArray(iArray);
        AsnObjectIdentifier oid = new AsnObjectIdentifier(results);
        MibNode mibNode = MibNode.getNode(oid);
        String symbolKey = (String) getSymbolKeyFromValue(mibNode.getSymbols(), SymbolValue);

        System.out.println("symbolKey == " + symbolKey);

        return symbolKey;
    }

    // Linear scan that returns the first key, in the map's iteration order, whose value equals the
    // given string.
    private static Object getSymbolKeyFromValue(Map Symbols, String value)
    {
        for (Object key : Symbols.keySet())
        {
            if (Symbols.get(key).equals(value))
            {
                return key;
            }
        }
        return null;
    }

    // Unboxes the list into a primitive array in list order, as AsnObjectIdentifier expects.
    private static int[] buildIntArray(List<Integer> integers)
    {
        int[] ints = new int[integers.size()];
        int i = 0;
        for (Integer n : integers)
        {
            ints[i++] = n;
        }
        return ints;
    }

}
