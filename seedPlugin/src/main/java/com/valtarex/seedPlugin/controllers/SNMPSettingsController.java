/*
 * Card controller for SNMP credentials stored on a Unit. populateCard fills every SNMPv1 and
 * SNMPv3 field, loads the option lists for the protocol and security-level selectors, and sets the
 * selected version. executeSave validates the whole card, then uses cleanupValidation to drop
 * errors on fields that belong to the version not selected. Only if no errors remain does it write
 * the selected version's fields and the version, then call updateExtendedProperties.
 */
package com.valtarex.seedPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.genericPduPlugin.controllers.BaseController;
import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.lib.debug.Trace;
import com.valtarex.seedPlugin.nmms.model.Unit;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller for SNMP card.
 */
public class SNMPSettingsController extends BaseController {

    private final String TRACE_CONTEXT = getShortClassName(this);

    /**
     * Form property names of the SNMPv1 fields. cleanupValidation clears their errors when SNMPv3
     * is selected.
     */
    private final static List<String> snmpv1Properties;
    static {
        snmpv1Properties = new ArrayList<String>();
        snmpv1Properties.add("read");
        snmpv1Properties.add("write");
    }

    /**
     * Form property names of the SNMPv3 fields. cleanupValidation clears their errors when SNMPv1
     * is selected.
     */
    private final static List<String> snmpv3Properties;
    static {
        snmpv3Properties = new ArrayList<String>();
        snmpv3Properties.add("userName");
        snmpv3Properties.add("authPassword");
        snmpv3Properties.add("privPassword");
        snmpv3Properties.add("authProtocol");
        snmpv3Properties.add("privProtocol");
        snmpv3Properties.add("securityLevel");
    }

    /**
     * Executes a save operation.
     */
    @Override
    public void executeSave() {
        // Get the controller and form data:
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();

        // Validate the card (per the model file) before doing anything else:
        cd.performDefaultCardValidation();

        // Default validation checks the fields of both versions, so errors on the unused version's
        // fields must be removed before the count is tested again.
        if (cd.getErrorCount() > 0) {
            cleanupValidation(cd, fd);
        }

        // The count is read again after cleanup. For example, with SNMPv1 selected and the only
        // error on "userName", that error is removed, the count drops to 0 and the save goes
        // ahead.
        if (cd.getErrorCount() == 0) {

            try {
                Unit unit = new Unit(cd.getControllerEntityMap());

                String radioButtonValue = fd.getPropertyValue("SNMPversionPrompt");
                // Any value other than "SNMPv1", including null, takes the SNMPv3 branch. The
                // other version's stored values are left unchanged.
                if ("SNMPv1".equals(radioButtonValue)) {
                    unit.setReadCommunity(fd.getPropertyValue("read"));
                    unit.setWriteCommunity(fd.getPropertyValue("write"));

                } else {

                    unit.setUserName(fd.getPropertyValue("userName"));
                    unit.setAuthPassword(fd.getPropertyValue("authPassword"));
                    unit.setPrivPassword(fd.getPropertyValue("privPassword"));
                    unit.setAuthProtocol(fd.getPropertyValue("authProtocol"));
                    unit.setPrivProtocol(fd.getPropertyValue("privProtocol"));
                    unit.setSecurityLevel(fd.getPropertyValue("securityLevel"));
                }

                // The version is stored whichever branch ran, and before updateExtendedProperties.
                unit.setSNMPversion(fd.getPropertyValue("SNMPversionPrompt"));
                unit.updateExtendedProperties();

            } catch (NmmOperationException | DSViewException e) {
                Trace.logError(TRACE_CONTEXT, "executeSave:  Error encountered retrieving unit information.", e);
                handleException(e);
            }
        }
    }

    /**
     * Populates the card.
     */
    @Override
    public void populateCard() {
        // Get the controller and form data:
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();

        try {
            Unit unit = new Unit(cd.getControllerEntityMap());

            fd.setPropertyValue("read", unit.getReadCommunity());
            fd.setPropertyValue("write", unit.getWriteCommunity());
            fd.setPropertyValue("userName", unit.getUserName());
            fd.setPropertyValue("authPassword", unit.getAuthPassword());
            fd.setPropertyValue("privPassword", unit.getPrivPassword());
            // Option entries are added to the form's existing map before the current value is set.
            // Keys that are already present are replaced, not duplicated.
            fd.getPropertyOptionsMap("authProtocol").putAll(Unit.authProtocolsMap);
            fd.setPropertyValue("authProtocol", unit.getAuthProtocol());
            fd.getPropertyOptionsMap("privProtocol").putAll(Unit.privProtocolsMap);
            fd.setPropertyValue("privProtocol", unit.getPrivProtocol());
            fd.getPropertyOptionsMap("securityLevel").putAll(Unit.securityLevelMap);
            fd.setPropertyValue("securityLevel", unit.getSecurityLevel());
            fd.setPropertyValue("SNMPversionPrompt", unit.getSNMPversion());

        } catch (NmmOperationException e) {
            Trace.logError(TRACE_CONTEXT, "populateCard:  Error encountered retrieving unit information.", e);
            handleException(e);
        }
    }

    // Drops validation errors of the properties that belong to the SNMP version not selected.
    private void cleanupValidation(ControllerData cd, FormData fd) {

        String radioButtonValue = fd.getPropertyValue("SNMPversionPrompt");
        // If the selection is neither "SNMPv1" nor "SNMPv3", no errors are removed, so any
        // validation error still blocks the save.
        if ("SNMPv1".equals(radioButtonValue)) {

            for (String szProperty : snmpv3Properties) {

                // Every error listed for the property is removed, leaving it with none.
                List<String> lstErrors = cd.getErrors(szProperty);

                for (String er : lstErrors) {

                    cd.removeError(szProperty, er);
                }
            }

        } else if ("SNMPv3".equals(radioButtonValue)) {

            for (String szProperty : snmpv1Properties) {

                List<String> lstErrors = cd.getErrors(szProperty);
                for (String er : lstErrors) {

                    cd.removeError(szProperty, er);
                }

            }
        }
    }

}
