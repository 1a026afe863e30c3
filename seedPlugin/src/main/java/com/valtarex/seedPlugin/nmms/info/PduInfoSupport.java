/*
 * Reads a unit's MAC address over SNMP. The public entry point builds an SNMP-only
 * ApplianceSnmpSession from the controller map, then passes it to a private walk of the interface
 * table. That walk finds the first interface whose type is ethernet and reads that row's physical
 * address. Every SNMP error, missing ethernet row or library exception turns into an empty string
 * rather than an exception; only failure to build the session propagates as NmmOperationException.
 */
package com.valtarex.seedPlugin.nmms.info;

import com.valtarex.genericPduPlugin.nmms.discover.ApplianceSnmpSession;
import com.valtarex.genericPduPlugin.nmms.info.AbsInfoFeature;
import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.net.MacAddress;
import com.valtarex.protocols.snmp.AsnObjectIdentifier;
import com.valtarex.protocols.snmp.ExceptionInvalidIndex;
import com.valtarex.protocols.snmp.ExceptionUnknownMibName;
import com.valtarex.protocols.snmp.ExceptionVarBindIncompatibleSyntax;
import com.valtarex.protocols.snmp.Mib;
import com.valtarex.protocols.snmp.SnmpResponse;
import com.valtarex.protocols.snmp.VarBind;
import com.valtarex.protocols.snmp.VarBindList;

import java.util.HashMap;
import java.util.Map;

public class PduInfoSupport extends AbsInfoFeature
{

    /**
     * The address comes from the "AvctAddress" entry and the community from "AvctReadCommunity" in
     * controllerMap; targetMap is not read.
     */
    public String getMacAddress(Map controllerMap, Map targetMap) throws NmmOperationException
    {
        String szAddress = (String)controllerMap.get("AvctAddress");
        String szCommunity = (String)controllerMap.get("AvctReadCommunity");
        // When no read community is configured, the well-known SNMP default "public" is used.
        if(szCommunity == null)
            szCommunity = "public";

        // Flags for the session constructor: no ASMP channel, SNMP only, which is all the MAC
        // lookup needs.
        boolean bAsmpConnection = false;
        boolean bSnmpConnection = true;
        ApplianceSnmpSession session = null;
        try
        {
            session = new ApplianceSnmpSession(szAddress, szCommunity, bAsmpConnection,
                bSnmpConnection, controllerMap);
        }
        catch(NmmOperationException noException)
        {
            throw noException;
        }

        // Delegates to the private overload, which never throws checked exceptions and returns ""
        // on any failure.
        return getMacAddress(session);
    }
    
    /**
     * Walks mib-2 ifTable column by column with getNext, starting from the bare ifType column name
     * so the first reply is the first interface row.
     */
    private String getMacAddress(ApplianceSnmpSession session) {
        
        String IF_TYPE = "mib-2.interfaces.ifTable.ifEntry.ifType";
        String IF_PHYS_ADDRESS = "mib-2.interfaces.ifTable.ifEntry.ifPhysAddress";
        // ifType value 6 is the standard ethernet interface type; the first row with this value
        // wins, even if later rows also match.
        final int IF_TYPE_ETHERNET = 6;
        
        try
        {     
            AsnObjectIdentifier aoiIfType = Mib.NameToOid(IF_TYPE);
            VarBind vbSend = new VarBind(IF_TYPE);
            AsnObjectIdentifier aoiNext;
            // Each pass asks for the successor of the last returned varbind, so the walk advances
            // one row at a time until it hits ethernet or leaves the column.
            while(true)
            {
                SnmpResponse response = session.getNext(vbSend);
             
                
                if(response.hasError())
                {
                    Trace.logError("AbstractDiscoverSupport:getMacAddress",
                                   "SNMP Request failed with error code=" + response.getErrorStatus());
                    return "";
                    
                }
                VarBindList vbListReturned = response.getVarBindList();
                aoiNext = Mib.NameToOid(vbListReturned.varbindAt(0).getName());
                // A reply counts as an ifType row only if OidCompare against the column OID
                // returns the column's length and the reply OID is exactly one component longer,
                // i.e. column plus a single index; anything else ends the walk with "".
                if(Mib.OidCompare(aoiIfType, aoiNext) == aoiIfType.getOidValue().length
                    && aoiIfType.getOidValue().length+1 == aoiNext.getOidValue().length)
                {
                    int nIfType = vbListReturned.varbindAt(0).getIntegerValue();
                    if(nIfType == IF_TYPE_ETHERNET)
                        break;
                    // Reusing the returned varbind as the next request makes getNext continue from
                    // this row instead of restarting.
                    vbSend = vbListReturned.varbindAt(0);
                }
                else
                {
                    Trace.logInfo("AbstractDiscoverSupport:getMacAddress",
                            "Could not find an ethernet interface in the ifTable");
                    return "";
                }
            }
            
            //We have the ethernet interface index
            int nIndex = aoiNext.getOidValue()[aoiNext.getOidValue().length-1];
            // The last OID component is the interface index, so a hit on ifType.3 leads to a get
            // of ifPhysAddress.3 for the same interface.
            vbSend = new VarBind(IF_PHYS_ADDRESS + "." + nIndex);
            SnmpResponse response = session.get(vbSend);
            if(response.hasError())
            {
                Trace.logError("AbstractDiscoverSupport:getMacAddress",
                               "SNMP Request failed with error code=" + response.getErrorStatus());
                return "";
            }
            VarBindList vbListReturned = response.getVarBindList();
            // The octet-string value of ifPhysAddress is formatted by MacAddress.getString.
            return MacAddress.getString(vbListReturned.varbindAt(0).getOctetStringValue());
            
        }
        catch(ExceptionInvalidArgument eia)
        {
            Trace.logError("AbstractDiscoverSupport:getMacAddress", "Invalid argument", eia);
        }
        catch(ExceptionUnknownMibName eumn)
        {
            Trace.logError("AbstractDiscoverSupport:getMacAddress", "Unknown MIB name", eumn);
        }
        catch(ExceptionVarBindIncompatibleSyntax evbis)
        {
            Trace.logError("AbstractDiscoverSupport:getMacAddress", "Incompatible syntax", evbis);
        }
        catch(ExceptionInvalidIndex eii)
        {
            Trace.logError("AbstractDiscoverSupport:getMacAddress", "Invalid index", eii);
        }
        // Reached only after one of the catch blocks above has logged its exception, so callers
        // see "" just as for SNMP errors.
        return "";
    }

    public Map getVersionInformation(Map controllerMap, Map targetMap)
            throws NmmOperationException
    {
        Map dataMap = new HashMap();
        

        return dataMap;
    }
}
