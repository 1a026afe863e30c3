// Stand-in for the plug-in framework's outlet model (index, numbers, name and power status).
package com.valtarex.genericPduPlugin.nmms.model;

public class Outlet {

    protected String m_index;
    protected int m_nOutletNumber;
    protected String m_szName;
    protected String m_status;

    public Outlet(String index, int pduNo, int bank, int outletNumber, String name, String status) {
        m_index = index;
        m_nOutletNumber = outletNumber;
        m_szName = name;
        m_status = status;
    }

    public String getIndex() {
        return m_index;
    }

    public String getName() {
        return m_szName;
    }

    /** 2 when the outlet reported a status (present), 1 (unknown) otherwise. */
    public int getUnitStatus() {
        return m_status == null ? 1 : 2;
    }

    /** 2 on, 3 off, 1 unknown, from the reported status. */
    public int getConnectionStatus() {
        if ("on".equalsIgnoreCase(m_status)) {
            return 2;
        }
        if ("off".equalsIgnoreCase(m_status)) {
            return 3;
        }
        return 1;
    }
}
