/*
 * Holds the MIB variable names that discovery reads as static state shared by every caller, copied
 * once from the plugin's XML discovery section when the class initialises, along with the
 * supported model list. Most members are static getters and setters over those names. The outlet
 * metered and switched entries are expression strings. getOutletIsMeteredMibName and
 * getOutletIsSwitchedMibName parse them, return the variable name and cache a single constant.
 * getOutletMeteredValue and getOutletSwitchedValue return that cached constant, so the name method
 * must run first.
 */
package com.valtarex.seedPlugin.nmms.discover;

import com.valtarex.cpg.common.ApplicationException;
import com.valtarex.cpg.common.Constant;
import com.valtarex.cpg.common.ExpressionInfo;
import com.valtarex.cpg.common.Operand;
import com.valtarex.cpg.xsd.AppliancePropertiesInformationType;
import com.valtarex.cpg.xsd.DiscoveryFeatureInformationType;
import com.valtarex.cpg.xsd.ModelConfigurationType;
import com.valtarex.cpg.xsd.OutletInformationType;
import com.valtarex.cpg.xsd.PDUInformationType;
import com.valtarex.lib.debug.Trace;
import com.valtarex.seedPlugin.common.ApplicationRuntimeException;
import com.valtarex.seedPlugin.common.ErrorCodes;
import com.valtarex.seedPlugin.seedPduPlugin;

import java.util.List;

/**
 * Class for providing the mib variables for data discovery.
 */
public class PduDiscoverMibVariables {

	// get all the related plugin xml info
    private static DiscoveryFeatureInformationType discoverMibNames = 
    	seedPduPlugin.xmlApiPdu.getDiscoveryFeatureInformationType();
	
    /**
     * Static fields initialise in source order on first use of the class, so this line relies on
     * discoverMibNames above, and the later fields rely on the section objects. An exception in
     * any chained call fails class initialisation, and later uses of the class then fail too.
     */
    private static AppliancePropertiesInformationType appMibNames = 
    	discoverMibNames.getAppliancePropertiesInformation();
    
	private static PDUInformationType pduMibNames = 
		discoverMibNames.getPDUInformation();

	private static OutletInformationType outletMibNames = 
		discoverMibNames.getOutletInformation();

	// Appliance Wide MIB Present
	private static String sysDescr = appMibNames.getSysDescription();

	private static String sysObjectID = appMibNames.getSysObjectId();

	private static String sysContact = appMibNames.getSysContact();

	private static String sysName = appMibNames.getSysName();

	private static String sysLocation = appMibNames.getSysLocation();

	private static String sysPDUCount = appMibNames.getSysPDUCount();

	private static String sysVersion = appMibNames.getSysVersion();

	private static String sysSerialNumber = appMibNames.getSysSerialNo();

	private static String sysSecurityMode = appMibNames.getSysSecurityMode();

	private static String sysIdentModel = appMibNames.getSysIdentModel();

	// PDU MIB Present

	private static String pduId = pduMibNames.getId();

	private static String pduName = pduMibNames.getName();

	private static String pduStatus = pduMibNames.getStatus();

	private static String pduSN = pduMibNames.getSerialNumber();

	/**
	 * Filled from the phase count entry of the PDU section, so getPduInfeedCount returns that
	 * entry.
	 */
	private static String pduInfeedCount = pduMibNames.getPhaseCount();

	private static String pduModelNumber = pduMibNames.getModelNumber();

	private static String pduCapabilities = pduMibNames.getCapabilities();

	private static String pduIsMetered = pduMibNames.getIsMetered();

	private static String pduIsSwitched = pduMibNames.getIsSwitched();

	// OutLet MIB Present
	private static String outletID = outletMibNames.getId();

	private static String outletName = outletMibNames.getName();

	private static String outletCapabilities = outletMibNames.getCapabilities();

	private static String outletStatus = outletMibNames.getStatus();

