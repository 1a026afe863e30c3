/*
 * Gives the PDU plugin its configuration hooks: enrolment, which always classifies the entity as a
 * unit, and file pushes. For a firmware push, pushFile reads a helper class name and method name
 * from the firmware-upgrade custom code information in the static seedPduPlugin.xmlApiPdu, which
 * seedPduPlugin's constructor loads. It builds that helper reflectively from the controller and
 * file maps, runs it synchronously and maps the returned status string onto an AvctFileStatus
 * message key. Pushes of any other file category return an empty map.
 */
package com.valtarex.seedPlugin;

import com.valtarex.cpg.xsd.FirmwareUpgradeType;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.genericPduPlugin.genericPduPlugin;
import com.valtarex.genericPduPlugin.genericPduPluginConfigInterface;
import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.lib.debug.Trace;
import com.valtarex.seedPlugin.nmms.firmware.FTPUploadHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * SeedPluginConfigManagement is an implementation of the
 * PluginConfigManagementInterface interface for the NMMAPI which provides
 * DSView with configuration management functionality to the Seed provided by
 * this add-on.
 */

public class seedPduConfigManagement extends genericPduPluginConfigInterface {

    public seedPduConfigManagement( genericPduPlugin plugInAddOn )
    {
        super( plugInAddOn );
    }

    /**
     * Both maps are ignored; each call returns a new map whose only entry classifies the enrolled
     * entity as avctUnit.
     */
    public Map enroll(Map entityMap, Map configMap) throws DSViewException{
    	Trace.logInfo("seedPduConfigManagement:enroll","called"); 	
    	Map map = new HashMap();
    	map.put("AvctClassification", "avctUnit");
    	return map;
    }

    // This method is used by the Seed to deliver firmware upgrades and other
    // files
    public Map pushFile( Map controllerMap, Map targetMap, Map fileMap )
        throws DSViewException
    {
        // get the details regarding the file to push
        String fileCategory =
            (String) fileMap.get( "AvctFileCategory" );
        Trace.logInfo( "ConfigFileManagement:pushFile",
            "fileCategory = " + fileCategory );
        // Calling equals on the literal makes a missing category count as not firmware instead of
        // throwing.
        boolean isFirmware = "avctFirmware".equals( fileCategory );

        Unit cUnit = null;
        try {
            // If the unit cannot be built, the stack trace is printed and the push carries on.
            cUnit = new Unit( controllerMap );
        } catch ( NmmOperationException e1 ) {
            e1.printStackTrace();
        }

        Map<String, String> resultMap = new HashMap<String, String>();
        if ( isFirmware ) {
            resultMap.put( "AvctClassification", "avctFileOperation" );
            // Stays empty when no helper class or method is configured, which leads to the
            // result.1 status below.
            String updateResult = "";
            FirmwareUpgradeType firmwareUpgrade = seedPduPlugin.xmlApiPdu
                    .getCustomCodeInformation().getFirmwareUpgrade();
            String invokeClass = firmwareUpgrade.getInvokeClassName();
            String invokeMethod = firmwareUpgrade.getInvokeMethodName();

            if ( null != invokeClass && !"".equals( invokeClass ) ) {
                try {
                    Class<?> c = Class.forName( invokeClass );
                    // The helper must offer a public constructor taking (Map, Map); it receives
                    // the controller map and then the file map.
                    Constructor<?> cons = c
                            .getConstructor( new Class[] { Map.class,
                                    Map.class } );

                    Object firmwareUpHelper = cons
                            .newInstance( new Object[] { controllerMap, fileMap } );

                    if ( null != invokeMethod && !"".equals( invokeMethod ) ) {
                        // Looked up with no parameter types, so the method must take no arguments
                        // and be declared on the helper class itself; its return value is cast to
                        // String.
                        Method fUpMethod = c.getDeclaredMethod( invokeMethod );
                        // Running in synchronized mode
                        updateResult = (String) fUpMethod
                                .invoke( firmwareUpHelper );
                    }
                } catch ( Exception e ) {
                    // Any failure here, including a missing class or method, an exception thrown
                    // by the helper, or a non-String result, ends the push with this exception.
                    throw new DSViewException( "Unable to firmware upgrading",
                            e );
                }
            }

            // Matching result to get a error code
            if ( null != updateResult && !"".equals( updateResult ) ) {
                // UNAUTHORIZED is tested first and must match exactly, while TIMEOUT and COMPLETE
                // are found as substrings; for example "UPLOAD TIMEOUT" gives result.2, "FAILED"
                // gives the no-reason key, and a string containing COMPLETE adds no status entry
                // at all.
                if ( updateResult
                        .equals( FTPUploadHelper.UPGRADE_STATUS.UNAUTHORIZED
                                .name() ) ) {
                    resultMap.put( "AvctFileStatus",
                            "task.migrate.status.flash.result.43" );
                } else if ( updateResult
                        .contains( FTPUploadHelper.UPGRADE_STATUS.TIMEOUT
                                .name() ) ) {
                    resultMap.put( "AvctFileStatus",
                            "task.migrate.status.flash.result.2" );
                } else if ( !updateResult
                        .contains( FTPUploadHelper.UPGRADE_STATUS.COMPLETE
                                .name() ) ) {
                    resultMap.put( "AvctFileStatus",
                            "task.migrate.status.flash.failed.noreason" );
                }
            } else {
                // Reached when the helper returned null or an empty string, or was never run.
                resultMap.put( "AvctFileStatus",
                        "task.migrate.status.flash.result.1" );
            }
            return resultMap;
        } else {
            return resultMap;
        }
    }
}
