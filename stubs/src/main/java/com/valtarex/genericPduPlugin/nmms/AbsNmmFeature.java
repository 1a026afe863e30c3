// Stand-in for the plug-in framework's common base of NMM features: the NMM a feature belongs to.
package com.valtarex.genericPduPlugin.nmms;

import com.valtarex.genericPduPlugin.services.Nmm;

public abstract class AbsNmmFeature {

    protected Nmm m_nmm;

    /** Called once by the NMM that creates the feature; subclasses read their NMM properties here. */
    public void setNmm(Nmm nmm) {
        m_nmm = nmm;
    }

    public Nmm getNmm() {
        return m_nmm;
    }
}
