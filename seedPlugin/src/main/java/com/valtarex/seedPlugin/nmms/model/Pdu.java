/*
 * Holds one PDU's identity and descriptive attributes together with the outlets that belong to it.
 * mergeOutlets filters a shared outlet list down to this PDU by index and numbers the kept outlets
 * as ports. isSwitched falls back on those outlets when no explicit flag was set, so its answer
 * depends on whether mergeOutlets has run.
 */
package com.valtarex.seedPlugin.nmms.model;

import java.util.ArrayList;
import java.util.List;

public class Pdu
{
    private String m_pduIndex;
    private String m_pduID;
    private String m_name;
    /**
     * The infeed count is set only by the six-argument constructor and stays 0 for the others.
     */
    private int m_infeedCount;
    private String m_ProductSN;
    private String m_model;
    private String m_capabilities;
    private String m_wiringType;
    private String m_status;
    private Boolean m_isSwitched;
    private Boolean m_isMetered;

    private ArrayList<Outlet> m_outlets = new ArrayList<Outlet>();

    public Pdu(String pduIndex, String pduID, String name, String status, String serialNo, int infeedCount)
    {

        m_pduIndex = pduIndex;
        m_pduID = pduID;
        m_name = name;
        m_status = status;
        m_ProductSN = serialNo;
        m_infeedCount = infeedCount;
    }

    public Pdu(String pduIndex, String pduID, String name, String status, String serialNo)
    {

        m_pduIndex = pduIndex;
        m_pduID = pduID;
        m_name = name;
        m_status = status;
        m_ProductSN = serialNo;
    }

    public Pdu(String pduIndex, String pduID, String name, String status)
    {

        m_pduIndex = pduIndex;
        m_pduID = pduID;
        m_name = name;
        m_status = status;
    }

    public String getPduID()
    {
        return m_pduID;
    }

    public void setModel(String model)
    {
        m_model = model;
    }
    
    public void setWiringType(String type)
    {
        m_wiringType = type;
    }
    
    public void setCapabilities(String capabilities)
    {
        m_capabilities = capabilities;
    }
    
    public void setIsSwitched(Boolean isSwitched)
    {
        m_isSwitched = isSwitched;
    }

    public void setIsMetered(Boolean isMetered)
    {
        m_isMetered = isMetered;
    }

    public String getIndex()
    {
        return m_pduIndex;
    }

    public String getName()
    {
        return m_name;
    }

    public int getInfeedCount()
    {
        return m_infeedCount;
    }

    public String getProductSN()
    {
        return m_ProductSN;
    }

    public String getModel()
    {
        return m_model;
    }

    public String getCapabilities()
    {
        return m_capabilities;
    }

    public String getWiringType()
    {
        return m_wiringType;
    }

    /**
     * An explicit flag from setIsSwitched wins; otherwise the answer is derived from the outlets
     * and cached in m_isSwitched.
     */
    public boolean isSwitched() {

        if(m_isSwitched != null) 
        {
            return m_isSwitched;
        }
        // If any outlet reports switched, the PDU counts as switched; with outlets present but
        // none switched the result is cached as false.
        if(!m_outlets.isEmpty()) 
        {
            for(Outlet outlet : m_outlets) 
            {
                if(outlet.isSwitched()) 
                {
                    m_isSwitched = new Boolean(true);
                    return m_isSwitched;
                }
            }

            m_isSwitched = new Boolean(false);
            return m_isSwitched;
        }
        // With no outlets and no flag, false is returned but not cached, so a later mergeOutlets
        // can still change the answer; once a value is cached, later merges do not recompute it.
        return false;
    }

    /**
     * An unset metered flag reads as false.
     */
    public boolean isMetered() {
        if(m_isMetered != null) {
            return m_isMetered;
        }
        return false;
    }

    /**
     * Case-insensitive substring test on the capabilities string, so "ThreePhase,Switched" counts
     * as three-phase.
     */
    public boolean isThreePhase() {
        String capabilities = getCapabilities();
        if(!capabilities.toLowerCase().contains("threephase"))
            return false;
        else
            return true;
    }
    
    /**
     * Replaces the current outlets with those whose PDU index equals this PDU's, numbering them
     * from 1 in list order; for indices 1, 2, 1 and PDU "1" the kept outlets get ports 1 and 2.
     */
    public void mergeOutlets(List<Outlet> outlets)
    {
        m_outlets.clear();
        int portNum = 1;
        for(Outlet outlet : outlets)
        {
            if(outlet.getPduIndex().equals(m_pduIndex))
            {
                m_outlets.add(outlet);
                outlet.setPortNumber(portNum);
                portNum++;
            }
        }
    }

    /**
     * Returns the internal list itself, so changes by callers alter this PDU's outlets.
     */
    public ArrayList<Outlet> getOutlets()
    {
        return m_outlets;
    }

    public int getNumberOutlets()
    {
        return m_outlets.size();
    }

    public int getUnitStatus()
    {
        // unit status "on"
        return 2;
    }

    public int getConnectionStatus()
    {
        // connection status "on"
        return 2;
    }
}