	private static String outletIsMetered = outletMibNames.getIsMetered();

	private static String outletIsSwitched = outletMibNames.getIsSwitched();

	/**
	 * Stays null until getOutletIsMeteredMibName finds a single constant in the metered
	 * expression; only that method assigns it.
	 */
	private static Constant outletIsMeteredValue = null;

	/**
	 * Likewise assigned only by getOutletIsSwitchedMibName.
	 */
	private static Constant outletIsSwitchedValue = null;

	// ModelConfigurationList

	private static boolean isUniqueModel = 
		(seedPduPlugin.xmlApiPdu.getNMMXMLInformationType()
				.getSupportedModelsConfigurationSection()
				.getModelConfiguration().size() != 1) ? false : true;

	/**
	 * Takes the id of the first configured model whatever the list size. With three models,
	 * isUniqueModel is false yet this still holds the first model's id. With an empty list, get(0)
	 * throws and class initialisation fails.
	 */
	private static String uniqueModel = 
		seedPduPlugin.xmlApiPdu.getNMMXMLInformationType()
			.getSupportedModelsConfigurationSection().getModelConfiguration()
			.get(0).getUniqueId();

	/**
	 * Keeps the reference returned by getModelConfiguration; getModelTypeList hands out that same
	 * reference and setModelTypeList replaces it.
	 */
	private static List<ModelConfigurationType> modelTypeList = 
		seedPduPlugin.xmlApiPdu.getNMMXMLInformationType()
			.getSupportedModelsConfigurationSection().getModelConfiguration();

	// getters and setters

	public static String getSysDescr() {
		return sysDescr;
	}

	/**
	 * Each setter overwrites a static field, so every later caller of the matching getter sees the
	 * new value; nothing here restores the value read from the XML.
	 */
	public static void setSysDescr(String sysDescr) {
		PduDiscoverMibVariables.sysDescr = sysDescr;
	}

	public static String getSysObjectID() {
		return sysObjectID;
	}

	public static void setSysObjectID(String sysObjectID) {
		PduDiscoverMibVariables.sysObjectID = sysObjectID;
	}

	public static String getSysContact() {
		return sysContact;
	}

	public static void setSysContact(String sysContact) {
		PduDiscoverMibVariables.sysContact = sysContact;
	}

	public static String getSysName() {
		return sysName;
	}

	public static void setSysName(String sysName) {
		PduDiscoverMibVariables.sysName = sysName;
	}

	public static String getSysLocation() {
		return sysLocation;
	}

	public static void setSysLocation(String sysLocation) {
		PduDiscoverMibVariables.sysLocation = sysLocation;
	}

	public static String getSysPDUCount() {
		return sysPDUCount;
	}

	public static void setSysPDUCount(String sysPDUCount) {
		PduDiscoverMibVariables.sysPDUCount = sysPDUCount;
	}

	public static String getSysVersion() {
		return sysVersion;
	}

	public static void setSysVersion(String sysVersion) {
		PduDiscoverMibVariables.sysVersion = sysVersion;
	}

	public static String getSysSerialNumber() {
		return sysSerialNumber;
	}

	public static void setSysSerialNumber(String sysSerialNumber) {
		PduDiscoverMibVariables.sysSerialNumber = sysSerialNumber;
	}

	public static String getSysSecurityMode() {
		return sysSecurityMode;
	}

	public static void setSysSecurityMode(String sysSecurityMode) {
		PduDiscoverMibVariables.sysSecurityMode = sysSecurityMode;
	}

	public static String getSysIdentModel() {
		return sysIdentModel;
	}

	public static void setSysIdentModel(String sysIdentModel) {
		PduDiscoverMibVariables.sysIdentModel = sysIdentModel;
	}

	public static String getPduId() {
		return pduId;
	}

	public static void setPduId(String pduId) {
		PduDiscoverMibVariables.pduId = pduId;
	}

	public static String getPduName() {
		return pduName;
	}

