// Stand-in for the plug-in framework's information feature base (MAC address, versions).
package com.valtarex.genericPduPlugin.nmms.info;

import com.valtarex.genericPduPlugin.nmms.AbsNmmFeature;
import com.valtarex.genericPduPlugin.services.NmmOperationException;

import java.util.Map;

public abstract class AbsInfoFeature extends AbsNmmFeature {

    public abstract String getMacAddress(Map controllerMap, Map targetMap) throws NmmOperationException;

    public abstract Map getVersionInformation(Map controllerMap, Map targetMap) throws NmmOperationException;
}
