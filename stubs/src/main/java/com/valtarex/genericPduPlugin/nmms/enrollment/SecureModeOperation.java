// Stand-in for the plug-in framework's secure-mode (enrollment) feature base.
package com.valtarex.genericPduPlugin.nmms.enrollment;

import com.valtarex.genericPduPlugin.nmms.AbsNmmFeature;
import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.services.NmmOperationException;

import java.util.Properties;

public abstract class SecureModeOperation extends AbsNmmFeature {

    public abstract void enroll(Unit unit, boolean secure, Properties properties) throws NmmOperationException;

    /** Host entry: secure mode on or off for the unit, with this NMM's properties. */
    public void setSecureMode(Unit unit, boolean secure) throws NmmOperationException {
        if (m_nmm == null) {
            throw new NmmOperationException("Feature has no NMM");
        }
        enroll(unit, secure, m_nmm.getProperties());
    }
}