	public static void setPduName(String pduName) {
		PduDiscoverMibVariables.pduName = pduName;
	}

	public static String getPduStatus() {
		return pduStatus;
	}

	public static void setPduStatus(String pduStatus) {
		PduDiscoverMibVariables.pduStatus = pduStatus;
	}

	public static String getPduSN() {
		return pduSN;
	}

	public static void setPduSN(String pduSN) {
		PduDiscoverMibVariables.pduSN = pduSN;
	}

	public static String getPduInfeedCount() {
		return pduInfeedCount;
	}

	public static void setPduInfeedCount(String pduInfeedCount) {
		PduDiscoverMibVariables.pduInfeedCount = pduInfeedCount;
	}

	public static String getPduModelNumber() {
		return pduModelNumber;
	}

	public static void setPduModelNumber(String pduModelNumber) {
		PduDiscoverMibVariables.pduModelNumber = pduModelNumber;
	}

	public static String getPduCapabilities() {
		return pduCapabilities;
	}

	public static void setPduCapabilities(String pduCapabilities) {
		PduDiscoverMibVariables.pduCapabilities = pduCapabilities;
	}

	public static String getOutletID() {
		return outletID;
	}

	public static void setOutletID(String outletID) {
		PduDiscoverMibVariables.outletID = outletID;
	}

	public static String getOutletName() {
		return outletName;
	}

	public static void setOutletName(String outletName) {
		PduDiscoverMibVariables.outletName = outletName;
	}

	public static String getOutletCapabilities() {
		return outletCapabilities;
	}

	public static void setOutletCapabilities(String outletCapabilities) {
		PduDiscoverMibVariables.outletCapabilities = outletCapabilities;
	}

	public static String getOutletStatus() {
		return outletStatus;
	}

	public static void setOutletStatus(String outletStatus) {
		PduDiscoverMibVariables.outletStatus = outletStatus;
	}

	public static String getPduIsMetered() {
		return pduIsMetered;
	}

	public static void setPduIsMetered(String pduIsMetered) {
		PduDiscoverMibVariables.pduIsMetered = pduIsMetered;
	}

	public static String getPduIsSwitched() {
		return pduIsSwitched;
	}

	public static void setPduIsSwitched(String pduIsSwitched) {
		PduDiscoverMibVariables.pduIsSwitched = pduIsSwitched;
	}

	public static String getOutletIsMetered() {
		return outletIsMetered;
	}

	public static void setOutletIsMetered(String outletIsMetered) {
		PduDiscoverMibVariables.outletIsMetered = outletIsMetered;
	}

	public static String getOutletIsSwitched() {
		return outletIsSwitched;
	}

	/**
	 * Resolves the switched expression through getExpressionInfo and returns the first operand's
	 * name, or null. With operands and exactly one constant, it returns the name and stores the
	 * constant. With operands and zero or several constants, it returns the name and keeps any
	 * constant an earlier call stored. With no operand and one constant, it returns null and
	 * stores the constant. With no operand and any other constant count, it throws.
	 */
	public static String getOutletIsSwitchedMibName() {

		String mibName = null;

		// A null or empty expression returns null and leaves the stored constant unchanged.
		if (null != outletIsSwitched && !"".equals(outletIsSwitched)) {

			try {

				ExpressionInfo expressionInfo = seedPduPlugin.xmlApiPdu
						.getExpressionInfo(outletIsSwitched);

				List<Operand> operandsList = expressionInfo.getOperandsList();

				int operandsListSize = operandsList.size();

				List<Constant> constantsList = expressionInfo.getConstantsList();

				int constantsListSize = constantsList.size();

				if (operandsListSize > 0) {

					mibName = operandsList.get(0).getName();

					if (constantsListSize == 1) {

						outletIsSwitchedValue = constantsList.get(0);

					}

				} else {

					// Without an operand the expression must hold exactly one constant; otherwise
					// the error carries the expression text.
					if (constantsListSize != 1) {

						throw new ApplicationRuntimeException(
								ErrorCodes.OUTLET_LEVEL_ISSWITCHED_CONFIG_ERROR,
								expressionInfo.toString());

					}

					outletIsSwitchedValue = constantsList.get(0);

				}

			} catch (com.valtarex.cpg.common.ApplicationException e) {

				// A failure from getExpressionInfo is logged with the expression string and not
				// rethrown, so the method returns null and the stored constant keeps its previous
				// value.
				Trace.logError(
						"PduDiscoverMibVariables:getOutletIsSwitchedMibName",
						"outletIsSwitched== " + outletIsSwitched, e);

			}

		}

		return mibName;
	}

