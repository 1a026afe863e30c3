// Stand-in for the plug-in framework's control feature contract (reboot and similar operations).
package com.valtarex.genericPduPlugin.nmms.interfaces;

import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.services.NmmOperationException;

public interface ControlFeatureInterface {

    boolean isOperationSupported(String operation, Unit unit);

    void performOperation(Unit unit, String operation, Object data) throws NmmOperationException;
}
