/*
 * Collects power, property and environment readings for one PDU over SNMP and returns them as flat
 * maps from fixed string keys to values. Each public get method reads MIB names or expressions
 * from the shared seedPduPlugin.xmlApiPdu configuration and pairs them with the target unit's PDU
 * index. It then fetches through the controller unit, using Utilities.processMibMappings,
 * PluginSnmpHelper or a PluginSnmpConnection it opens and closes itself, and reshapes the raw
 * results. Each get method catches any exception, logs it through Trace under TRACE_CONTEXT and
 * returns null, so callers see null both for failures and for targets that are not monitored PDUs.
 * The build*Map helpers share one pattern: split each table key with splitMibIndex, keep rows
 * whose first component equals the PDU index, and skip cells holding "---".
 */
package com.valtarex.seedPlugin.nmms.power;

import com.valtarex.cpg.common.Constant;
import com.valtarex.cpg.common.ExpressionInfo;
import com.valtarex.cpg.common.Operand;
import com.valtarex.genericPduPlugin.controllers.BaseController;
import com.valtarex.genericPduPlugin.helpers.PluginSnmpHelper;
import com.valtarex.genericPduPlugin.network.PluginSnmpConnection;
import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.nmms.model.UnitConnection;
import com.valtarex.genericPduPlugin.nmms.power.AbsPowerMetricsFeature;
import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.lib.debug.Trace;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.seedPlugin.common.ProcessingInfo;
import com.valtarex.seedPlugin.common.Utilities;
import com.valtarex.seedPlugin.seedPduPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The controller argument supplies the SNMP side, either its entity map or a connection opened
 * against it. The target supplies the PDU index, the monitored flag and, for single-outlet
 * queries, its user-side connection mappings.
 */
public class PduPowerMetrics extends AbsPowerMetricsFeature {

    /**
     * Built from the runtime class of this instance, so it must be an instance field rather than a
     * static one; each log call appends a colon and a method label to it.
     */
    private final String TRACE_CONTEXT = BaseController.getShortClassName(this);