	/**
	 * Returns null until getOutletIsSwitchedMibName has stored a constant, then the last one
	 * stored, even if setOutletIsSwitched has since replaced the expression.
	 */
	public static Constant getOutletSwitchedValue() {
		return outletIsSwitchedValue;
	}

	/**
	 * Follows the same steps as getOutletIsSwitchedMibName for the metered expression. It stores
	 * into outletIsMeteredValue and raises OUTLET_LEVEL_METER_CONFIG_ERROR when an expression
	 * without operands does not hold exactly one constant.
	 */
	public static String getOutletIsMeteredMibName() {

		String mibName = null;

		if (null != outletIsMetered && !"".equals(outletIsMetered)) {

			try {

				ExpressionInfo expressionInfo = seedPduPlugin.xmlApiPdu
						.getExpressionInfo(outletIsMetered);

				List<Operand> operandsList = expressionInfo.getOperandsList();

				int operandsListSize = operandsList.size();

				List<Constant> constantsList = expressionInfo.getConstantsList();

				int constantsListSize = constantsList.size();

				if (operandsListSize > 0) {

					mibName = operandsList.get(0).getName();

					if (constantsListSize == 1) {

						outletIsMeteredValue = constantsList.get(0);

					}

				} else {

					if (constantsListSize != 1) {

						throw new ApplicationRuntimeException(
								ErrorCodes.OUTLET_LEVEL_METER_CONFIG_ERROR,
								expressionInfo.toString());

					}

					outletIsMeteredValue = constantsList.get(0);

				}

			} catch (ApplicationException e) {

				Trace.logError(
						"PduDiscoverMibVariables:getOutletIsMeteredMibName",
						"outletIsMetered== " + outletIsMetered, e);

			}

		}

		return mibName;
	}

	/**
	 * Null until getOutletIsMeteredMibName has run on an expression that yields a single constant.
	 */
	public static Constant getOutletMeteredValue() {
		return outletIsMeteredValue;
	}

	/**
	 * A new expression takes effect only at the next getOutletIsSwitchedMibName call; the constant
	 * cached from the old one stays until then.
	 */
	public static void setOutletIsSwitched(String outletIsSwitched) {
		PduDiscoverMibVariables.outletIsSwitched = outletIsSwitched;
	}

	public static String getUniqueModel() {
		return uniqueModel;
	}

	public static void setUniqueModel(String uniqueModel) {
		PduDiscoverMibVariables.uniqueModel = uniqueModel;
	}

	/**
	 * True only when the XML lists exactly one model configuration. It is computed once at class
	 * initialisation and changes afterwards only through setUniqueModel(boolean).
	 */
	public static boolean isUniqueModel() {
		return isUniqueModel;
	}

	/**
	 * This overload takes a boolean and sets the flag, while the String overload sets the model
	 * id.
	 */
	public static void setUniqueModel(boolean isUniqueModel) {
		PduDiscoverMibVariables.isUniqueModel = isUniqueModel;
	}

    public static List<ModelConfigurationType> getModelTypeList() {
        return modelTypeList;
    }

    public static void setModelTypeList(List<ModelConfigurationType> aModelTypeList) {
        PduDiscoverMibVariables.modelTypeList = aModelTypeList;
    }

}
