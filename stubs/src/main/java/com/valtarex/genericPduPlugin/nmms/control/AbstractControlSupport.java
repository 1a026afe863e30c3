// Stand-in for the plug-in framework's control feature base: maps "Reboot" / "RebootAndWait" to the
// plug-in's reboot methods.
package com.valtarex.genericPduPlugin.nmms.control;

import com.valtarex.genericPduPlugin.nmms.AbsNmmFeature;
import com.valtarex.genericPduPlugin.nmms.interfaces.ControlFeatureInterface;
import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.services.Nmm;
import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.lib.debug.Trace;

public abstract class AbstractControlSupport extends AbsNmmFeature implements ControlFeatureInterface {

    public static final String OP_REBOOT = "Reboot";
    public static final String OP_REBOOT_AND_WAIT = "RebootAndWait";

    /** The reboot variable from the NMM property "rebootOid"; null when none is configured. */
    protected String m_szRebootOid = null;

    @Override
    public void setNmm(Nmm nmm) {
        super.setNmm(nmm);
        String oid = nmm == null ? null : nmm.getProperties().getProperty("rebootOid");
        m_szRebootOid = (oid == null || oid.trim().isEmpty()) ? null : oid.trim();
    }

    public abstract void rebootOperation(Unit unit, Object data) throws NmmOperationException;

    public abstract void rebootAndWaitOperation(Unit unit, Object data) throws NmmOperationException;

    public boolean isOperationSupported(String operation, Unit unit) {
        if (OP_REBOOT.equals(operation) || OP_REBOOT_AND_WAIT.equals(operation)) {
            return m_szRebootOid != null;
        }
        return false;
    }

    public void performOperation(Unit unit, String operation, Object data) throws NmmOperationException {
        Trace.logInfo("AbstractControlSupport:performOperation", operation + " on " + unit.getName());
        if (!isOperationSupported(operation, unit)) {
            throw new NmmOperationException("Operation " + operation + " is not supported");
        }
        if (OP_REBOOT.equals(operation)) {
            rebootOperation(unit, data);
        } else {
            rebootAndWaitOperation(unit, data);
        }
    }
}