    // returns a map containing important data about the PDU
    public Map getPduDataProperties_orig(Unit controller, Unit target, Map info)
            throws NmmOperationException {
        // Reads vendor, model and receptacles-per-branch with one scalar get, then counts outlets
        // by walking the receptacle-ID table. All four results go into the map as strings. Any
        // exception, including one from the SNMP helpers, is logged and yields null instead of
        // being rethrown.
        try {
            String idx = target.getPduIndex();
            ArrayList<String> mibVars = new ArrayList();
            mibVars.add("agentManufacture");

            String vendorMib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPropertyInformation().getVendor();
            mibVars.add(vendorMib);
            // Scalar names carry their full index in brackets: the model is read at the PDU index
            // plus sub-index 1, while the branch receptacle count is always read at 1.1 whatever
            // the PDU index is.
            mibVars.add("psModel[" + idx + ".1]");
            mibVars.add("branchReceptacalCount[1.1]");

            // The helper's result is cast to HashMap, so a different Map implementation would
            // raise ClassCastException here and the method would return null through the catch
            // block.
            HashMap pduValues = (HashMap) PluginSnmpHelper.getMibData(controller.getEntityMap(), mibVars);
            // scrubMap is applied before any lookup, so the null and "---" checks below operate on
            // its output rather than on the raw SNMP values.
            scrubMap(pduValues);
            String vendor = (String) pduValues.get("agentManufacture");
            // A missing vendor or model becomes an empty string, so the property map never holds
            // null under these two keys.
            if (vendor == null)
                vendor = "";
            String model = (String) pduValues.get("psModel[" + idx + ".1]");
            if (model == null)
                model = "";

            String numRecpPerBranch = (String) pduValues.get("branchReceptacalCount[1.1]");
            // The fallback keeps the outlets-per-circuit entry present even when the device
            // reports nothing; the "---" comparison ignores case.
            if (numRecpPerBranch == null || numRecpPerBranch.equalsIgnoreCase("---"))
                numRecpPerBranch = "1";

            // now get a somewhat unique receptable-ID value to determine the
            // number of outlets
            mibVars.clear();
            // The first index slot is pinned to this PDU index and the two trailing slots are left
            // empty for the table walk; the list is cleared first so the scalar names above are
            // not requested again.
            mibVars.add("rcpID[" + idx + "][][]");
            Map outletData = PluginSnmpHelper.getMibTableData(controller.getEntityMap(), mibVars);
            int outletCount = 0;
            Iterator<String> iter = outletData.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                // Matching needs the PDU index followed by a dot, so for idx "1" the keys "1.1"
                // and "1.2" count while "10.1" does not. With no matching rows the count stays 0
                // and "0" is stored.
                if (key.startsWith("" + idx + "."))
                    ++outletCount;
            }

            // Every value placed in this map is a String, including the outlet count, which is
            // turned into text by concatenation.
            HashMap propMap = new HashMap();
            propMap.put("AvctDataPropertyVendor", vendor);
            propMap.put("AvctDataPropertyModel", model);
            propMap.put("AvctDataPropertyOutletsPerCircuit", numRecpPerBranch);
            propMap.put("AvctDataPropertyNumOutlets", "" + outletCount);

            return propMap;
        } catch (Exception ex) {
            Trace.logError(TRACE_CONTEXT + ":getPduDataProperties", "Exception gettings basic unit data", ex);
            return null;
        }
    }

    /**
     * Resolves six configured properties (vendor, circuit count, outlets per circuit, outlet
     * count, model and phase count) in one SNMP round trip. Each configured name becomes an
     * ExpressionInfo; a constant expression supplies its value directly, otherwise its operands
     * are queued into one name set fetched with a single session.get. Counts come either from a
     * parsed constant or from how many fetched keys begin with the configured name, and text
     * values are looked up by key prefix through Utilities.
     */
    public Map getPduDataProperties(Unit controller, Unit target, Map info)
            throws NmmOperationException {
        // The connection is created outside the try so the finally block can always reach it and
        // close it: on success, on an exception, and even when openConnection itself fails.
        PluginSnmpConnection session = new PluginSnmpConnection();
        try {
            target.getPduIndex();
            controller.getPduIndex();

            // All six names come from the same property-information section and are resolved
            // before the connection is opened, so a configuration failure is caught and logged
            // without any device traffic.
            String vendor_MIB = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPropertyInformation().getVendor();
            ExpressionInfo vendorExpressionInfo = seedPduPlugin.xmlApiPdu.getExpressionInfo(vendor_MIB);

            String noOfCircuits_MIB = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPropertyInformation().getNumberOfCircuits();
            ExpressionInfo noOfCircuitsExpressionInfo = seedPduPlugin.xmlApiPdu.getExpressionInfo(noOfCircuits_MIB);

            String numOutletsPerCircuit_MIB = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPropertyInformation().getNumberOfOutletsPerCircuit();
            ExpressionInfo numOutletsPerCircuitExpressionInfo = seedPduPlugin.xmlApiPdu.getExpressionInfo(numOutletsPerCircuit_MIB);

            String numOutlets_MIB = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPropertyInformation().getNumberOfOutlets();
            ExpressionInfo numOutletsExpressionInfo = seedPduPlugin.xmlApiPdu.getExpressionInfo(numOutlets_MIB);

            String model_MIB = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPropertyInformation().getModel();
            ExpressionInfo modelExpressionInfo = seedPduPlugin.xmlApiPdu.getExpressionInfo(model_MIB);

            String noOfPhases_MIB = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPropertyInformation().getIsThreePhasePDU();
            ExpressionInfo noOfPhasesExpressionInfo = seedPduPlugin.xmlApiPdu.getExpressionInfo(noOfPhases_MIB);

            // Each String holder stays null when its expression is not a constant; that null is
            // what later selects the SNMP lookup path over the constant path.
            String vendor = null;
            String noOfCircuits = null;
            int intNoOfCircuits = 0;
            String numOutletsPerCircuit = null;
            int intNumOutletsPerCircuit = 0;
            String numOutlets = null;
            String model = null;
            String noOfPhases = null;
            int intNoOfPhases = 0;

            String pduidx = target.getPduIndex(); // the pdu index of OuterTarget.

            // Must be opened before session.get below; it is opened only after every expression
            // has been resolved.
            session.openConnection(controller);

            HashSet<String> hs = new HashSet<String>();

            hs = new HashSet<String>();

            // a constant expression gives its value directly, otherwise its operands are queued for the SNMP get
            Constant returnValue = Utilities.addIfExpContainsOperandOrReturnTheConstant(hs, vendorExpressionInfo, pduidx);
            vendor = (returnValue == null ? null : returnValue.getValue());

            // All six calls share the one set hs, so an operand needed by several properties is
            // requested only once.
            returnValue = Utilities.addIfExpContainsOperandOrReturnTheConstant(hs, noOfCircuitsExpressionInfo, pduidx);
            noOfCircuits = (returnValue == null ? null : returnValue.getValue());

            returnValue = Utilities.addIfExpContainsOperandOrReturnTheConstant(hs, numOutletsPerCircuitExpressionInfo, pduidx);
            numOutletsPerCircuit = (returnValue == null ? null : returnValue.getValue());

            returnValue = Utilities.addIfExpContainsOperandOrReturnTheConstant(hs, numOutletsExpressionInfo, pduidx);
            numOutlets = (returnValue == null ? null : returnValue.getValue());

            returnValue = Utilities.addIfExpContainsOperandOrReturnTheConstant(hs, modelExpressionInfo, pduidx);
            model = (returnValue == null ? null : returnValue.getValue());

            returnValue = Utilities.addIfExpContainsOperandOrReturnTheConstant(hs, noOfPhasesExpressionInfo, pduidx);
            noOfPhases = (returnValue == null ? null : returnValue.getValue());

            // One get covers every queued operand. When every expression was a constant, none of
            // the fallback lookups below read this data.
            MibMap data = session.get(hs);

            // Serializes the fetched map and writes it to standard output.
            String jsonRep = Utilities.getJsonRepresentation(data);
            System.out.println(jsonRep);

            if (vendor == null) {
                vendor = (String) Utilities.getValueBasedOnPartialBeginningPartOfKey(data, vendor_MIB);
            }

            if (noOfCircuits == null) {
                // The fallback counts fetched keys that begin with the configured name; for
                // example three fetched circuit rows under that name give 3, and no matching keys
                // give 0.
                intNoOfCircuits = Utilities.getCountOfKeysBasedOnPartialBeginningPartOfKey(data, noOfCircuits_MIB);
            } else {
                // A constant that is not a whole number makes parseInt throw
                // NumberFormatException, which the catch turns into a logged error and a null
                // result; the connection is still closed.
                intNoOfCircuits = Integer.parseInt(noOfCircuits);
            }

            if (numOutletsPerCircuit == null) {
                intNumOutletsPerCircuit = Utilities.getCountOfKeysBasedOnPartialBeginningPartOfKey(data, numOutletsPerCircuit_MIB);
            } else {
                intNumOutletsPerCircuit = Integer.parseInt(numOutletsPerCircuit);
            }

            int intNumOutlets;
            if (numOutlets == null) {
                intNumOutlets = Utilities.getCountOfKeysBasedOnPartialBeginningPartOfKey(data, numOutlets_MIB);
            } else {
                intNumOutlets = Integer.parseInt(numOutlets);
            }

            // The phase count is 3 only when the value is "true" in any letter case; anything
            // else, including null from a missing key or a constant such as "false", gives 1.
            if (noOfPhases == null) {
                intNoOfPhases = 3;
                String isThreePhase = (String) Utilities.getValueBasedOnPartialBeginningPartOfKey(data, noOfPhases_MIB);
                if (!("true".equalsIgnoreCase(isThreePhase))) {
                    intNoOfPhases = 1;
                }
            } else {
                intNoOfPhases = 3;
                if (!("true".equalsIgnoreCase(noOfPhases))) {
                    intNoOfPhases = 1;
                }
            }

            if (model == null) {
                model = (String) Utilities.getValueBasedOnPartialBeginningPartOfKey(data, model_MIB);
            }

            // Vendor and model may be null here when neither a constant nor a matching key was
            // found; the numeric entries are always decimal strings such as "3".
            HashMap propMap = new HashMap();

            propMap.put("AvctDataPropertyVendor", vendor);
            propMap.put("AvctDataPropertyNumCircuits", "" + intNoOfCircuits);
            propMap.put("AvctDataPropertyOutletsPerCircuit", "" + intNumOutletsPerCircuit);
            propMap.put("AvctDataPropertyNumOutlets", "" + intNumOutlets);
            propMap.put("AvctDataPropertyModel", model);
            propMap.put("AvctDataPropertyNumPhases", "" + intNoOfPhases);

            return propMap;
        } catch (Exception ex) {
            Trace.logError(TRACE_CONTEXT + ":getPduDataProperties", "Exception gettings basic unit data", ex);
            return null;
        } finally {
            // Runs on every exit path, including the exception path, after the result map has been
            // built.
            session.closeConnection();
        }
    }

    private void hs_add(HashSet<String> hs, ExpressionInfo expressionInfo, String vendor_MIB) {
        List<Operand> listOfOperands = expressionInfo.getOperandsList();
        List<Constant> listOfConstants = expressionInfo.getConstantsList();
        if (listOfOperands != null) {
            int listOfOperandsSize = listOfOperands.size();
            int listOfConstantsSize = 0;

            if (listOfOperandsSize == 0 && listOfConstants != null) {
                if ((listOfConstantsSize = listOfConstants.size()) > 0) {
                }
            }
        }

    }

    /**
     * Joins index parts as bracket pairs in their given order: {"1","8"} becomes "[1][8]". A null
     * array gives an empty string, which the operand-list hs_add treats as no suffix.
     */
    private String getBracketedRepresentation(String[] outletIndexes) {
        StringBuilder buffer = new StringBuilder();

        if (null != outletIndexes) {
            for (String index : outletIndexes) {
                buffer.append("[").append(index).append("]");
            }
        }

        return buffer.toString();
    }

    /**
     * Appends the bracket suffix to a non-empty name; a null or empty name adds nothing. Because
     * hs is a set, adding the same name twice keeps a single entry.
     */
    private void hs_add(HashSet<String> hs, String name, String brackets) {
        if (null != name && !name.equals("")) {
            hs.add((name + brackets));
        }
    }

    /**
     * Adds a non-empty name without any suffix; null and empty names are ignored and duplicates
     * collapse in the set.
     */
    private void hs_add(HashSet<String> hs, String name) {
        if (null != name && !name.equals("")) {
            hs.add((name));
        }
    }

    /**
     * Builds SNMP names from an operand list. With a null or blank suffix each non-empty operand
     * name is added unchanged; otherwise each name goes through Utilities.stripBrackets and then
     * gets the suffix, e.g. "[1][8]", appended. The list itself must not be null, since both loops
     * iterate it directly.
     */
    private void hs_add(HashSet<String> hs, List<Operand> ol, String bracketedRepresentation) {
        if (null == bracketedRepresentation || bracketedRepresentation.trim().length() <= 0) {
            for (Operand o : ol) {
                String name = null;
                name = o.getName();
                if (null != name && !name.equals("")) {
                    hs.add(name);
                }
            }
        } else {
            for (Operand o : ol) {
                String name = null;
                name = o.getName();
                // strip the brackets.
                name = Utilities.stripBrackets(name);
                name += bracketedRepresentation;
                if (null != name && !name.equals("")) {
                    hs.add(name);
                }
            }
        }
    }

    /**
     * Adds every non-null, non-empty operand name unchanged; a null list throws
     * NullPointerException from the loop.
     */
    private void hs_add(HashSet<String> hs, List<Operand> ol) {
        for (Operand o : ol) {
            String name = null;
            name = o.getName();
            if (null != name && !name.equals("")) {
                hs.add(name);
            }
        }
    }

    /**
     * Aggregates whole-PDU readings from the overall-information section of the configuration. It
     * builds seven ProcessingInfo descriptors with the PDU index and the ALL_VALUES hint, using
     * BIT_OPERATION for status and INTEGER_OPERATION for the rest. Amps, read watts, estimated
     * watts and overall power are summed across returned values, both voltages are averaged, and
     * status takes the first boolean value. An unmonitored target returns null before any
     * configuration is read.
     */
    public Map getPduOverallPower(Unit controller, Unit target, Map info)
            throws NmmOperationException {
        try {
            if (!target.isMonitoredPDU())
                return null;

            String pduidx = target.getPduIndex(); // the pdu index of OuterTarget.
            String measurementInAmps_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerOverallInformation().getMeasurementInAmps();
            ProcessingInfo measurementInAmpsProcessInfo = new ProcessingInfo(measurementInAmps_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.INTEGER_OPERATION);

            String measurementInVoltsEst_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerOverallInformation().getMeasurementInVoltsEst();
            ProcessingInfo measurementInVoltsEstProcessInfo = new ProcessingInfo(measurementInVoltsEst_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.INTEGER_OPERATION);

            String measurementInVoltsRead_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerOverallInformation().getMeasurementInVoltsRead();
            ProcessingInfo measurementInVoltsReadProcessInfo = new ProcessingInfo(measurementInVoltsRead_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.INTEGER_OPERATION);

            String measurementInWattsEst_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerOverallInformation().getMeasurementInWattsEst();
            ProcessingInfo measurementInWattsEstProcessInfo = new ProcessingInfo(measurementInWattsEst_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.INTEGER_OPERATION);

            String measurementInWattsRead_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerOverallInformation().getMeasurementInWattsRead();
            ProcessingInfo measurementInWattsReadProcessInfo = new ProcessingInfo(measurementInWattsRead_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.INTEGER_OPERATION);

            String pDUStatus_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerOverallInformation().getPDUStatus();
            ProcessingInfo pDUStatusProcessInfo = new ProcessingInfo(pDUStatus_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.BIT_OPERATION);

            String powerOverall_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerOverallInformation().getPowerOverall();
            ProcessingInfo powerOverallProcessInfo = new ProcessingInfo(powerOverall_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.INTEGER_OPERATION);


            // The same descriptor instances are passed again to the aggregation calls below, which
            // is why each one is kept in its own local variable.
            Map returnMap = Utilities.processMibMappings(controller, measurementInAmpsProcessInfo, measurementInVoltsEstProcessInfo, measurementInVoltsReadProcessInfo,
                    measurementInWattsEstProcessInfo, measurementInWattsReadProcessInfo, pDUStatusProcessInfo, powerOverallProcessInfo);

            String json = Utilities.getJsonRepresentation(returnMap);
            System.out.println(json);

            HashMap overallMapData = new HashMap();

            long measurementInAmps = 0;
            long measurementInVoltsEst = 0;
            long measurementInVoltsRead = 0;
            long measurementInWattsEst = 0;
            long measurementInWattsRead = 0;
            long powerOverall = 0;

            // Sums and averages are longs: amps readings 4 and 6 give 10, while voltage readings
            // 230 and 232 average to 231.
            measurementInAmps = Utilities.getSum(returnMap, measurementInAmpsProcessInfo);

            measurementInVoltsEst = Utilities.getAverage(returnMap, measurementInVoltsEstProcessInfo);

            measurementInVoltsRead = Utilities.getAverage(returnMap, measurementInVoltsReadProcessInfo);

            measurementInWattsEst = Utilities.getSum(returnMap, measurementInWattsEstProcessInfo);
            measurementInWattsRead = Utilities.getSum(returnMap, measurementInWattsReadProcessInfo);
            powerOverall = Utilities.getSum(returnMap, powerOverallProcessInfo);
            boolean isOnline = Utilities.getFirstBooleanValue(returnMap, pDUStatusProcessInfo);

            // A false status maps to avctError here, whereas the per-outlet methods use
            // avctOffline for the same case.
            overallMapData.put("avctPowerPduStatus", ((isOnline) ? "avctOnline" : "avctError"));
            // Each number is written as a plain decimal string through concatenation, e.g. 1500
            // becomes "1500".
            overallMapData.put("avctPowerOverall", "" + powerOverall + "");

            overallMapData.put("avctPowerWattsRead", "" + measurementInWattsRead + "");
            overallMapData.put("avctPowerWattsEst", "" + measurementInWattsEst + "");
            overallMapData.put("avctPowerAmps", "" + measurementInAmps + "");
            overallMapData.put("avctPowerVoltsRead", "" + measurementInVoltsRead + "");
            overallMapData.put("avctPowerVoltsEst", "" + measurementInVoltsEst + "");

            return overallMapData;

        } catch (Exception ex) {
            Trace.logError(TRACE_CONTEXT + ":getPduOverallPower", "Exception getting overall data", ex);
            return null;
        }
    }


    // build map from SNMP data, using pduIndex to filter only those associated
    private HashMap buildOverallPowerMap(String pduIndex, Long powerTotalWatts, Map psValues) {
        // Totals readings across the power-supply rows of one PDU: volts are summed then averaged,
        // amps are only summed, and the supplied total watts fills the overall, read and estimated
        // watt entries alike. Status is always avctOnline because no status reading is consulted.
        HashMap overallMap3rd = new HashMap();

        // we have to total volts/amps from each PS.  Keep track so we can average later.
        long amps = 0;
        long volts = 0;
        int ps = 0;

        Set<String> keys = psValues.keySet();
        Iterator i = keys.iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            ArrayList<String> mibIdx = splitMibIndex(key);

            // Only the first index component is compared, ignoring case: key "2.1" belongs to PDU
            // "2" and "21.1" does not. The whole key goes to splitMibIndex, so keys must be dotted
            // index strings rather than bracketed names.
            if (mibIdx.get(0).equalsIgnoreCase(pduIndex)) {
                // 0-based: 1st item is Volts, 2nd item is Amps
                // will be longs.  if either has a missing value, the entry is set to "---"
                List data = (List) psValues.get(key);

                // Cells other than "---" are cast to Long, so a cell of another type throws
                // ClassCastException out of this helper, which has no catch of its own.
                if (!data.get(0).toString().equalsIgnoreCase("---")) {
                    Long voltsForPS = (Long) data.get(0);
                    volts += voltsForPS;
                }

                if (!data.get(1).toString().equalsIgnoreCase("---")) {
                    Long ampsForPS = (Long) data.get(1);
                    amps += ampsForPS;
                }

                // The count rises for every matching row, even one whose volts cell was "---", so
                // the average divides by all matched rows: volts 1200 and "---" give 1200 / 2 =
                // 600.
                ++ps;
            }
        }

        // calculate average volts
        if (ps > 0) {
            // The ps > 0 guard avoids division by zero when no row matches, leaving volts at 0.
            // Long division drops any remainder, so 1201 / 2 is 600.
            volts = volts / ps;
        }

        overallMap3rd.put("avctPowerPduStatus", "avctOnline");
        overallMap3rd.put("avctPowerOverall", "" + powerTotalWatts);
        overallMap3rd.put("avctPowerWattsRead", "" + powerTotalWatts); // same as estimated watts
        overallMap3rd.put("avctPowerWattsEst", "" + powerTotalWatts); // same as read watts
        // Amps pass through convertReadingHund and volts through convertReadingTenths before
        // storing, while the three watt entries keep the raw total.
        overallMap3rd.put("avctPowerAmps", BaseController.convertReadingHund(amps));
        overallMap3rd.put("avctPowerVoltsRead", BaseController.convertReadingTenths(volts));
        overallMap3rd.put("avctPowerVoltsEst", BaseController.convertReadingTenths(volts));

        return overallMap3rd;
    }


    /**
     * Follows the same fetch pattern as getPduOverallPower but uses the per-phase section and no
     * overall-power descriptor. Instead of aggregating, it copies each reading map into one flat
     * result through Utilities.modifyMap under fixed key names, and status through
     * modifyMapForBoolean with avctOnline and avctError. The keys are then shortened to their
     * final dotted segment.
     */
    public Map getPduPhasePower(Unit controller, Unit target, Map info)
            throws NmmOperationException {
        try {
            if (!target.isMonitoredPDU())
                return null;
            String pduidx = target.getPduIndex(); // the pdu index of OuterTarget.
            String measurementInAmps_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerPerPhaseInformation().getMeasurementInAmps();
            ProcessingInfo measurementInAmpsProcessInfo = new ProcessingInfo(measurementInAmps_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.INTEGER_OPERATION);

            String measurementInVoltsEst_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerPerPhaseInformation().getMeasurementInVoltsEst();
            ProcessingInfo measurementInVoltsEstProcessInfo = new ProcessingInfo(measurementInVoltsEst_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.INTEGER_OPERATION);

            String measurementInVoltsRead_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerPerPhaseInformation().getMeasurementInVoltsRead();
            ProcessingInfo measurementInVoltsReadProcessInfo = new ProcessingInfo(measurementInVoltsRead_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.INTEGER_OPERATION);

            String measurementInWattsEst_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerPerPhaseInformation().getMeasurementInWattsEst();
            ProcessingInfo measurementInWattsEstProcessInfo = new ProcessingInfo(measurementInWattsEst_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.INTEGER_OPERATION);

            String measurementInWattsRead_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerPerPhaseInformation().getMeasurementInWattsRead();
            ProcessingInfo measurementInWattsReadProcessInfo = new ProcessingInfo(measurementInWattsRead_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.INTEGER_OPERATION);

            String pDUStatus_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerPerPhaseInformation().getPDUStatus();
            ProcessingInfo pDUStatusProcessInfo = new ProcessingInfo(pDUStatus_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.BIT_OPERATION);

            Map returnMap = Utilities.processMibMappings(controller, measurementInAmpsProcessInfo, measurementInVoltsEstProcessInfo, measurementInVoltsReadProcessInfo,
                    measurementInWattsEstProcessInfo, measurementInWattsReadProcessInfo, pDUStatusProcessInfo);

            String json = Utilities.getJsonRepresentation(returnMap);
            System.out.println(json);

            HashMap overallMapData = new HashMap();

            // Only read volts, amps, read watts and status reach the result map; each lookup uses
            // the same descriptor instance that was passed to processMibMappings.
            Utilities.modifyMap((Map) returnMap.get(measurementInVoltsReadProcessInfo), overallMapData, "avctPowerVoltsRead");

            Utilities.modifyMap((Map) returnMap.get(measurementInAmpsProcessInfo), overallMapData, "avctPowerAmps");

            Utilities.modifyMap((Map) returnMap.get(measurementInWattsReadProcessInfo), overallMapData, "avctPowerWattsRead");

            Utilities.modifyMapForBoolean((Map) returnMap.get(pDUStatusProcessInfo), overallMapData, "avctPowerPduStatus", "avctOnline", "avctError");

            // A key containing a dot keeps only the text after its last dot, so "1.1.2" (two dots,
            // found as length 5 minus length 3 without dots) becomes "2", and a key without a dot
            // is copied as it is. When two keys end in the same segment only one survives, and
            // which one depends on HashMap iteration order.
            HashMap newOverallMapData = new HashMap();
            Set keyset = overallMapData.keySet();
            for (Object oldKey : keyset) {
                String oldKeyString = "" + oldKey;
                int numDots = oldKeyString.length() - oldKeyString.replace(".", "").length();
                if (numDots >= 1) {
                    /* remove everything before and including the last dot in the name */
                    String newKey = oldKeyString.substring(oldKeyString.lastIndexOf(".") + 1);
                    Object tempData = overallMapData.get(oldKey);
                    newOverallMapData.put(newKey, tempData);
                } else {
                    newOverallMapData.put(oldKey, overallMapData.get(oldKey));
                }
            }
            return newOverallMapData;
        } catch (Exception ex) {
            Trace.logError(TRACE_CONTEXT + ":getPduBankPower", "Exception getting Bank/Branch data", ex);
            return null;
        }
    }

    // Build map from SNMP data, using pduIndex to filter only those associated.
    private HashMap buildPhasePowerMap(String pduIndex, Map phasePower) {
        // Builds one entry per phase row of this PDU, keyed by the third index component, and each
        // entry maps reading names to strings with status fixed at avctOnline. Returns null rather
        // than an empty map when no row matches.
        HashMap powerMap3rd = new HashMap();
        // One working map is reused for every row and cloned when stored, so each phase keeps its
        // own snapshot; without the clone every phase would point at the same map holding the last
        // row's values.
        HashMap powerMap4th = new HashMap();


        Set<String> keys = phasePower.keySet();
        Iterator i = keys.iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            ArrayList<String> mibIdx = splitMibIndex(key);

            if (mibIdx.get(0).equalsIgnoreCase(pduIndex)) {
                // 0-based: item 1 is Volts, item 2 is Amps (tenths), item 3 is Watts (tenths)
                List data = (List) phasePower.get(key);

                // List positions 1 to 3 are read and position 0 is not; volts are stored raw while
                // amps and watts pass through convertReadingTenths.
                if (!data.get(1).toString().equalsIgnoreCase("---")) {
                    Long volts = (Long) data.get(1);
                    powerMap4th.put("avctPowerVoltsRead", "" + volts);
                }

                if (!data.get(2).toString().equalsIgnoreCase("---")) {
                    Long amps = (Long) data.get(2);
                    powerMap4th.put("avctPowerAmps", BaseController.convertReadingTenths(amps));
                }

                if (!data.get(3).toString().equalsIgnoreCase("---")) {
                    Long watts = (Long) data.get(3);
                    powerMap4th.put("avctPowerWattsRead", BaseController.convertReadingTenths(watts));
                }

                powerMap4th.put("avctPowerPduStatus", "avctOnline");

                // The phase component is parsed as an int and turned back into text, so "02"
                // becomes key "2". A non-numeric component throws NumberFormatException, and a key
                // with fewer than three components throws IndexOutOfBoundsException.
                int phaseIndex = Integer.parseInt(mibIdx.get(2));
                powerMap3rd.put(String.valueOf(phaseIndex), (HashMap) powerMap4th.clone());
            }
        }

        // nothing found for this PDU
        if (powerMap3rd.isEmpty()) {
            return null;
        } else {
            return powerMap3rd;
        }
    }


    /**
     * Reads the per-circuit section with the same six descriptors as the phase method and copies
     * read volts, amps and read watts into one flat map through modifyMap. Unlike getPduPhasePower
     * it adds no status entry and leaves keys exactly as modifyMap produced them. Returns null for
     * an unmonitored target or on any exception.
     */
    public Map getPduBankPower(Unit controller, Unit target, Map info)
            throws NmmOperationException {
        try {
            if (!target.isMonitoredPDU())
                return null;
            String pduidx = target.getPduIndex(); // the pdu index of OuterTarget.
            String measurementInAmps_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerPerCircuitInformation().getMeasurementInAmps();
            ProcessingInfo measurementInAmpsProcessInfo = new ProcessingInfo(measurementInAmps_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.INTEGER_OPERATION);

            String measurementInVoltsEst_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerPerCircuitInformation().getMeasurementInVoltsEst();
            ProcessingInfo measurementInVoltsEstProcessInfo = new ProcessingInfo(measurementInVoltsEst_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.INTEGER_OPERATION);

            String measurementInVoltsRead_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerPerCircuitInformation().getMeasurementInVoltsRead();
            ProcessingInfo measurementInVoltsReadProcessInfo = new ProcessingInfo(measurementInVoltsRead_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.INTEGER_OPERATION);

            String measurementInWattsEst_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerPerCircuitInformation().getMeasurementInWattsEst();
            ProcessingInfo measurementInWattsEstProcessInfo = new ProcessingInfo(measurementInWattsEst_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.INTEGER_OPERATION);

            String measurementInWattsRead_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerPerCircuitInformation().getMeasurementInWattsRead();
            ProcessingInfo measurementInWattsReadProcessInfo = new ProcessingInfo(measurementInWattsRead_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.INTEGER_OPERATION);

            String pDUStatus_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerPerCircuitInformation().getPDUStatus();
            ProcessingInfo pDUStatusProcessInfo = new ProcessingInfo(pDUStatus_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.BIT_OPERATION);

            Map returnMap = Utilities.processMibMappings(controller, measurementInAmpsProcessInfo, measurementInVoltsEstProcessInfo, measurementInVoltsReadProcessInfo,
                    measurementInWattsEstProcessInfo, measurementInWattsReadProcessInfo, pDUStatusProcessInfo);

            String json = Utilities.getJsonRepresentation(returnMap);
            System.out.println(json);

            HashMap overallMapData = new HashMap();

            Utilities.modifyMap((Map) returnMap.get(measurementInVoltsReadProcessInfo), overallMapData, "avctPowerVoltsRead");

            Utilities.modifyMap((Map) returnMap.get(measurementInAmpsProcessInfo), overallMapData, "avctPowerAmps");

            Utilities.modifyMap((Map) returnMap.get(measurementInWattsReadProcessInfo), overallMapData, "avctPowerWattsRead");

            return overallMapData;

        } catch (Exception ex) {
            Trace.logError(TRACE_CONTEXT + ":getPduBankPower", "Exception getting Bank/Branch data", ex);
            return null;
        }
    }

    // build map from SNMP data, using pduIndex to filter only those associated
    private HashMap buildBankPowerMap(String pduIndex, Map bankPower) {
        // Builds one entry per circuit row of this PDU, keyed by the second index component parsed
        // as an int, so "03" becomes "3". Volts pass through convertReadingTenths, amps through
        // convertReadingHund, and watts stay raw; no status entry is added. Rows are snapshotted
        // by cloning the shared working map, and the method returns null when nothing matches.
        HashMap powerMap3rd = new HashMap();
        HashMap powerMap4th = new HashMap();

        Set<String> keys = bankPower.keySet();
        Iterator i = keys.iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            ArrayList<String> mibIdx = splitMibIndex(key);

            if (mibIdx.get(0).equalsIgnoreCase(pduIndex)) {
                // 0-based: 1st item is Volts (tenths), 2nd item is Amps (hundredths), 3rd item is Watts
                List data = (List) bankPower.get(key);

                if (!data.get(0).toString().equalsIgnoreCase("---")) {
                    Long volts = (Long) data.get(0);
                    powerMap4th.put("avctPowerVoltsRead", BaseController.convertReadingTenths(volts));
                }

                if (!data.get(1).toString().equalsIgnoreCase("---")) {
                    Long amps = (Long) data.get(1);
                    powerMap4th.put("avctPowerAmps", BaseController.convertReadingHund(amps));
                }

                if (!data.get(2).toString().equalsIgnoreCase("---")) {
                    Long watts = (Long) data.get(2);
                    powerMap4th.put("avctPowerWattsRead", "" + watts);
                }

                int receptacleIndex = Integer.parseInt(mibIdx.get(1));
                powerMap3rd.put(String.valueOf(receptacleIndex), (HashMap) powerMap4th.clone());
            }
        }

        // nothing found for this PDU
        if (powerMap3rd.isEmpty()) {
            return null;
        } else {
            return powerMap3rd;
        }
    }


    // returns a map containing data for each receptacle in the PDU
    public Map getPduOutletPower_orig(Unit controller, Unit target, Map info)
            throws NmmOperationException {
        // Requests six receptacle table columns for this PDU through PluginSnmpHelper, scrubs the
        // table, and hands it to buildOutletPowerMap, which filters by PDU index again. Returns
        // null for an unmonitored target, when no row matches, or on any exception.
        try {
            if (!target.isMonitoredPDU())
                return null;
            ArrayList mibVars = new ArrayList();
            String pduidx = target.getPduIndex();

            // The columns are added in the order of the positions buildOutletPowerMap reads:
            // volts, amps, watts, power-on delay, then the over-current alarm.
            mibVars.add("rcpVoltsLN[" + pduidx + "][][]");
            mibVars.add("rcpAmpsTenths[" + pduidx + "][][]");
            mibVars.add("rcpPowerWatts[" + pduidx + "][][]");
            mibVars.add("rcpPowerOnDelay[" + pduidx + "][][]");
            mibVars.add("rcpCurrentOverAlarm[" + pduidx + "][][]");
            mibVars.add("rcpID[" + pduidx + "][][]");

            // get values
            Map outletPowerData = PluginSnmpHelper.getMibTableData(controller.getEntityMap(), mibVars);
            scrubMap(outletPowerData);

            // build and return map
            return buildOutletPowerMap(pduidx, outletPowerData);

        } catch (Exception ex) {
            Trace.logError(TRACE_CONTEXT + ":getPduOutletPower", "Exception getting outlet data", ex);
            return null;
        }
    }

    // returns a map containing data for each receptacle in the PDU
    public Map getPduOutletPower(Unit controller, Unit target, Map info)
            throws NmmOperationException {
        // Reads the per-outlet section with eight descriptors, including the over-current
        // threshold and turn-on interval, and copies six of the results into one flat map. Status
        // uses avctOffline rather than avctError for a false value. Keys are not rewritten, and
        // the result is null for an unmonitored target or on any exception.
        try {
            if (!target.isMonitoredPDU())
                return null;
            String pduidx = target.getPduIndex(); // the pdu index of OuterTarget.

            String measurementInAmps_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerPerOutletInformation().getMeasurementInAmps();
            ProcessingInfo measurementInAmpsProcessInfo = new ProcessingInfo(measurementInAmps_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.INTEGER_OPERATION);

            String measurementInVoltsEst_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerPerOutletInformation().getMeasurementInVoltsEst();
            ProcessingInfo measurementInVoltsEstProcessInfo = new ProcessingInfo(measurementInVoltsEst_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.INTEGER_OPERATION);

            String measurementInVoltsRead_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerPerOutletInformation().getMeasurementInVoltsRead();
            ProcessingInfo measurementInVoltsReadProcessInfo = new ProcessingInfo(measurementInVoltsRead_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.INTEGER_OPERATION);

            String measurementInWattsEst_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerPerOutletInformation().getMeasurementInWattsEst();
            ProcessingInfo measurementInWattsEstProcessInfo = new ProcessingInfo(measurementInWattsEst_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.INTEGER_OPERATION);

            String measurementInWattsRead_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerPerOutletInformation().getMeasurementInWattsRead();
            ProcessingInfo measurementInWattsReadProcessInfo = new ProcessingInfo(measurementInWattsRead_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.INTEGER_OPERATION);

            String pDUStatus_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerPerOutletInformation().getPDUStatus();
            ProcessingInfo pDUStatusProcessInfo = new ProcessingInfo(pDUStatus_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.BIT_OPERATION);

            String overCurrentThreshold_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerPerOutletInformation().getOverCurrentThreshold();
            ProcessingInfo overCurrentThresholdProcessInfo = new ProcessingInfo(overCurrentThreshold_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.INTEGER_OPERATION);

            String turnOnInterval_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerPerOutletInformation().getTurnOnInterval();
            ProcessingInfo turnOnIntervalProcessInfo = new ProcessingInfo(turnOnInterval_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.INTEGER_OPERATION);

            Map returnMap = Utilities.processMibMappings(controller, measurementInAmpsProcessInfo, measurementInVoltsEstProcessInfo, measurementInVoltsReadProcessInfo,
                    measurementInWattsEstProcessInfo, measurementInWattsReadProcessInfo, pDUStatusProcessInfo, overCurrentThresholdProcessInfo, turnOnIntervalProcessInfo);

            String json = Utilities.getJsonRepresentation(returnMap);
            System.out.println(json);

            HashMap overallMapData = new HashMap();

            Utilities.modifyMap((Map) returnMap.get(measurementInVoltsReadProcessInfo), overallMapData, "avctPowerVoltsRead");

            Utilities.modifyMap((Map) returnMap.get(measurementInAmpsProcessInfo), overallMapData, "avctPowerAmps");

            Utilities.modifyMap((Map) returnMap.get(measurementInWattsReadProcessInfo), overallMapData, "avctPowerWattsRead");

            Utilities.modifyMapForBoolean((Map) returnMap.get(pDUStatusProcessInfo), overallMapData, "avctPowerPduStatus", "avctOnline", "avctOffline");

            // The over-current threshold reading is stored under the over-current state key, and
            // the turn-on interval under its own key, both copied by modifyMap like the electrical
            // readings.
            Utilities.modifyMap((Map) returnMap.get(overCurrentThresholdProcessInfo), overallMapData, "avctPowerOverCurrentState");

            Utilities.modifyMap((Map) returnMap.get(turnOnIntervalProcessInfo), overallMapData, "avctPowerTurnOnInterval");

            return overallMapData;

        } catch (Exception ex) {
            Trace.logError(TRACE_CONTEXT + ":getPduBankPower", "Exception getting Bank/Branch data", ex);
            return null;
        }
    }


    // builds map from SNMP data, using pduIndex to filter only those associated
    private HashMap buildOutletPowerMap(String pduIndex, Map outletPower) {
        // Unlike the phase and bank builders, stores each row under its full original key, so
        // distinct rows never collapse into one entry. Five positions are read: amps and the
        // over-current alarm pass through convertReadingTenths, while volts, watts and delay stay
        // raw. Status is always avctOnline, and the result is null when no row matches.
        HashMap powerMap3rd = new HashMap();
        HashMap powerMap4th = new HashMap();

        Set<String> keys = outletPower.keySet();
        Iterator i = keys.iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            ArrayList<String> mibIdx = splitMibIndex(key);

            if (mibIdx.get(0).equalsIgnoreCase(pduIndex)) {
                // 0-based: 1st item is Volts, 2nd item is Amps (tenths), 3rd item is Watts,
                // 4th item is PowerOnDelay, 5th item is CurrentOverAlarm (tenths)
                List data = (List) outletPower.get(key);

                if (!data.get(0).toString().equalsIgnoreCase("---")) {
                    Long volts = (Long) data.get(0);
                    powerMap4th.put("avctPowerVoltsRead", "" + volts);
                }

                if (!data.get(1).toString().equalsIgnoreCase("---")) {
                    Long amps = (Long) data.get(1);
                    powerMap4th.put("avctPowerAmps", BaseController.convertReadingTenths(amps));
                }

                if (!data.get(2).toString().equalsIgnoreCase("---")) {
                    Long watts = (Long) data.get(2);
                    powerMap4th.put("avctPowerWattsRead", "" + watts);
                }

                if (!data.get(3).toString().equalsIgnoreCase("---")) {
                    Long delay = (Long) data.get(3);
                    powerMap4th.put("avctPowerTurnOnInterval", "" + delay);
                }

                if (!data.get(4).toString().equalsIgnoreCase("---")) {
                    Long overCurrent = (Long) data.get(4);
                    powerMap4th.put("avctPowerOverCurrentState", BaseController.convertReadingTenths(overCurrent));
                }

                powerMap4th.put("avctPowerPduStatus", "avctOnline");

                powerMap3rd.put(key, (HashMap) powerMap4th.clone());
            }
        }

        // nothing found for this PDU
        if (powerMap3rd.isEmpty()) {
            return null;
        } else {
            return powerMap3rd;
        }
    }

    // returns a map containing data for temp/humidty sensors in the PDU
    public Map getPduSensorData(Unit controller, Unit target, Map info)
            throws NmmOperationException {
        // Reads temperature and humidity from the environment section and hands each reading map
        // to modifyMapForEnvironmentReadings. Temperature goes under avctEnvTempC with a
        // conversion flag derived from the configured unit, and humidity is always passed false.
        // Returns null for an unmonitored target or on any exception.
        try {
            if (!target.isMonitoredPDU())
                return null;
            String pduidx = target.getPduIndex(); // the pdu index of OuterTarget.

            String environmentTemperature_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getEnvironmentInformation().getEnvironmentTemperature();
            ProcessingInfo environmentTemperatureProcessInfo = new ProcessingInfo(environmentTemperature_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.INTEGER_OPERATION);

            String environmentHumidity_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getEnvironmentInformation().getEnvironmentHumidity();
            ProcessingInfo environmentHumidityProcessInfo = new ProcessingInfo(environmentHumidity_Mib, pduidx, ProcessingInfo.RETURN_HINT.ALL_VALUES, ProcessingInfo.OPERATION_TYPE.INTEGER_OPERATION);

            String tempUnitOfMeasurement_Mib = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getEnvironmentInformation().getTempUnitOfMeasurement();
            // A null or blank configured unit is treated as Celsius.
            if (tempUnitOfMeasurement_Mib == null || tempUnitOfMeasurement_Mib.trim().length() <= 0) {
                tempUnitOfMeasurement_Mib = "Celsius";
            }

            boolean isCelsius = true;

            // Any other unit name requests conversion; the comparison ignores case, so "CELSIUS"
            // needs none while "Fahrenheit" sets the flag.
            if (!("Celsius".equalsIgnoreCase(tempUnitOfMeasurement_Mib))) {
                isCelsius = false;
            }

            boolean isConversionToCelsiusRequired = !isCelsius;

            Map returnMap = Utilities.processMibMappings(controller, environmentTemperatureProcessInfo, environmentHumidityProcessInfo);

            String json = Utilities.getJsonRepresentation(returnMap);
            System.out.println(json);

            HashMap overallMapData = new HashMap();

            Utilities.modifyMapForEnvironmentReadings((Map) returnMap.get(environmentTemperatureProcessInfo), overallMapData, "avctEnvTempC", isConversionToCelsiusRequired);

            Utilities.modifyMapForEnvironmentReadings((Map) returnMap.get(environmentHumidityProcessInfo), overallMapData, "avctEnvHumidity", false);

            return overallMapData;

        } catch (Exception ex) {
            Trace.logError(TRACE_CONTEXT + ":getPduBankPower", "Exception getting Bank/Branch data", ex);
            return null;
        }
    }

    // Builds map from SNMP data, using pduIndex to filter only those associated.
    private HashMap buildSensorMap(String pduIndex, Map sensorData) {
        // Groups readings by the second index component into two sub-maps, one per reading type,
        // with both values passed through convertReadingTenths. A sub-map is attached only if it
        // received at least one value, and the method returns null when both stay empty.
        HashMap sensorMap2nd = new HashMap();
        HashMap tempCMap = new HashMap();
        HashMap humidityMap = new HashMap();

        Set<String> keys = sensorData.keySet();
        Iterator i = keys.iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            ArrayList<String> mibIdx = splitMibIndex(key);
            // The same first-component filter as the other builders, compared ignoring case; rows
            // sharing a second component overwrite each other in the sub-maps.
            if (mibIdx.get(0).equalsIgnoreCase(pduIndex)) {
                // 0-based: 1st item is TempC, 2nd item is Humidity
                List data = (List) sensorData.get(key);
                if (!data.get(0).toString().equalsIgnoreCase("---")) {
                    Long tempC = (Long) data.get(0);
                    tempCMap.put("" + mibIdx.get(1), BaseController.convertReadingTenths(tempC));
                }

                if (!data.get(1).toString().equalsIgnoreCase("---")) {
                    Long humidity = (Long) data.get(1);
                    humidityMap.put("" + mibIdx.get(1), BaseController.convertReadingTenths(humidity));
                }
            }
        }

        if (!tempCMap.isEmpty()) {
            sensorMap2nd.put("avctEnvTempC", tempCMap);
        }

        if (!humidityMap.isEmpty()) {
            sensorMap2nd.put("avctEnvHumidity", humidityMap);
        }

        // no sensor readings for this PDU
        if (sensorMap2nd.isEmpty()) {
            return null;
        } else {
            return sensorMap2nd;
        }
    }


    /*
     * update outlet read voltage/current
     */
    public Map getSingleOutletPower_Orig(Unit controller, Unit target, Map info)
            throws NmmOperationException {
        // Finds the target's user-side mapping of type 3, builds five scalar receptacle names
        // indexed by its connection ID, fetches them in one getMibData call and maps them to
        // strings. Returns null when no mapping matches, when volts read "---", or on any
        // exception.
        try {
            // get connection id for this userside connection
            List<UnitConnection> conns = target.getUserSideUnitMappings();

            // find the correct connection associated with this user
            String connId = null;
            for (UnitConnection uc : conns) {
                // The loop does not stop at the first match, so with several type-3 mappings the
                // last one in the list supplies the connection ID.
                if (uc.getType() == 3)
                    connId = uc.getConnectionId();
            }

            if (connId == null) {
                Trace.logInfo(TRACE_CONTEXT, "getSingleOutletPower:  could not find connection ID for " + target.getName());
                return null;
            }

            // connection ID is used to get correct receptacle data
            ArrayList mibVars = new ArrayList();

            String MIB_VOLTS = "rcpVoltsLN[" + connId + "]";
            String MIB_AMPS = "rcpAmpsTenths[" + connId + "]";
            String MIB_WATTS = "rcpPowerWatts[" + connId + "]";
            String MIB_ON_DELAY = "rcpPowerOnDelay[" + connId + "]";
            String MIB_POWER_STATE = "rcpPowerState[" + connId + "]";

            mibVars.add(MIB_VOLTS);
            mibVars.add(MIB_AMPS);
            mibVars.add(MIB_WATTS);
            mibVars.add(MIB_ON_DELAY);
            mibVars.add(MIB_POWER_STATE);

            Map receptacleData = PluginSnmpHelper.getMibData(controller.getEntityMap(), mibVars);
            scrubMap(receptacleData);

            HashMap singleOutletMap3rd = new HashMap();

            // The volts reading gates the whole result: "---" means no map at all, while the other
            // readings are optional. A name missing from the fetched map makes toString throw
            // NullPointerException, which the catch turns into null.
            if (receptacleData.get(MIB_VOLTS).toString().equalsIgnoreCase("---")) {
                return null;
            }

            Long volts = (Long) receptacleData.get(MIB_VOLTS);
            singleOutletMap3rd.put("avctPowerVoltsRead", "" + volts);

            if (!receptacleData.get(MIB_AMPS).toString().equalsIgnoreCase("---")) {
                Long amps = (Long) receptacleData.get(MIB_AMPS);
                singleOutletMap3rd.put("avctPowerAmps", BaseController.convertReadingTenths(amps));
            }

            if (!receptacleData.get(MIB_WATTS).toString().equalsIgnoreCase("---")) {
                Long watts = (Long) receptacleData.get(MIB_WATTS);
                singleOutletMap3rd.put("avctPowerWattsRead", "" + watts);
            }

            if (!receptacleData.get(MIB_ON_DELAY).toString().equalsIgnoreCase("---")) {
                Long delay = (Long) receptacleData.get(MIB_ON_DELAY);
                singleOutletMap3rd.put("avctPowerTurnOnInterval", "" + delay);
            }

            if (!receptacleData.get(MIB_POWER_STATE).toString().equalsIgnoreCase("---")) {
                String powerOnState = (String) receptacleData.get(MIB_POWER_STATE);
                // The power state is compared, ignoring case, to the symbol
                // BaseController.getDataSymbol returns for rcpPowerState "on"; any other value
                // gives avctOffline.
                if (powerOnState.equalsIgnoreCase(BaseController.getDataSymbol("rcpPowerState", "on"))) {
                    singleOutletMap3rd.put("avctPowerPduStatus", "avctOnline");
                } else {
                    singleOutletMap3rd.put("avctPowerPduStatus", "avctOffline");
                }

            }

            return singleOutletMap3rd;

        } catch (Exception ex) {
            Trace.logError(TRACE_CONTEXT + ":getSingleOutletPower", "Exception getting receptacle data", ex);
            return null;
        }
    }


    /*
     * update outlet read voltage/current
     */
    public Map getSingleOutletPower(Unit controller, Unit target, Map info)
            throws NmmOperationException {

        // Looks up the outlet index from the target's first type-3 mapping and evaluates the
        // per-outlet expressions for that outlet alone over one opened session. Operand names get
        // the bracketed index as a suffix for the fetch, values are evaluated with the dotted
        // form, and status is evaluated from the raw outlet index string. Returns null when no
        // mapping matches or on any exception.
        PluginSnmpConnection session = new PluginSnmpConnection();
        try {
            // get connection id for this userside connection
            List<UnitConnection> conns = target.getUserSideUnitMappings();

            // find the correct connection associated with this user
            UnitConnection unitConnection = null;
            String connId = null;
            for (UnitConnection uc : conns) {
                // unitConnection is assigned before the type test, but the break leaves it holding
                // the matched mapping whenever connId is set; without a match the method returns
                // before unitConnection is read.
                unitConnection = uc;
                if (uc.getType() == 3) {
                    connId = uc.getConnectionId();
                    break;
                }
            }

            if (connId == null) {
                Trace.logInfo(TRACE_CONTEXT, "getSingleOutletPower:  could not find connection ID for " + target.getName());
                return null;
            }


            String outletIndex = null; /* like 1.8 for instance */
            if (unitConnection != null) {
                outletIndex = unitConnection.getOutletIndex();
            }

            // A null or blank index leaves the array null, so getBracketedRepresentation returns
            // an empty string and operand names are requested without a suffix. Splitting uses
            // "\\." because split takes a regular expression in which a bare dot matches any
            // character; "1.8" gives {"1","8"}.
            String[] outletIndexes = null;
            if (outletIndex != null) {
                outletIndex = outletIndex.trim();
                if (outletIndex.trim().length() > 0) {
                    /* split to break it apart. */
                    outletIndexes = outletIndex.split("\\.");
                }
            }

            String outletVolts_MIB = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerPerOutletInformation().getMeasurementInVoltsRead();

            String outletAmps_MIB = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerPerOutletInformation().getMeasurementInAmps();

            String outletWatts_MIB = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerPerOutletInformation().getMeasurementInWattsRead();

            String outletCurrentOverAlarm_MIB = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerPerOutletInformation().getOverCurrentThreshold();

            String outletPowerOnDelay_MIB = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerPerOutletInformation().getTurnOnInterval();

            String outletStatus_MIB = seedPduPlugin.xmlApiPdu.getPowerCollectionInformationType().getPowerPerOutletInformation().getPDUStatus();

            HashMap singleOutletMap3rd = null;

            // Opened after every configuration read; the finally block calls closeConnection on
            // every exit, including the return when no connection ID is found, which happens
            // before openConnection has run.
            session.openConnection(controller);

            String bracketedRepresentation = getBracketedRepresentation(outletIndexes);
            String dottedRepresentation = Utilities.getDottedRepresentation(outletIndexes);

            HashSet<String> hs = new HashSet<String>();
            // Each getExpressionInfo result is used directly, so a name without an expression
            // throws NullPointerException and the method returns null. All six operand groups go
            // into one set so a single session.get fetches them together.
            List<Operand> olOutletVolts = seedPduPlugin.xmlApiPdu.getExpressionInfo(outletVolts_MIB).getOperandsList();
            hs_add(hs, olOutletVolts, bracketedRepresentation);

            List<Operand> olOutletAmps = seedPduPlugin.xmlApiPdu.getExpressionInfo(outletAmps_MIB).getOperandsList();
            hs_add(hs, olOutletAmps, bracketedRepresentation);

            List<Operand> olOutletWatts = seedPduPlugin.xmlApiPdu.getExpressionInfo(outletWatts_MIB).getOperandsList();
            hs_add(hs, olOutletWatts, bracketedRepresentation);

            List<Operand> olOutletCurrentOverAlarm = seedPduPlugin.xmlApiPdu.getExpressionInfo(outletCurrentOverAlarm_MIB).getOperandsList();
            hs_add(hs, olOutletCurrentOverAlarm, bracketedRepresentation);

            List<Operand> olOutletPowerOnDelay = seedPduPlugin.xmlApiPdu.getExpressionInfo(outletPowerOnDelay_MIB).getOperandsList();
            hs_add(hs, olOutletPowerOnDelay, bracketedRepresentation);

            ExpressionInfo outletStatusExprInfo = seedPduPlugin.xmlApiPdu.getExpressionInfo(outletStatus_MIB);
            List<Operand> olOutletStatus = outletStatusExprInfo.getOperandsList();
            hs_add(hs, olOutletStatus, bracketedRepresentation);

            MibMap data = session.get(hs);

            // Evaluation uses the dotted form of the index while the fetch used bracket suffixes;
            // both come from the same split array, so they describe the same outlet.
            Operand outletVolts = Utilities.evaluateIntExpression(outletVolts_MIB, olOutletVolts, data, dottedRepresentation);
            Operand outletAmps = Utilities.evaluateIntExpression(outletAmps_MIB, olOutletAmps, data, dottedRepresentation);
            Operand outletWatts = Utilities.evaluateIntExpression(outletWatts_MIB, olOutletWatts, data, dottedRepresentation);
            Utilities.evaluateIntExpression(outletCurrentOverAlarm_MIB, olOutletCurrentOverAlarm, data, dottedRepresentation);
            Operand outletPowerOnDelay = Utilities.evaluateIntExpression(outletPowerOnDelay_MIB, olOutletPowerOnDelay, data, dottedRepresentation);
            boolean isOutletOn = Utilities.evaluateBitExpression(outletStatus_MIB, outletStatusExprInfo, data, outletIndex);

            // The stored values are the evaluated operands' getValue results, put into the map
            // without further conversion.
            singleOutletMap3rd = new HashMap();
            singleOutletMap3rd.put("avctPowerVoltsRead", outletVolts.getValue());
            singleOutletMap3rd.put("avctPowerAmps", outletAmps.getValue());
            singleOutletMap3rd.put("avctPowerWattsRead", outletWatts.getValue());
            singleOutletMap3rd.put("avctPowerTurnOnInterval", outletPowerOnDelay.getValue());

            // A true status maps to avctOnline and false to avctOffline, matching the convention
            // of getPduOutletPower.
            if(isOutletOn)
            {
                singleOutletMap3rd.put("avctPowerPduStatus", "avctOnline");
            }
            else
            {
                singleOutletMap3rd.put("avctPowerPduStatus", "avctOffline");
            }
            return singleOutletMap3rd;

        } catch (Exception ex) {
            Trace.logError(TRACE_CONTEXT + ":getSingleOutletPower", "Exception getting receptacle data", ex);
            return null;
        } finally {
            session.closeConnection();
        }
    }

    // splits a key into components
    public ArrayList<String> splitMibIndexKey(String key) {
        // Takes the text between the first "[" and the first "]" and splits it on dots:
        // "rcpID[1.8]" gives {"1","8"}, and for "name[1][2]" only "1" is used. A key without
        // brackets makes substring throw StringIndexOutOfBoundsException.
        int firstBracketLoc = key.indexOf("[");
        int lastBracketLoc = key.indexOf("]");

        String mibIndex = key.substring((firstBracketLoc + 1), lastBracketLoc);
        return splitMibIndex(mibIndex);
    }

    // splits a key into its components
    public ArrayList<String> splitMibIndex(String mibIndex) {
        // A string without a dot comes back as a single element, so "7" gives {"7"}. Otherwise
        // StringTokenizer splits on dots and drops empty tokens, so "1.8" gives {"1","8"} and
        // "1..2" gives {"1","2"}. A null argument throws NullPointerException from indexOf.
        ArrayList<String> al = new ArrayList();

        if (mibIndex.indexOf(".") < 0) {
            // single component, so do not tokenize
            al.add(mibIndex);
            return al;
        }

        StringTokenizer st = new StringTokenizer(mibIndex, ".");
        // put tokens into the array
        while (st.hasMoreTokens()) {
            al.add(st.nextToken());
        }

        return al;
    }
}
