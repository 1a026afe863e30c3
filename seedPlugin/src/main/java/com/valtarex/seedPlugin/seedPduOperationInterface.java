/*
 * Decides which DSView operations a PDU entity supports and carries them out.
 * isOperationSupportedByElement accepts delete, resync and the two secure operations outright,
 * then classifies the entity through a Unit as appliance, cascade device or target device and
 * checks its switching and monitoring capabilities. performOperation reads the classification and
 * category lists from the controller and target maps and builds a Unit from the controller map. It
 * then dispatches appliance reboots to the NMM's Control feature, appliance power operations to
 * performPmdPower with avct ids mapped to their genericPdu equivalents, and target-device power
 * operations to performTargetPower.
 */
package com.valtarex.seedPlugin;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.genericPduPlugin.genericPduPlugin;
import com.valtarex.genericPduPlugin.genericPduPluginOperationInterface;
import com.valtarex.genericPduPlugin.nmms.interfaces.ControlFeatureInterface;
import com.valtarex.genericPduPlugin.nmms.interfaces.PowerFeatureInterface;
import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.lib.debug.Trace;

import java.util.ArrayList;
import java.util.Map;

/**
 * SeedPluginOperationInterface is an implementation of the
 * PluginOperationInterface interface for the NMMAPI which provides DSView with
 * operation functionality to the sedd provided by this add-on.
 */

public class seedPduOperationInterface extends genericPduPluginOperationInterface {
    public seedPduOperationInterface( genericPduPlugin myAddOnNmm ) {
        super( myAddOnNmm );
    }

    /**
     * szOperationId must not be null, since each check calls equals on it; entity kinds are tested
     * in the order appliance, cascade, target, so the first match decides.
     */
    public boolean isOperationSupportedByElement( String szOperationId,
        Map entityMap ) throws DSViewException {
        Trace.logInfo( "genericPduPluginOperationInterface",
            "isOperationSupportedByElement called" );

        // Delete, resync and enable/disable secure are always supported
        if ( szOperationId.equals( "avctDelete" ) ) {
            return true;
        }
        if ( szOperationId.equals( "avctResync" ) ) {
            return true;
        }
        if ( szOperationId.equals( "avctSecureEnable" ) ) {
            return true;
        }
        if ( szOperationId.equals( "avctSecureDisable" ) ) {
            return true;
        }

        try {
            // This unit, built with a null first map, only serves the classification checks; just
            // the appliance branch rebuilds it from entityMap alone before querying its NMM.
            Unit unit = new Unit( (Map) null, entityMap );
            if ( unit.isAppliance() ) {
                // create the real unit
                unit = new Unit( entityMap );
                // check if reboot operation
                if ( szOperationId.equals( "avctReboot" ) ) {
                    // Whether reboot is supported is left to the Control feature of the unit's
                    // NMM.
                    ControlFeatureInterface cfi =
                        (ControlFeatureInterface) unit.getNmm()
                            .getFeatureInterface( "Control" );
                    return cfi.isOperationSupported( "Reboot", unit );
                }

                // A switched PDU accepts both the genericPdu and avct power sets, while an
                // appliance with only a switched cascade accepts just the avct set; for example a
                // non-switched appliance with a switched cascade gets true for avctPowerOn and
                // false for genericPduPowerOn.
                if ( unit.isSwitchedPDU()
                    && ( szOperationId.equals( "genericPduPowerOff" )
                        || szOperationId.equals( "genericPduPowerOn" ) || szOperationId
                            .equals( "genericPduPowerCycle" ) ) ) {
                    // check if enzo power off/on operation
                    return true;
                } else if ( unit.isSwitchedPDU()
                    && ( szOperationId.equals( "avctPowerOn" )
                        || szOperationId.equals( "avctPowerOff" ) || szOperationId
                            .equals( "avctPowerCycle" ) ) ) {
                    // check if avct power off/on operation
                    return true;
                } else if ( unit.hasSwitchedCascade()
                    && ( szOperationId.equals( "avctPowerOn" )
                        || szOperationId.equals( "avctPowerOff" ) || szOperationId
                            .equals( "avctPowerCycle" ) ) ) {
                    // check if avct power off/on operation
                    return true;
                } else if ( szOperationId.equals( "avctDataMonitoring" ) ) {
                    // all SEED appliances should support DataMonitoring
                    return true;
                }

                // Everything else, including multiThresholds, is unsupported on an appliance.
                return false;
            } else if ( unit.isCascadeDevice() ) {
                // Same rules as for appliances, except that there is no reboot check and no
                // switched-cascade case.
                if ( unit.isSwitchedPDU()
                    && ( szOperationId.equals( "genericPduPowerOff" )
                        || szOperationId.equals( "genericPduPowerOn" ) || szOperationId
                            .equals( "genericPduPowerCycle" ) ) ) {
                    // check if enzo power off/on operation
                    return true;
                } else if ( unit.isSwitchedPDU()
                    && ( szOperationId.equals( "avctPowerOn" )
                        || szOperationId.equals( "avctPowerOff" ) || szOperationId
                            .equals( "avctPowerCycle" ) ) ) {
                    // check if avct power off/on operation
                    return true;
                } else if ( szOperationId.equals( "avctDataMonitoring" ) ) {
                    // all SEED appliances should support DataMonitoring
                    return true;
                }

                return false;
            } else if ( unit.isTargetDevice() ) {
                // Outlets accept only the avct power set, gated on switching, while data
                // monitoring and multiThresholds, the latter matched ignoring case, require a
                // monitored outlet.
                if ( unit.isSwitchedOutlet()
                    && ( szOperationId.equals( "avctPowerOn" )
                        || szOperationId.equals( "avctPowerOff" ) || szOperationId
                            .equals( "avctPowerCycle" ) ) ) {
                    // check if avct power off/on operation
                    return true;
                } else if ( szOperationId.equals( "avctDataMonitoring" )
                    && unit.isMonitoredOutlet() ) {
                    // all pdu outlets should support DataMonitoring?
                    return true;
                } else if ( szOperationId.equalsIgnoreCase( "multiThresholds" )
                    && unit.isMonitoredOutlet() ) {
                    return true;
                }
                return false;
            } else {
                // An entity of none of the three kinds supports only the four operations accepted
                // at the top.
                return false;
            }

        } catch ( NmmOperationException noe ) {
            // Failures from building or querying the unit surface as DSViewException.
            throw new DSViewException( "Unable to check operation", noe );
        }
    }

