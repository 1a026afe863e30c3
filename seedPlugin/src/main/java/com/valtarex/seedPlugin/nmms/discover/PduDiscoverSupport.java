/*
 * Discovers an SNMP-managed power distribution appliance and builds a DiscoveredUnit tree from it,
 * with power and cascade connections. discover runs the steps in a fixed order. It reads the
 * system values into Properties and stops unless the sysObjectId is among the nmm's "snmp" ids. It
 * then reads the PDU table and the outlet table and builds the units. Every MIB name, expected
 * constant and model setting comes from PduDiscoverMibVariables when the instance is created, and
 * a null or empty name is left out of every request. The PDU row keyed "1" is mapped onto the
 * appliance itself, each other row becomes a cascaded unit linked to it, and each PDU's merged
 * outlets become target devices joined by power connections.
 */
package com.valtarex.seedPlugin.nmms.discover;

import com.valtarex.cpg.common.ApplicationException;
import com.valtarex.cpg.common.Constant;
import com.valtarex.cpg.common.Constants;
import com.valtarex.cpg.common.ExpressionInfo;
import com.valtarex.cpg.common.Operand;
import com.valtarex.cpg.xsd.ModelConfigurationType;
import com.valtarex.genericPduPlugin.nmms.discover.AbstractDiscoverSupport;
import com.valtarex.genericPduPlugin.nmms.discover.ApplianceSnmpSession;
import com.valtarex.genericPduPlugin.nmms.discover.DiscoveredConnection;
import com.valtarex.genericPduPlugin.nmms.discover.DiscoveredUnit;
import com.valtarex.genericPduPlugin.services.NmmCommunicationException;
import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.lib.debug.Trace;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.protocols.snmp.SnmpOperationException;
import com.valtarex.seedPlugin.common.ApplicationRuntimeException;
import com.valtarex.seedPlugin.common.ErrorCodes;
import com.valtarex.seedPlugin.nmms.model.Outlet;
import com.valtarex.seedPlugin.nmms.model.Pdu;
import com.valtarex.seedPlugin.seedPduPlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PduDiscoverSupport extends AbstractDiscoverSupport
{
   // == SNMP wildcard mib names
   private String BRACKETS = "[]";
   
   // ===SNMP MIB SYSTEM OBJECTS ===
   private String MIB_SYSDESCR = PduDiscoverMibVariables.getSysDescr();
   /**
    * System-level MIB names are read once per instance. A null or empty name is never sent in
    * snmpGet4ApplianceInfo, and assembleApplianceInfo skips it when reading the reply.
    */
   private String MIB_SYSOBJID = PduDiscoverMibVariables.getSysObjectID();
   private String MIB_SYSCONTACT = PduDiscoverMibVariables.getSysContact();
   private String MIB_SYSNAME = PduDiscoverMibVariables.getSysName();
   private String MIB_SYSLOC = PduDiscoverMibVariables.getSysLocation();
   private String MIB_SYSPDUCOUNT = PduDiscoverMibVariables.getSysPDUCount();
   private String MIB_SYSVERSION = PduDiscoverMibVariables.getSysVersion();
   private String MIB_SYSSN =PduDiscoverMibVariables.getSysSerialNumber();  

   private String MIB_SYSSCYMODE = PduDiscoverMibVariables.getSysSecurityMode();   
   private String MIB_SYSIDENTMODEL = PduDiscoverMibVariables.getSysIdentModel();      

   // === SNMP MIB PDU Specifics
   private String MIB_PDUID = PduDiscoverMibVariables.getPduId();
   /**
    * PDU table columns. Each is requested with BRACKETS appended so that the reply holds the whole
    * column, and single rows are then read back under keys of the form name + "[" + rowKey + "]".
    */
   private String MIB_PDUNAME = PduDiscoverMibVariables.getPduName();
   private String MIB_PDUSTATUS = PduDiscoverMibVariables.getPduStatus();
   private String MIB_PDUSN = PduDiscoverMibVariables.getPduSN();
   private String MIB_PDUINFEEDCOUNT = PduDiscoverMibVariables.getPduInfeedCount();
   private String MIB_PDUMODEL = PduDiscoverMibVariables.getPduModelNumber();
   private String MIB_PDUCAPABILITIES = PduDiscoverMibVariables.getPduCapabilities();
             
   // === SNMP MIB Outlet specifics
   private String MIB_OUTLETID = PduDiscoverMibVariables.getOutletID();
   /**
    * Outlet table columns, requested and read back the same way as the PDU columns, with the
    * outlet id column deciding which rows exist.
    */
   private String MIB_OUTLETNAME = PduDiscoverMibVariables.getOutletName();
   private String MIB_OUTLETCAPLTYS = PduDiscoverMibVariables.getOutletCapabilities();
   private String MIB_OUTLETSTATUS = PduDiscoverMibVariables.getOutletStatus();
   private String MIB_OUTLET_SWITCHED = PduDiscoverMibVariables.getOutletIsSwitchedMibName();
   private String MIB_OUTLET_METERED = PduDiscoverMibVariables.getOutletIsMeteredMibName();
   /**
    * Expected constants for outlet flags. A BOOLEAN constant whose value is "true" marks every
    * outlet, whatever the device reports. Any other constant is matched as a substring of the
    * outlet's column value, and a null constant leaves the flag false.
    */
   private Constant OUTLET_SWITCHED_VALUE = PduDiscoverMibVariables.getOutletSwitchedValue();
   private Constant OUTLET_METERED_VALUE = PduDiscoverMibVariables.getOutletMeteredValue();
   /**
    * Prefix for outlets with no name; for example, row key 7 gives the name "Receptacle 7".
    */
   private String DEFAULT_OUTLET_NAME = "Receptacle ";
   /**
    * When isUniqueModel is true, getType returns UNIQIE_SUPPORT_MODEL and getCascType uses the
    * first entry of modelTypeList, ignoring the models the device reports.
    */
   private boolean isUniqueModel = PduDiscoverMibVariables.isUniqueModel();
   private String UNIQIE_SUPPORT_MODEL = PduDiscoverMibVariables.getUniqueModel();
   /**
    * Model configurations searched by getCascType to map a cascaded PDU's model to its cascaded
    * type.
    */
   private List<ModelConfigurationType> modelTypeList = PduDiscoverMibVariables.getModelTypeList();
   
   /**
    * The order is required because checkSysObjectId reads the "sysObjectId" property that
    * getApplianceProperties stored. An appliance with an unknown or missing object id is therefore
    * rejected before the PDU and outlet tables are fetched. SNMP failures in any of the three
    * reads surface as NmmCommunicationException.
    */
   protected DiscoveredUnit discover(ApplianceSnmpSession session, Map info) throws NmmOperationException{
      // MIB-based discover logic
      // -> Get a list of OIDs and structure it such that it forms branch like OID[index]-- whereas having more than one dimension.
      Trace.logInfo("PduDiscoverSupport:discover","Getting basic appliance info");
      Properties applianceProperties = getApplianceProperties(session);
      checkSysObjectId(session, applianceProperties);
      Trace.logInfo("PduDiscoverSupport:discover","Getting Tower info: " + session.getAddress());
      // PDUs and outlets are fetched as two separate tables here and paired up only later, inside
      // createDiscoveredUnit through Pdu.mergeOutlets.
      List<Pdu> alPdus = getPduInfo(session);
      List<Outlet> alOutletInfo =  getOutletInfo(session);
      Trace.logInfo("PduDiscoverSupport:discover","Creating connections and target devices for discovered seed PDU");
      return createDiscoveredUnit(applianceProperties, alPdus, alOutletInfo);
   }
    
    //=== PRIVATE ===    
    /**
     * Get basic appliance properties.
     */
    private Properties getApplianceProperties(ApplianceSnmpSession session)
        throws NmmCommunicationException {
        
          // One SNMP request fetches every system value and also the PDU model column; the reply
          // is then turned into Properties. An SnmpOperationException is logged and wrapped, so
          // callers see only NmmCommunicationException.
          try {
            // get the data from snmp    
            MibMap mibMap = snmpGet4ApplianceInfo(session);     // SNMP call              
            Trace.logInfo("PduDiscoverSupport:getApplianceProperties","Getting values from response");
            return assembleApplianceInfo(session, mibMap);
            
        } catch (SnmpOperationException soe) {
            Trace.logError("PduDiscoverSupport:getApplianceProperties","Mib Access failed", soe);
            throw new NmmCommunicationException(soe);
        }

    }
    
    
    /**
     * Each value is taken only when its MIB name is configured and the reply holds it, and it is
     * cast to String, so these objects are expected to come back as strings. The MAC address from
     * the inherited getMacAddress feeds both the fallback name and the macAddress1 property.
     */
    private Properties assembleApplianceInfo(ApplianceSnmpSession session, MibMap mibMap){

        // -------- Assemble appliance information -------------    
        String szSysDescr = null;
        if(null != MIB_SYSDESCR && null != mibMap.get(MIB_SYSDESCR))
            szSysDescr = (String) mibMap.get(MIB_SYSDESCR);
        
        String szSysObjectId = null;
        if(null!=MIB_SYSOBJID  && null != mibMap.get(MIB_SYSOBJID))
            szSysObjectId = (String) mibMap.get(MIB_SYSOBJID);
        
        String szSysContact = null;
        if(null != MIB_SYSCONTACT && null != mibMap.get(MIB_SYSCONTACT))
            szSysContact = (String) mibMap.get(MIB_SYSCONTACT);
        
        String szSysName = null;
        if(null != MIB_SYSNAME && null != mibMap.get(MIB_SYSNAME))
            szSysName = (String) mibMap.get(MIB_SYSNAME);
        
        String szSysLocation = null;
        if(null != MIB_SYSLOC && null != mibMap.get(MIB_SYSLOC))
            szSysLocation = (String) mibMap.get(MIB_SYSLOC);
        
        String serialNumber = null;
        if(null != MIB_SYSSN && null != mibMap.get(MIB_SYSSN))
            serialNumber = (String) mibMap.get(MIB_SYSSN);
        
        String appModel = null;
        if(null != MIB_SYSIDENTMODEL && null != mibMap.get(MIB_SYSIDENTMODEL))
            appModel = (String) mibMap.get(MIB_SYSIDENTMODEL);
        
        String securityMode = null;
        if(null != MIB_SYSSCYMODE && null != mibMap.get(MIB_SYSSCYMODE))
            securityMode = (String) mibMap.get(MIB_SYSSCYMODE);
     
        Trace.logInfo("PduDiscoverSupport:assembleApplianceInfo","Getting the MAC address of the appliance");
        String szMacAddress = getMacAddress(session);
        
        // Work with original szSysName, and set appliance name as either szSysName or model + szMacAddress if szSysName is not availble
        String szApplianceName = szSysName;
        
        // A missing or empty sysName, or "uninitialized" in any letter case, is replaced by model plus MAC.
        // With model "M1" and MAC "AABBCC" the name becomes "M1 AABBCC". With no MAC it becomes
        // "M1 " plus the session address.
        if(null == szSysName || szSysName.length()==0 || szSysName.equalsIgnoreCase("uninitialized")){
            if(szMacAddress.length()!=0)
                szApplianceName = appModel + " " + szMacAddress;
            else
                szApplianceName = appModel + " " + session.getAddress();           
        }
        // --- Get PDU model if more additional pdu presense
        String masterPDUmodel = getModel(mibMap);    
        // Three properties are always set: the chosen name, category "1" and ipAddress1 from the
        // session address. All other properties depend on what the device returned.
        Properties properties = new Properties();
        properties.setProperty("name", szApplianceName);
        properties.setProperty("category", Integer.toString(1));
        properties.setProperty("ipAddress1", session.getAddress());
        // Properties takes no null values, so a value the device did not give is left out.
        if(null != szSysDescr)
            properties.setProperty("sysDescr", szSysDescr);
        if(null != szSysObjectId)
            properties.setProperty("sysObjectId", szSysObjectId);
        if(null != szSysContact)
            properties.setProperty("sysContact", szSysContact);
        if(null != szSysName)
            properties.setProperty("sysName", szSysName);
        if(null != szSysLocation)
            properties.setProperty("sysLocation", szSysLocation);
        if(null != serialNumber)
            properties.setProperty("serialNumber", serialNumber);
        // An empty security mode is treated as absent. isManagable reads this property later, so a
        // missing mode leaves the appliance manageable.
        if(null != securityMode && !securityMode.equals(""))
            properties.setProperty("securityMode", securityMode);
        if(null != masterPDUmodel)
            properties.setProperty("modelNumber", masterPDUmodel);
        // getType is evaluated with the same arguments for the check and the value. It returns
        // null only when isUniqueModel is false, the master model is null or empty, and appModel
        // is null, and in that case "type" is left out.
        if(null != getType(masterPDUmodel,appModel))
            properties.setProperty("type", getType(masterPDUmodel,appModel));        
        // The MAC is stored only when non-empty, which matches the name fallback above that uses
        // the session address in its place.
        if(szMacAddress.length()!=0)
        {
            properties.setProperty("macAddress1", szMacAddress);
        }
        Trace.logInfo("PduDiscoverSupport:assembleApplianceInfo","Found the following properties: " + properties);

        return properties;
    }
    
    // Switches whether the unique model or the master pdu model is used as unit type
    private String getType(String masterPDUmodel, String appModel) { 
        // XML driven discovery for unique model
        if(isUniqueModel)
            return UNIQIE_SUPPORT_MODEL;
        
        // An empty master model is treated like a missing one. For example, master "" with
        // appliance model "M1" gives "M1", while master "P2" gives "P2" whatever appModel is.
        if(null != masterPDUmodel && !masterPDUmodel.equals("")) 
            return masterPDUmodel;
        
        // Fall back to the appliance model
        return appModel;
    }
      
    /**
     * Reads the PDU model column fetched with the appliance info and takes row "[1]", or row "[2]"
     * when row 1 is absent. For example, if only row 2 reports "X" the result is "X"; if neither
     * row is present it is null and no modelNumber is stored.
     */
    private String getModel(MibMap mibMap){
        // --- Get PDU model if more additional pdu presense
        String pduModel =  (String)mibMap.get(MIB_PDUMODEL+"[1]");
        if(null== pduModel) 
            pduModel =  (String)mibMap.get(MIB_PDUMODEL+"[2]"); // Fall back to the second branch
        
        return pduModel;             
    }    
   /**
     * Verify that this appliance is defined in the NMM.
     * The sysObjectId must be configured in the NMM
     */
    private void checkSysObjectId(ApplianceSnmpSession session, Properties applianceProperties) throws NmmOperationException
    {
        // get the nmm sup ids
        String szSysObjectId = applianceProperties.getProperty("sysObjectId");
        
        // verify that the sysObjectId is supported 
        Set setSupportedSyObjectIds = m_nmm.getIds("snmp");
        // The supported ids come from the inherited m_nmm for the "snmp" kind. A null set, or a
        // sysObjectId that is absent from it (including a sysObjectId the device never returned),
        // leads to rejection.
        if( setSupportedSyObjectIds!=null && setSupportedSyObjectIds.contains(szSysObjectId))
        {
            return;
        }
        else
        {
            Trace.logError("PduDiscoverSupport:discover","The sysObjectId=" + szSysObjectId +
                    " returned by address=" + session.getAddress() +
                    " is not supported by the Nmm");
            // Logs the rejected id and address, then throws NmmOperationException with code 101,
            // which ends discover.
            throw new NmmOperationException(null, 101);
        }
    }
    /**
     * Get Pduinfo list
     * @param session
     * @return pduInfoList
     * @throws NmmCommunicationException
     */
    private  List<Pdu> getPduInfo(ApplianceSnmpSession session) throws NmmCommunicationException {
        try
        {
            // The PDU id column drives the loop: its sub-map, stored under MIB_PDUID + BRACKETS,
            // has one entry per PDU row, keyed by the bracketed row key and holding the id value.
            // The list follows that map's iteration order.
            List<Pdu> pduInfoList = new ArrayList<Pdu>();
            MibMap mibMap = snmpGet4PduInfo(session); // SNMP call       
            // -----------  Assemble PDU information ----------------- 
            MibMap mibMapIndexes = (MibMap) mibMap.get(MIB_PDUID + BRACKETS); // Get branch_idx1, branch_idx2, etc. 
            Iterator iter = mibMapIndexes.entrySet().iterator();
            while (iter.hasNext())                          
            {
                Map.Entry pduIdEntry = (Map.Entry)iter.next();
                // --- pdu object
                Pdu pdu = assemblePDU(mibMap, pduIdEntry);    //Form PDUs object          
                // For each PDU, the switched and metered checks can each issue an extra
                // single-value SNMP request through isExpectedMibValue, so the request count grows
                // with the number of PDUs.
                setIsSwitched4PDU(session, pdu); // pdu switch               
                setIsMetered4PDU(session,pdu); // set pdu metered
                pduInfoList.add(pdu);
            }

            return pduInfoList; 
        } catch (SnmpOperationException soe)
        {
            Trace.logError("PduDiscoverSupport:getPduInfo","Mib Access failed", soe);
            throw new NmmCommunicationException(soe);
        }
    }  

    /**
     * The switched expression is re-read from PduDiscoverMibVariables on each call. When it is
     * null or empty the Pdu is left untouched; otherwise the flag is set to exactly the result of
     * the check.
     */
    private void setIsSwitched4PDU(ApplianceSnmpSession session, Pdu pdu) {
        String mib_pduswitched = PduDiscoverMibVariables.getPduIsSwitched();
        if(null!=mib_pduswitched && !"".equals(mib_pduswitched)){
            boolean match = isExpectedMibValue(session,mib_pduswitched,pdu.getIndex());          
            if(match){
                pdu.setIsSwitched(true);
            }
            else
            {
                pdu.setIsSwitched(false);
            }
        }
    }
    
    /**
     * Same pattern as setIsSwitched4PDU, using the metered expression and setIsMetered on the Pdu.
     */
    private void setIsMetered4PDU(ApplianceSnmpSession session, Pdu pdu){
        String mib_pdu_metered = PduDiscoverMibVariables.getPduIsMetered();
        if(null!=mib_pdu_metered && !"".equals(mib_pdu_metered)){
            boolean match = isExpectedMibValue(session,mib_pdu_metered,pdu.getIndex());          
            if(match){
                pdu.setIsMetered(true);
            }
            else{
                pdu.setIsMetered(false);
            }          
        } 
    }
    
    /**
     * Parses the configured expression through the plugin's XML API and checks it in one of two
     * modes. A MIB expression reads its first operand's value and tests whether the value contains
     * the first constant's value. A constant expression either returns a BOOLEAN constant directly
     * or, when it has no constants, reads the expression itself as a Boolean column. An
     * ApplicationException from parsing is logged and the result is false.
     */
    private boolean isExpectedMibValue(ApplianceSnmpSession session, String mibExpression, String index){
        MibMap mibvalueMap = null;       
        String expectecValue = null;
        try{
            ExpressionInfo expressionInfo = seedPduPlugin.xmlApiPdu.getExpressionInfo(mibExpression);          
            List<Operand> operandsList = expressionInfo.getOperandsList();
            List<Constant> constantsList = expressionInfo.getConstantsList();
            int operandsListSize = operandsList != null ? operandsList.size() : 0;
            int constantsListSize = constantsList != null ? constantsList.size() : 0;
            Constant constant = null;

            //*** mib expression
            if (!expressionInfo.getExpressionType().toString().equalsIgnoreCase("NOT_AN_EXPRESSION")) {
                String mibName = null;
                String mibvalue = null;
                if (operandsListSize > 0) {                   
                    mibName = operandsList.get(0).getName();                   
                    // A non-null index means a per-PDU value, fetched as name[index] with its own
                    // request. A null index reads the scalar name, and a missing reply or missing
                    // key leaves mibvalue null.
                    if(null != index) {//pdu level properties
                        mibvalueMap  = getMibValue(session,mibName+"["+index+"]");
                        if(null != mibvalueMap && null != mibvalueMap.get(mibName+"["+index+"]"))
                            mibvalue = mibvalueMap.get(mibName+"["+index+"]").toString();   
                    }
                    else{
                        mibvalueMap  = getMibValue(session,mibName);
                        if(null != mibvalueMap && null != mibvalueMap.get(mibName))
                            mibvalue = mibvalueMap.get(mibName).toString();
                    }  

                    //***get the constant value
                    if (constantsListSize > 0) { 
                        constant = constantsList.get(0);                      
                        expectecValue = constant.getValue();
                        // A value that could not be read counts as no match. Otherwise this is a
                        // substring test: for example, a device value "switched" matches a
                        // constant "switch".
                        if(null==mibvalue || !mibvalue.contains(expectecValue))
                            return false;
                        else
                            return true;
                    } 
                    else {
                        //***no constants found
                        throw new ApplicationRuntimeException(ErrorCodes.PDU_LEVEL_METER_CONFIG_ERROR, mibExpression);
                    }
                } else {
                    //***no operands found
                    throw new ApplicationRuntimeException(ErrorCodes.PDU_LEVEL_METER_CONFIG_ERROR, mibExpression);
                }
            }
            //***constant expression
            else {
                if (constantsListSize > 0) {
                    constant = constantsList.get(0);
                    // Only a BOOLEAN constant is accepted here, and it yields true only when its
                    // text is "true" in any letter case; a constant of any other type is a
                    // configuration error.
                    if (constant.getType() == Constants.CONSTANT_TYPE.BOOLEAN) {
                        return "true".equalsIgnoreCase(constant.getValue()) ;
                        //to avoid issues like 12345 is eroneously marked as true.
                    } else {
                        throw new ApplicationRuntimeException(ErrorCodes.PDU_LEVEL_METER_CONST_CONFIG_ERROR, mibExpression);                        
                    }
                } else {
                    // With no constants, the whole column named by the expression is fetched and
                    // the row for this PDU's index is returned, cast to Boolean.
                    mibvalueMap  = getMibValue(session,mibExpression+BRACKETS);  //actual value                      
                    return (Boolean)mibvalueMap.get(mibExpression+"["+index+"]")  ;            
                }
            }
        } catch(ApplicationException e){
            // Only parse failures reach here; they are logged under the expression text and fall
            // through to false.
            Trace.logError("PduDiscoverSupport:setIsSwitched4PDU", "mibExpression== "+ mibExpression,e);
        }
        
        return false;        
    }
    
    /**
     * Strips the brackets from the row key, for example "[2]" becomes "2", and uses the bare key
     * to read each column at name + "[2]". The id is the entry's value rendered as text, and the
     * bare key becomes the Pdu index.
     */
    private Pdu assemblePDU(MibMap mibMap, Map.Entry pduIdEntry) {
        Pdu pdu = null;
        String pduKey =  (String) pduIdEntry.getKey();
        pduKey = pduKey.replace("[","").replace("]",""); // format it             
        String pduId = pduIdEntry.getValue().toString();                                
        String pduName = (String)mibMap.get(MIB_PDUNAME +"["+pduKey+"]");                
        String status  =(String)mibMap.get(MIB_PDUSTATUS+"["+pduKey+"]"); 
        String serialNum = null;
        if(null != mibMap.get(MIB_PDUSN+"["+pduKey+"]"))
            serialNum = mibMap.get(MIB_PDUSN+"["+pduKey+"]").toString();
        Integer infeedCount =null;
        if(null!= MIB_PDUINFEEDCOUNT && null != (mibMap.get(MIB_PDUINFEEDCOUNT)+"["+pduKey+"]") )
         infeedCount = (Integer)mibMap.get(MIB_PDUINFEEDCOUNT +"["+pduKey+"]"); 
        // The constructor chosen depends on whether an infeed count could be read for this row, so
        // the count is optional for a Pdu.
        if(null != infeedCount){
            pdu = new Pdu(pduKey, pduId, pduName, status,serialNum, infeedCount.intValue()); 
        }
        else{
            pdu = new Pdu(pduKey, pduId, pduName, status,serialNum);   
        }
        String model = null;
        // The model is set only when this row reports one. For the main PDU, assembleMainPdu later
        // checks for an empty model.
        Object tempModel = mibMap.get(MIB_PDUMODEL+"["+pduKey+"]");
        if(null!= MIB_PDUMODEL && null != tempModel)
        model = (String)tempModel;
      
        String capabilities = null;
        if(null!= MIB_PDUCAPABILITIES && null != (mibMap.get(MIB_PDUCAPABILITIES)+"["+pduKey+"]"))
        capabilities = (String)mibMap.get(MIB_PDUCAPABILITIES +"["+pduKey+"]");
        if(null!=model)
            pdu.setModel(model);
        
        // An empty capabilities string is treated as absent and is not set on the Pdu.
        if(null!=capabilities && !"".equals(capabilities))
            pdu.setCapabilities(capabilities);
        
        return pdu;
    }

    /**
     * Get outlet info list
     * @param session
     * @return outletInfoList
     * @throws NmmCommunicationException
     */
    private List<Outlet> getOutletInfo(ApplianceSnmpSession session) throws NmmCommunicationException{
        // The outlet id column decides which outlets exist; each of its entries gives one Outlet.
        // Outlets are not tied to a PDU here, and that pairing happens in Pdu.mergeOutlets.
        try
        {
            List<Outlet> outletInfoList = new ArrayList<Outlet>();           
            MibMap mibMapTable  = snmpGet4OutletInfo(session); // SNMP call
            MibMap mibMapIndexes = (MibMap) mibMapTable.get(MIB_OUTLETID + BRACKETS); // Get branch_idx1, branch_idx2, etc.    
            Trace.logInfo("PduDiscoverSupport:getOutletInfo", "outlet MIB data returned...");           
            // --- Assemble outlet information ----             
            Iterator iter = mibMapIndexes.entrySet().iterator();
            while (iter.hasNext())                          
            {
                Map.Entry mapEntry = (Map.Entry)iter.next();
                Outlet outletInfo = assembleOutlet(mibMapTable, mapEntry);    //Form Outlet object                            
                outletInfoList.add(outletInfo);
            }

            return outletInfoList;
        } catch (SnmpOperationException soe)
        {
            Trace.logError("PduDiscoverSupport:getOutletInfo","Mib Access failed", soe);
            throw new NmmCommunicationException(soe);
        }
    }

    /**
     * Strips the brackets from the row key and reads every column for that row. It fills in a
     * default name and an optional status and capabilities, then sets the switched and metered
     * flags against the expected constants.
     */
    private Outlet assembleOutlet(MibMap mibMapTable, Map.Entry mapEntry) { 
        String szKey = (String) mapEntry.getKey();
        szKey = szKey.replace("[", "").replace("]", ""); // format it             
        String szName = (String) mibMapTable.get(MIB_OUTLETNAME + "[" + szKey + "]");
        
        // For outlets without a name specified, assign the default outlet name + whatever key or index returned :IE
        // TowerOutletIndex. 
        if(null ==szName || "".equals(szName))
            szName = DEFAULT_OUTLET_NAME + szKey;                     
        String status = null;
        // The status is kept as the text of whatever object the device returned for this row, or
        // stays null when the row has none.
        if(null != mibMapTable.get( MIB_OUTLETSTATUS + "[" + szKey + "]"))
            status = mibMapTable.get( MIB_OUTLETSTATUS + "[" + szKey + "]").toString();// ON || OFF                 
        // The row key came from the outlet id column's own index map, so the id is read without a
        // null check.
        String id = mibMapTable.get(MIB_OUTLETID + "[" + szKey + "]").toString();
        // Whether a capabilities value exists for this row decides which Outlet constructor is
        // used.
        String capabilities = (String) mibMapTable.get(MIB_OUTLETCAPLTYS + "[" + szKey + "]");
        Outlet outletInfo =null;
        if(null != capabilities)
            outletInfo = new Outlet(szKey, id, szName, status, capabilities);
        else
            outletInfo = new Outlet(szKey, id, szName, status);
        
        String isSwitched = null;
        if(null != MIB_OUTLET_SWITCHED && !"".equals(MIB_OUTLET_SWITCHED))
            isSwitched = (String) mibMapTable.get( MIB_OUTLET_SWITCHED + "[" + szKey + "]");

        // Because && binds tighter than ||, this reads as (BOOLEAN constant "true") or (the column
        // value contains the constant's value). For example, with a text constant "1", a value "1"
        // sets switched, while a missing value leaves it false.
        if(null != OUTLET_SWITCHED_VALUE ) {
            if((Constants.CONSTANT_TYPE.BOOLEAN == OUTLET_SWITCHED_VALUE.getType()) && "true".equalsIgnoreCase(OUTLET_SWITCHED_VALUE.getValue()) || 
                    (null != isSwitched && isSwitched.contains(OUTLET_SWITCHED_VALUE.getValue()))) {
                outletInfo.setIsSwitched(true);                 
            }
            else {
                outletInfo.setIsSwitched(false);
            }
        }           
        else {
            outletInfo.setIsSwitched(false);
        }
      
        String isMetered = null;
        if(null != MIB_OUTLET_METERED && !"".equals(MIB_OUTLET_METERED))
            isMetered = (String) mibMapTable.get(MIB_OUTLET_METERED + "[" + szKey + "]");
        // Same rule as the switched flag, applied to the metered column and OUTLET_METERED_VALUE.
        if(null != OUTLET_METERED_VALUE ) {
            if((Constants.CONSTANT_TYPE.BOOLEAN == OUTLET_METERED_VALUE.getType()) && "true".equalsIgnoreCase(OUTLET_METERED_VALUE.getValue())||
                    (null != isMetered && isMetered.contains(OUTLET_METERED_VALUE.getValue()))) {
                outletInfo.setIsMetered(true);  
            }
            else {
                outletInfo.setIsMetered(false);
            }    
        }
        else {
            outletInfo.setIsMetered(false);
        }                
        return outletInfo;
    }  
     
    /**
     * Starts from the appliance unit and gives every PDU the full outlet list to merge. The PDU
     * indexed "1" is then mapped onto the appliance and every other PDU becomes a cascaded unit.
     * When outlets is null, no PDU is processed and the appliance gets only its properties and
     * browser URL.
     */
    private DiscoveredUnit createDiscoveredUnit(Properties applianceProperties, List<Pdu> pdus, List<Outlet> outlets) {
        // Initial Main 1 target object
        DiscoveredUnit duAppliance = initDiscoveredUnit(applianceProperties);                           
        // -- Add pdu and its outlet info 
        if(outlets!=null){
            Trace.logInfo("PduDiscoverSupport:createDiscoveredUnit","Creating cascade and power connections...");
            for(Pdu pdu : pdus){
                pdu.mergeOutlets(outlets); // append outlet(s) on its pdu               
                // The index is compared as text, so only the exact string "1" selects the main
                // PDU.
                if((pdu.getIndex()).equals("1")) 
                    assembleMainPdu(duAppliance,pdu);  // main pdu adapted info
               else 
                    assembleCascadePdus(duAppliance, pdu); // cascaded pdu         
            }
        }       
        setObwiUrl(duAppliance);
        
        return duAppliance;
    }
       
    /**
     * Sets one fixed "browserURL" property on the appliance unit; it does not depend on the device
     * address.
     */
    private void setObwiUrl(DiscoveredUnit duAppliance){
        String OBWI_URL = "https://localhost/rpm/obwi/";
        duAppliance.setProperty("browserURL",OBWI_URL);
    }
    
    /**
     * Builds the appliance unit from the gathered Properties. The default-name flag comes from the
     * inherited isDefaultName, which uses the MAC, the inherited name pattern and MAC index, and
     * the full name. Manageability depends only on the stored security mode.
     */
    private DiscoveredUnit initDiscoveredUnit(Properties applianceProperties) {
         DiscoveredUnit duAppliance = new DiscoveredUnit(applianceProperties);
         String szMacAddress = duAppliance.getMacAddress();
         boolean bIsDefaultName = isDefaultName(szMacAddress,
              m_szApplianceNamePattern,
              duAppliance.getFullName(),
              m_nApplianceMacIndex);
         duAppliance.setIsDefaultName(bIsDefaultName);
         
         duAppliance.setIsManagable(isManagable(applianceProperties));
         
         Trace.logInfo("PduDiscoverSupport:initDiscoveredUnit","Appliance name=" + duAppliance.getFullName() +
              " isDefaultName=" + duAppliance.isDefaultName() +
              " isManagable=" + duAppliance.isManagable());
         
         return duAppliance;
     }
     
    /*
     * Adapt main PDU object on seed
     */
    private void assembleMainPdu(DiscoveredUnit duAppliance, Pdu pdu){
        // The main PDU has no unit of its own, so its switched and metered flags are copied onto
        // the appliance's extended properties.
        if(pdu.isSwitched())
            duAppliance.setExtProperty("genericPduSwitched", "true"); 
        if(pdu.isMetered())
            duAppliance.setExtProperty("genericPduMonitored", "true");
        if(null == pdu.getModel() || "".equals(pdu.getModel()))        
            pdu.setModel(duAppliance.getProperty(MIB_SYSIDENTMODEL));
        // The main PDU's index is recorded on the appliance before its outlet connections are
        // created directly on the appliance.
        duAppliance.setExtProperty("genericPduOutletIdx",pdu.getIndex());        
        //-- build power connections
        createPowerConnections(duAppliance, pdu);       
    }
    
    /*
     *  Cascade - flagged on pdu object for later reference
     */
    private void assembleCascadePdus(DiscoveredUnit duAppliance, Pdu pdu) { 
        // Each cascaded PDU becomes its own unit of kind 3, named after the PDU, with its model
        // number and a type taken from getCascType.
        DiscoveredUnit duCascadeDevice = new DiscoveredUnit(pdu.getName(), 3);
        // set the name, model and type properties of the cascaded device
        Properties props = new Properties();
        props.put("name", pdu.getName());    
        props.put("modelNumber", pdu.getModel());
        props.put("unitType", getCascType(pdu.getModel()));
        props.put("type", getCascType(pdu.getModel()));
        duCascadeDevice.setProperties(props); 
        
        if(pdu.isSwitched())
            duCascadeDevice.setExtProperty("genericPduSwitched", "true");
        if(pdu.isMetered())
            duCascadeDevice.setExtProperty("genericPduMonitored", "true");       
        // A switched cascaded PDU also marks its parent with genericCascadeSwitched, so the
        // appliance shows whether any cascade below it is switched.
        duCascadeDevice.setExtProperty("genericPduOutletIdx", pdu.getIndex());        
        // flag the parent as switched if one of its cascaded devices is switched
        if(pdu.isSwitched())
            duAppliance.setExtProperty("genericCascadeSwitched", "true");
        
        // Create cascade connections 
        DiscoveredConnection dcPower = new DiscoveredConnection(
                duAppliance, //this 
                Integer.parseInt(pdu.getIndex()),
                ""+pdu.getIndex(),  
                duCascadeDevice,  // target Device 
                -1,      
                "", 
                pdu.getIndex(),
                4,
                null);
        
        // The cascade connection has type 4 and leaves the appliance on the port numbered by the
        // PDU index, so the index must parse as an integer. The cascaded PDU's outlets are then
        // connected to the cascaded unit rather than to the appliance.
        duAppliance.addConnection(dcPower);
        createPowerConnections(duCascadeDevice, pdu);
    }
    
    /**
     * With isUniqueModel set, the first configuration's cascaded type is returned, so the list
     * must not be empty. Otherwise the first entry whose uniqueId equals the model wins; for
     * example, model "A" matches an entry with uniqueId "A". Null is returned when nothing
     * matches.
     */
    protected String getCascType(String model) {
        // XML driven discovery for unique model
        if(isUniqueModel)
            return modelTypeList.get(0).getCascadedType();
        
        for(ModelConfigurationType modelType: modelTypeList)
        {
             if(modelType.getUniqueId().equals(model))
                 return  modelType.getCascadedType();
        }
        
        return null;
    }
      
    /**
     * Creates one target unit of kind 2 per outlet of the given PDU and connects it to the given
     * unit. The connection's port number and label both come from the outlet's port number, and
     * the outlet index is passed along as well.
     */
    private void createPowerConnections(DiscoveredUnit duAppliance, Pdu pdu) {
        for (Outlet outletInfo : pdu.getOutlets()) {
            DiscoveredUnit duTargetDevice = new DiscoveredUnit(outletInfo.getName(), 2);
            // Outlets with a default name are given their standard name and flagged as
            // default-named, so later steps can tell generated names from names set on the device.
            if(outletInfo.isDefaultName())
            {
                duTargetDevice.setProperty("name", outletInfo.getStandardName());
                duTargetDevice.setIsDefaultName(true);
            }
            else
                duTargetDevice.setIsDefaultName(false);
            
            if(outletInfo.isSwitched()) 
                duTargetDevice.setExtProperty("genericPduSwitched", "true");
            if(outletInfo.isMetered()) 
                duTargetDevice.setExtProperty("genericPduMonitored", "true");            
            duTargetDevice.setExtProperty("genericPduOutletIdx", outletInfo.getIndex());            
            Trace.logInfo("PduDiscoverSupport:createPowerConnections","Power TD name=" + duTargetDevice.getFullName() + " isDefaultName=" + duTargetDevice.isDefaultName());
            int nSocketNumber = outletInfo.getPortNumber();  // This is the pdu outlet descr that user sees.
            String szUserSidePortLabel = "" + nSocketNumber;          
            // Type 3 is the default. For example, a switched and metered outlet gets 3, a
            // metered-only outlet gets 100, and an outlet that is neither gets 3.
            int powerConnectionType = 3;
             
             // metered-only outlets get their own connection type
             if(outletInfo.isMetered() && !outletInfo.isSwitched())
                 powerConnectionType = 100;
             
            //-- Create connection  
             DiscoveredConnection dcPower = new DiscoveredConnection(
                    duAppliance,
                    nSocketNumber,
                    szUserSidePortLabel,  
                    duTargetDevice, // TD     
                    -1,
                    "", 
                    outletInfo.getIndex(),
                    powerConnectionType,
                    null);
            
            duAppliance.addConnection(dcPower);
        }
        
        // The logged total counts every connection on this unit, including cascade connections
        // already added to the appliance.
        Trace.logInfo("PduDiscoverSupport:createPowerConnections"," total power connections="+duAppliance.getConnections().size());
    }

    /**
     * Only the exact, case-sensitive value "secure" makes the appliance unmanageable; a missing or
     * different mode leaves it manageable.
     */
    private boolean isManagable(Properties applianceProperties) {
       final String SECURE_MODE = "secure";
       
        // get securityMode
        String szSecurityMode = applianceProperties.getProperty("securityMode");
        if(null != szSecurityMode && szSecurityMode.equals(SECURE_MODE))
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Create SNMP get request and send to the appliance
     * @param session
     * @return the mib values of the appliance
     * @throws SnmpOperationException
     */
    private MibMap snmpGet4ApplianceInfo(ApplianceSnmpSession session ) throws SnmpOperationException{
        // Get system info and pdu count  
        HashSet hs = new HashSet();
        // Names go into a HashSet, so a name configured twice is requested only once, and only
        // configured, non-empty names are sent in the single request.
        if(null!= MIB_SYSDESCR && !MIB_SYSDESCR.equals(""))
        hs.add(MIB_SYSDESCR);
        
        if(null!= MIB_SYSOBJID && !MIB_SYSOBJID.equals(""))
        hs.add(MIB_SYSOBJID);
        if(null!= MIB_SYSCONTACT && !MIB_SYSCONTACT.equals(""))
        hs.add(MIB_SYSCONTACT);
        if(null!= MIB_SYSNAME && !MIB_SYSNAME.equals(""))
        hs.add(MIB_SYSNAME);
        if(null!= MIB_SYSLOC && !MIB_SYSLOC.equals(""))
        hs.add(MIB_SYSLOC);
        if(null!= MIB_SYSPDUCOUNT && !MIB_SYSPDUCOUNT.equals(""))
        hs.add(MIB_SYSPDUCOUNT);
        if(null!= MIB_SYSVERSION && !MIB_SYSVERSION.equals(""))
        hs.add(MIB_SYSVERSION);
        if(null!= MIB_SYSSN && !MIB_SYSSN.equals(""))
        hs.add(MIB_SYSSN);
        if(null!= MIB_SYSIDENTMODEL && !MIB_SYSIDENTMODEL.equals(""))
        hs.add(MIB_SYSIDENTMODEL);
        
        if(null!= MIB_SYSSCYMODE && !MIB_SYSSCYMODE.equals(""))
        hs.add(MIB_SYSSCYMODE);
      
        if(null!= MIB_PDUMODEL && !MIB_PDUMODEL.equals(""))
        hs.add(MIB_PDUMODEL+BRACKETS); // To fetch the model of every pdu branch
             
        Trace.logInfo("PduDiscoverSupport:getApplianceProperties","Sending SNMP request to get appliance properties");
        // The reply from this one request serves both assembleApplianceInfo and getModel.
        return session.get(hs);
    }
  
    /**
     * Every PDU column is requested whole. getPduInfo reads the sub-map for MIB_PDUID + BRACKETS,
     * so the PDU id column must be configured and present in the reply.
     */
    private MibMap snmpGet4PduInfo(ApplianceSnmpSession session) throws SnmpOperationException {
        // Get pdu info
        HashSet hs = new HashSet();
        if(null!= MIB_PDUID && !MIB_PDUID.equals(""))
        hs.add(MIB_PDUID+BRACKETS);
        if(null!= MIB_PDUNAME && !MIB_PDUNAME.equals(""))
        hs.add(MIB_PDUNAME+BRACKETS);
        if(null!= MIB_PDUSTATUS && !MIB_PDUSTATUS.equals(""))
        hs.add(MIB_PDUSTATUS+BRACKETS);
        if(null!= MIB_PDUSN && !MIB_PDUSN.equals(""))
        hs.add(MIB_PDUSN+BRACKETS);
        if(null!= MIB_PDUINFEEDCOUNT && !MIB_PDUINFEEDCOUNT.equals(""))
        hs.add(MIB_PDUINFEEDCOUNT+BRACKETS);
        if(null!= MIB_PDUMODEL && !MIB_PDUMODEL.equals(""))
        hs.add(MIB_PDUMODEL+BRACKETS);
        if(null!= MIB_PDUCAPABILITIES && !MIB_PDUCAPABILITIES.equals(""))
        hs.add(MIB_PDUCAPABILITIES +BRACKETS);
      
        return session.get(hs);
    } 
   
    /**
     * Every outlet column is requested whole in one request, and getOutletInfo relies on the
     * outlet id column to find the rows.
     */
    private MibMap snmpGet4OutletInfo(ApplianceSnmpSession session) throws SnmpOperationException{
        HashSet set = new HashSet();
        if(null!= MIB_OUTLETID && !MIB_OUTLETID.equals(""))
            set.add(MIB_OUTLETID + BRACKETS);
        if(null!= MIB_OUTLETNAME && !MIB_OUTLETNAME.equals(""))
        set.add(MIB_OUTLETNAME + BRACKETS);
        if(null!= MIB_OUTLETCAPLTYS && !MIB_OUTLETCAPLTYS.equals(""))
        set.add(MIB_OUTLETCAPLTYS+ BRACKETS);
        if(null!= MIB_OUTLETSTATUS && !MIB_OUTLETSTATUS.equals(""))
        set.add(MIB_OUTLETSTATUS+ BRACKETS);
        if(null!= MIB_OUTLET_SWITCHED && !MIB_OUTLET_SWITCHED.equals(""))
        set.add(MIB_OUTLET_SWITCHED+ BRACKETS);
        if(null!= MIB_OUTLET_METERED && !MIB_OUTLET_METERED.equals(""))
        set.add(MIB_OUTLET_METERED+ BRACKETS);
        
        return session.get(set);
    }
    
    /**
     * Requests a single MIB name and returns the reply map. It returns null when the name is null
     * or empty, or when the request throws any exception, which is logged and swallowed, so
     * callers must be ready for null.
     */
    public MibMap getMibValue(ApplianceSnmpSession session, String mibName ) {
        if(null!=mibName && !"".equals(mibName)){
            HashSet hs = new HashSet();
            hs.add(mibName);
           
            MibMap mibMap = null; 
            try{
                
              mibMap = session.get(hs);          
            }
            catch(Exception e){
                // catch here since SNMP response with no mibs
               Trace.logInfo("liebertRackPduDiscoverSupport:getMibValue", "mibName is not supportive, returning null."); 
            }
            return mibMap;
        }
        else
           return null;
    }
}
