/*
 * Models one power outlet of a PDU, parsing its dotted index into PDU index, bank and outlet
 * number and mapping its text status to a numeric connection state. Pdu.mergeOutlets later groups
 * these outlets by getPduIndex and assigns their port numbers.
 */
package com.valtarex.seedPlugin.nmms.model;

import java.util.StringTokenizer;

public class Outlet extends com.valtarex.genericPduPlugin.nmms.model.Outlet
{

    protected String m_capabilities;
    protected String m_outletID;
    protected int m_nBank;
    protected String m_lockedState;
    protected String m_pduIndex;
    protected int m_portNum;
    /**
     * Defaults apply until a setter runs: not switched, metered.
     */
    private Boolean m_isSwitched = false;
    private Boolean m_isMetered = true;

    /**
     * This variant also keeps the capabilities string; otherwise it parses the index the same way
     * as the four-argument constructor.
     */
    public Outlet(String index, String id, String name, String status, String capabilites)
    {

        super(index, 0, 0, 0, name, status);
        m_outletID = id;
        m_capabilities = capabilites;
        // Index parsing: "2.1.5" gives PDU "2", bank 1, outlet 5; any other token count falls to
        // the else branch.
        StringTokenizer st = new StringTokenizer(m_index, ".");
        if(st.countTokens() == 3)
        {
            m_pduIndex = st.nextToken();
            m_nBank = Integer.parseInt(st.nextToken());
            m_nOutletNumber = Integer.parseInt(st.nextToken());
        }
        else
        {
            // Without three parts the PDU index defaults to "1", the bank stays 0 and the first
            // token is the outlet number, so "7" gives PDU "1", outlet 7; a non-numeric token
            // throws NumberFormatException.
            m_pduIndex = "1";
            m_nOutletNumber = Integer.parseInt(st.nextToken());
        }
    }

    public Outlet(String index, String id, String name, String status)
    {
        super(index, 0, 0, 0, name, status);
        m_outletID = id;
        StringTokenizer st = new StringTokenizer(m_index, ".");
        if(st.countTokens() == 3)
        {
            m_pduIndex = st.nextToken();
            m_nBank = Integer.parseInt(st.nextToken());
            m_nOutletNumber = Integer.parseInt(st.nextToken());
        }
        else
        {
            m_pduIndex = "1";
            m_nOutletNumber = Integer.parseInt(st.nextToken());
        }
    }

    public String getPduIndex()
    {
        return m_pduIndex;
    }

    public String getBank()
    {
        return "" + m_nBank;
    }

    public String getOutletID()
    {
        return m_outletID;
    }

    public int getPortNumber()
    {
        return m_portNum;
    }

    public void setPortNumber(int port)
    {
        m_portNum = port;
    }
    
    public boolean isSwitched() {
        return m_isSwitched;
    }
    
    public boolean isMetered() {
        return m_isMetered;
    }
    

    @Override
    public int getUnitStatus()
    {
        // unit status "on"
        return 2;
    }

    /**
     * Order matters: the exact locked states (compared ignoring case) are tested before the
     * substring checks, which are case-sensitive, so "Off" falls through to 1.
     */
    @Override
    public int getConnectionStatus()
    {
        // 5 = locked off, 4 = locked on, 3 = off, 2 = on, 1 = unknown
        if( m_status != null) {
            if(m_status.equalsIgnoreCase("lockedoff"))
            return 5;
        
            else if(m_status.equalsIgnoreCase("lockedon"))
                return 4;
            
            else if(m_status.contains("off"))
                return 3;
            
            else if(m_status.contains("on"))
                return 2; 
        }
        return 1;
    }

    /**
     * Matches only "Receptacle" plus digits, such as "Receptacle 12"; the dashed form built by
     * getStandardName, such as "Receptacle 2-1-5", does not match.
     */
    public boolean isDefaultName()
    {
        return m_szName.matches("Receptacle ([0-9]+)");
    }

    public String getStandardName()
    {
        return "Receptacle " +
               m_pduIndex + "-" +
               m_nBank + "-" +
               m_nOutletNumber;
    }
    public void setIsSwitched(Boolean isSwitched)
    {
        m_isSwitched = isSwitched;
    }

    public void setIsMetered(Boolean isMetered)
    {
        m_isMetered = isMetered;
    }

}
