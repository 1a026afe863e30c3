// Stand-in for the plug-in framework's trap feature base (notification map to event map).
package com.valtarex.genericPduPlugin.nmms.traps;

import com.valtarex.genericPduPlugin.nmms.AbsNmmFeature;
import com.valtarex.genericPduPlugin.services.NmmOperationException;

import java.util.Map;

public abstract class AbstractTrapSupport extends AbsNmmFeature {

    /**
     * notificationMap keys: AvctUnit (Map), AvctEnterpriseId (String), AvctGenericId (Integer),
     * AvctSpecificId (Integer), AvctTimeStamp (Long), AvctSnmpVarBindings (Map OID -> value).
     * Returns the event map, or null when the notification is not an event of this NMM.
     */
    public abstract Map getEventMapFromNotification(Map notificationMap) throws NmmOperationException;
}
