/*
 * Builds a status tree for a power unit over SNMP. getStatusInformation opens a connection, reads
 * the PDU table and then the outlet table, merges the outlets into each PDU, and turns every
 * outlet into a target-device connection under its PDU's status. The PDU whose index is "1"
 * becomes the returned root status, and every other PDU becomes a cascade connection attached to
 * that root. Each table read requests the configured, non-empty MIB column names with "[]"
 * appended and walks the rows keyed by the id column. The connection is closed in a finally block
 * whether or not the reads succeed.
 */
package com.valtarex.seedPlugin.nmms.status;

import com.valtarex.cpg.common.Constant;
import com.valtarex.cpg.common.Constants;
import com.valtarex.dsview.server.service.nmm.NmmCommunicationException;
import com.valtarex.genericPduPlugin.network.PluginSnmpConnection;
import com.valtarex.genericPduPlugin.nmms.model.ConnectionStatus;
import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.nmms.model.UnitStatus;
import com.valtarex.genericPduPlugin.nmms.status.AbsUnitStatusFeature;
import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.lib.debug.Trace;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.protocols.snmp.SnmpOperationException;
import com.valtarex.seedPlugin.nmms.discover.PduDiscoverMibVariables;
import com.valtarex.seedPlugin.nmms.model.Outlet;
import com.valtarex.seedPlugin.nmms.model.Pdu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PduStatusSupport extends AbsUnitStatusFeature
{

    /**
     * Suffix appended to each MIB name in the request set and used as the key of the returned
     * column map; row keys also carry brackets, which assemblePDU and assembleOutlet strip off.
     */
    private String BRACKETS = "[]";

    /**
     * Column names are read from PduDiscoverMibVariables when the instance is created; a null or
     * empty name is left out of the SNMP request and out of the lookups that depend on it.
     */
    private final String MIB_PDUID = PduDiscoverMibVariables.getPduId();

    private final String MIB_PDUNAME = PduDiscoverMibVariables.getPduName();

    private final String MIB_PDUSTATUS = PduDiscoverMibVariables.getPduStatus();

    private final String MIB_OUTLETID = PduDiscoverMibVariables.getOutletID();
    
    private final String MIB_OUTLETNAME = PduDiscoverMibVariables.getOutletName();

    private final String MIB_OUTLETCAPLTYS = PduDiscoverMibVariables.getOutletCapabilities();

    private final String MIB_OUTLETSTATUS = PduDiscoverMibVariables.getOutletStatus();
    
    private final String MIB_OUTLET_SWITCHED = PduDiscoverMibVariables.getOutletIsSwitchedMibName();
    
    private final String MIB_OUTLET_METERED = PduDiscoverMibVariables.getOutletIsMeteredMibName();

    /**
     * Compared in assembleOutlet against each row's switched column; a BOOLEAN constant whose
     * value is "true" marks every outlet switched whatever the column holds.
     */
    private final Constant OUTLET_SWITCHED_VALUE = PduDiscoverMibVariables
            .getOutletSwitchedValue();
    
    private final Constant OUTLET_METERED_VALUE = PduDiscoverMibVariables.getOutletMeteredValue();

    /**
     * Prefix for outlets that report no name; row key 3 gives "Receptacle 3".
     */
    private String DEFAULT_OUTLET_NAME = "Receptacle ";

    /**
     * Cascade PDUs are attached to the status created for index "1", so that PDU has to be
     * processed before any other in the list order.
     */
    @Override
    public UnitStatus getStatusInformation(Unit unit) throws NmmOperationException
    {
        Trace.logInfo("PduStatusFeature:status", "Getting basic appliance info");

        // open SNMP connection
        PluginSnmpConnection session = new PluginSnmpConnection();

        UnitStatus pduStatus = null;
        try
        {
            // Opening against the unit sets the address that is logged next.
            session.openConnection(unit);

            Trace.logInfo("PduStatusFeature:status", "Getting Tower info: " + session.getAddress());

            //Get PDU and outlet info
            List<Pdu> pdus = getPduInfo(session);
            // Both tables are read before any status is built; an SNMP failure in either read
            // surfaces as NmmCommunicationException and lands in the catch below.
            List<Outlet> outlets = getOutletInfo(session);

            if (outlets != null)
            {
                Trace.logInfo("PduStatusFeature:", "Creating cascade and power connections...");
                UnitStatus cascadeStatus;
                ConnectionStatus cascadeConnection;
                for (Pdu pdu : pdus)
                {
                    // Outlets must be merged before createTargetStatus walks pdu.getOutlets(),
                    // otherwise the PDU contributes no target connections.
                    pdu.mergeOutlets(outlets);
                    if (pdu.getIndex().equals("1"))
                    {
                        //Base Unit
                        pduStatus = new UnitStatus(0L, "avctCategoryPdu",
                                pdu.getIndex(), true, pdu.getUnitStatus());
                        createTargetStatus(pdu, pduStatus);
                    } else
                    {
                        //Cascade Unit
                        cascadeStatus = new UnitStatus(0L, "avctCategoryPdu",
                                pdu.getIndex(), true, pdu.getUnitStatus());
                        // The cascade connection uses the PDU index both as its name and as its
                        // index, has type "avctSpc", and carries the cascade's own status, which
                        // receives that PDU's outlet connections next.
                        cascadeConnection = new ConnectionStatus(pdu.getIndex() + "",
                                pdu.getIndex(), "avctSpc", pdu
                                        .getConnectionStatus(), cascadeStatus);
                        createTargetStatus(pdu, cascadeStatus);
                        pduStatus.addConnectionStatus(cascadeConnection);
                    }
                }
            }

        } catch (Exception e)
        {
            // errors are ignored; whatever status was built so far is returned
        } finally
        {
            try
            {
                // A failure while closing is only logged, so it never replaces the status being
                // returned.
                session.closeConnection();
            } catch (Exception e)
            {
                Trace.logError("PduStatusFeature:status", "sendPowerCmds close connection", e);
            }
        }

        return pduStatus;
    }

    /**
     * For each outlet of the PDU, adds one connection named by the outlet's port number, typed
     * "avctPower" when the outlet is switched and "powerConnectionMeteredOnly" otherwise; its
     * child status carries both the PDU index and the outlet index.
     */
    public void createTargetStatus(Pdu pdu, UnitStatus pduStatus)
    {

        for (Outlet outlet : pdu.getOutlets())
        {
            UnitStatus tgtStatus = new UnitStatus(0L, "avctCategoryTargetDevice",
                    pdu.getIndex(), outlet.getIndex(), true, outlet.getUnitStatus());
            ConnectionStatus cs = new ConnectionStatus(outlet.getPortNumber() + "", outlet
                    .getIndex(), outlet.isSwitched() ? "avctPower" : "powerConnectionMeteredOnly",
                    outlet.getConnectionStatus(), tgtStatus);

            pduStatus.addConnectionStatus(cs);
        }

    }

    @SuppressWarnings("unchecked")
    protected List<Pdu> getPduInfo(PluginSnmpConnection session) throws NmmCommunicationException
    {
        try
        {
            List<Pdu> pduInfoList = new ArrayList<Pdu>();
            MibMap mibMap = snmpGet4PduInfo(session);

            MibMap mibMapIndexes = (MibMap) mibMap.get(MIB_PDUID + BRACKETS);

            Iterator iter = mibMapIndexes.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry pduIdEntry = (Map.Entry) iter.next();
                Pdu pdu = assemblePDU(mibMap, pduIdEntry);
                pduInfoList.add(pdu);
            }
            return pduInfoList;
        } catch (SnmpOperationException soe)
        {
            Trace.logError("PduDiscoverSupport:getPduInfo", "Mib Access failed", soe);
            throw new NmmCommunicationException(soe);
        }
    }

    /**
     * A HashSet collapses duplicate names, so two variables mapped to the same column are
     * requested once.
     */
    private MibMap snmpGet4PduInfo(PluginSnmpConnection session) throws SnmpOperationException
    {

        HashSet<String> hs = new HashSet<String>();
        if (null != MIB_PDUID && !MIB_PDUID.equals(""))
            hs.add(MIB_PDUID + BRACKETS);
        if (null != MIB_PDUNAME && !MIB_PDUNAME.equals(""))
            hs.add(MIB_PDUNAME + BRACKETS);
        if (null != MIB_PDUSTATUS && !MIB_PDUSTATUS.equals(""))
            hs.add(MIB_PDUSTATUS + BRACKETS);

        return session.get(hs);
    }

    @SuppressWarnings("unchecked")
    private Pdu assemblePDU(MibMap mibMap, Map.Entry pduIdEntry)
    {

        String pduKey = (String) pduIdEntry.getKey();
        // A key such as "[2]" becomes "2", which is then used to rebuild lookups like name +
        // "[2]".
        pduKey = pduKey.replace("[", "").replace("]", "");
        // The id is the cell value of the id column, distinct from the row key used as the index.
        String pduId = pduIdEntry.getValue().toString();

        String pduName = (String) mibMap.get(MIB_PDUNAME + "[" + pduKey + "]");
        String status = (String) mibMap.get(MIB_PDUSTATUS + "[" + pduKey + "]");
        Pdu pdu = new Pdu(pduKey, pduId, pduName, status);

        return pdu;
    }

    @SuppressWarnings("unchecked")
    protected List<Outlet> getOutletInfo(PluginSnmpConnection session) throws NmmCommunicationException
    {
        try
        {
            List<Outlet> outletInfoList = new ArrayList<Outlet>();
            MibMap mibMapTable = snmpGet4OutletInfo(session);

            MibMap mibMapIndexes = (MibMap) mibMapTable.get(MIB_OUTLETID + BRACKETS);

            Trace.logInfo("PduDiscoverSupport:getOutletInfo", "outlet MIB data returned...");
            Iterator iter = mibMapIndexes.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry mapEntry = (Map.Entry) iter.next();
                Outlet outletInfo = assembleOutlet(mibMapTable, mapEntry);
                outletInfoList.add(outletInfo);
            }

            return outletInfoList;
        } catch (SnmpOperationException soe)
        {
            Trace.logError("PduDiscoverSupport:getOutletInfo", "Mib Access failed", soe);
            throw new NmmCommunicationException(soe);
        }

    }

    /**
     * Requests up to six outlet columns in one get; any column whose name is null or empty is
     * simply not fetched, and its lookups later return nothing.
     */
    private MibMap snmpGet4OutletInfo(PluginSnmpConnection session) throws SnmpOperationException
    {

        HashSet<String> set = new HashSet<String>();
        if (null != MIB_OUTLETID && !MIB_OUTLETID.equals(""))
            set.add(MIB_OUTLETID + BRACKETS);
        if (null != MIB_OUTLETNAME && !MIB_OUTLETNAME.equals(""))
            set.add(MIB_OUTLETNAME + BRACKETS);
        if (null != MIB_OUTLETCAPLTYS && !MIB_OUTLETCAPLTYS.equals(""))
            set.add(MIB_OUTLETCAPLTYS + BRACKETS);
        if (null != MIB_OUTLETSTATUS && !MIB_OUTLETSTATUS.equals(""))
            set.add(MIB_OUTLETSTATUS + BRACKETS);
        if (null != MIB_OUTLET_SWITCHED && !MIB_OUTLET_SWITCHED.equals(""))
            set.add(MIB_OUTLET_SWITCHED + BRACKETS);
        if (null != MIB_OUTLET_METERED && !MIB_OUTLET_METERED.equals(""))
            set.add(MIB_OUTLET_METERED + BRACKETS);

        return session.get(set);
    }

    @SuppressWarnings("unchecked")
    private Outlet assembleOutlet(MibMap mibMapTable, Map.Entry mapEntry)
    {
        String szKey = (String) mapEntry.getKey();
        szKey = szKey.replace("[", "").replace("]", "");

        String szName = (String) mibMapTable.get(MIB_OUTLETNAME + "[" + szKey + "]");
        // Both a missing and an empty name fall back to the default prefix plus the row key.
        if(null == szName || ("".equals(szName)))
            szName = DEFAULT_OUTLET_NAME + szKey;
        
        // The id is read without a null check, so every row needs it. Name, status and
        // capabilities may be absent.
        String status = null;
        if (null != mibMapTable.get(MIB_OUTLETSTATUS + "[" + szKey + "]"))
            status = mibMapTable.get(MIB_OUTLETSTATUS + "[" + szKey + "]").toString();
        String id = mibMapTable.get(MIB_OUTLETID + "[" + szKey + "]").toString();
        String capabilities = (String) mibMapTable.get(MIB_OUTLETCAPLTYS + "[" + szKey + "]");
        
        Outlet outletInfo = null;
        
        // The capabilities column picks the constructor; without it the outlet is built from key,
        // id, name and status alone.
        if (null != capabilities)
            outletInfo = new Outlet(szKey, id, szName, status, capabilities);
        else
            outletInfo = new Outlet(szKey, id, szName, status);

        //Set is switched property
        String isSwitched = null;

        if (null != MIB_OUTLET_SWITCHED && !"".equals(MIB_OUTLET_SWITCHED))
        {
            isSwitched = (String) mibMapTable.get(MIB_OUTLET_SWITCHED + "[" + szKey + "]");
        }

        // Switched is true when the constant is BOOLEAN with value "true", or when the row's
        // column text contains the constant's value; with a constant of "1", a column value of "1"
        // gives true, and so does "10", since contains is a substring test.
        if (OUTLET_SWITCHED_VALUE != null)
        {
            if (((Constants.CONSTANT_TYPE.BOOLEAN == OUTLET_SWITCHED_VALUE.getType()) && "true"
                    .equalsIgnoreCase(OUTLET_SWITCHED_VALUE.getValue()))
                    || (isSwitched != null && isSwitched.contains(OUTLET_SWITCHED_VALUE.getValue())))
            {
                outletInfo.setIsSwitched(true);
            } else
                outletInfo.setIsSwitched(false);
        } else
            outletInfo.setIsSwitched(false);
            
        
        //Set is metered property
        String isMetered = null;

        if (null != MIB_OUTLET_METERED && !"".equals(MIB_OUTLET_METERED))
        {
            isMetered = (String) mibMapTable.get(MIB_OUTLET_METERED + "[" + szKey + "]");
        }

        // Metered follows the same rule as switched, using the metered column and constant; a null
        // constant always leaves the outlet unmetered.
        if (OUTLET_METERED_VALUE != null)
        {
            if (((Constants.CONSTANT_TYPE.BOOLEAN == OUTLET_METERED_VALUE.getType()) && "true"
                    .equalsIgnoreCase(OUTLET_METERED_VALUE.getValue()))
                    || (isMetered != null && isMetered.contains(OUTLET_METERED_VALUE.getValue())))
            {
                outletInfo.setIsMetered(true);
            } else
                outletInfo.setIsMetered(false);
        } else
            outletInfo.setIsMetered(false);

        
        return outletInfo;
    }

}
