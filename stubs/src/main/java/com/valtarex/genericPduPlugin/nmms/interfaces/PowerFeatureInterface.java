// Stand-in for the plug-in framework's power feature contract (controller unit c, target unit t).
package com.valtarex.genericPduPlugin.nmms.interfaces;

import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.services.NmmOperationException;

public interface PowerFeatureInterface {

    void powerOn(Unit controller, Unit target) throws NmmOperationException;

    void powerOff(Unit controller, Unit target) throws NmmOperationException;

    void powerCycle(Unit controller, Unit target) throws NmmOperationException;

    int getPowerState(Unit controller, Unit target) throws NmmOperationException;
}
