// Stand-in for the plug-in framework's status feature base (status tree of a unit).
package com.valtarex.genericPduPlugin.nmms.status;

import com.valtarex.genericPduPlugin.nmms.AbsNmmFeature;
import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.nmms.model.UnitStatus;
import com.valtarex.genericPduPlugin.services.NmmOperationException;

public abstract class AbsUnitStatusFeature extends AbsNmmFeature {

    public abstract UnitStatus getStatusInformation(Unit unit) throws NmmOperationException;
}