    /**
     * Operation ids not listed in a branch fall through and return without error or effect.
     */
    public void performOperation( Map controllerMap, Map targetMap,
        String szOperationId ) throws DSViewException {

        Trace.logInfo( "SeedPduPluginOperationInterface:performOperation",
            "called" );

        String sz;
        sz = (String) controllerMap.get( "AvctClassification" );
        // Both maps must carry AvctCategory as an ArrayList; the target list is read on every path
        // that reaches the dispatch, the controller list only when the classification is avctUnit.
        ArrayList szControllerCategory =
            (ArrayList) controllerMap.get( "AvctCategory" );
        ArrayList szTargetCategory =
            (ArrayList) targetMap.get( "AvctCategory" );

        // A missing classification is rejected before any unit is built.
        if ( sz == null ) {
            throw new DSViewException( 1001 );
        }

        try {
            Unit unit = new Unit( controllerMap );

            // Both feature interfaces are fetched up front from the controller unit's NMM,
            // whatever the operation.
            ControlFeatureInterface cfi =
                (ControlFeatureInterface) unit.getNmm().getFeatureInterface(
                    "Control" );
            PowerFeatureInterface pfi =
                (PowerFeatureInterface) unit.getNmm().getFeatureInterface(
                    "Power" );

            // The appliance path needs the avctUnit classification and the appliance category on
            // both controller and target.
            if ( sz.equals( "avctUnit" )
                && szControllerCategory.contains( "avctCategoryAppliance" )
                && szTargetCategory.contains( "avctCategoryAppliance" ) ) {

                // Reboot goes straight to the Control feature, passing null as its third argument.
                if ( szOperationId.equals( "avctReboot" ) ) {
                    cfi.performOperation( unit, "Reboot", null );

                } else if ( szOperationId.equals( "genericPduPowerOn" )
                    || szOperationId.equals( "genericPduPowerOff" )
                    || szOperationId.equals( "genericPduPowerCycle" ) ) {
                   
                    performPmdPower(controllerMap, targetMap, szOperationId);
                } else if ( szOperationId.equals( "avctPowerOn" ) ) {
                    // avct power ids are translated, so avctPowerCycle on an appliance reaches
                    // performPmdPower as genericPduPowerCycle.
                    performPmdPower(controllerMap, targetMap, "genericPduPowerOn");
                } else if ( szOperationId.equals( "avctPowerOff" ) ) {
                    performPmdPower(controllerMap, targetMap, "genericPduPowerOff");
                } else if ( szOperationId.equals( "avctPowerCycle" ) ) {
                    performPmdPower(controllerMap, targetMap, "genericPduPowerCycle");
                }

            } else if ( szTargetCategory
                .contains( "avctCategoryTargetDevice" ) ) {

                // On target devices the avct id is passed on unchanged; genericPdu power ids and
                // reboot are not handled here.
                if ( szOperationId.equals( "avctPowerOn" )
                    || szOperationId.equals( "avctPowerOff" )
                    || szOperationId.equals( "avctPowerCycle" ) ) {

                    performTargetPower( controllerMap,targetMap,szOperationId );
                }
            }

        } catch ( NmmOperationException noe ) {
            throw new DSViewException( "Unable to check operation", noe );
        }
    }
}
