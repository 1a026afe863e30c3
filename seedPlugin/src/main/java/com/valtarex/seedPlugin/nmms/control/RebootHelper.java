package com.valtarex.seedPlugin.nmms.control;

import com.valtarex.cpg.common.ApplicationException;
import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.nmms.network.NmmSnmpConnection;
import com.valtarex.lib.debug.Trace;
import com.valtarex.protocols.snmp.SnmpOperationException;
import com.valtarex.seedPlugin.seedPduPlugin;

/**
 * Sends the configured reboot SET over SNMP and can poll sysUpTime to detect when the device has
 * come back.
 */
public class RebootHelper
{
    protected String m_szRebootOid = null;

    private final String MIBII_UPTIME = "mib-2.system.sysUpTime";
    private volatile boolean m_rebootTimedOut=false;

    /**
     * The total time to wait for a remote device to reboot.  This may be overriden by 
     * specifying a different value in this property.
     */
    private static final long WAIT_FOR_REBOOT_TIMEOUT = Long.parseLong(System.getProperty("WAIT_FOR_REBOOT_TIMEOUT",Long.toString(5 * 60 * 1000))); // 5 minutes

    /**
     * The number of milliseconds to wait between polling remote device for reboot
     */
    private static final long DELAY_BETWEEN_REBOOT_POLLS = 30 * 1000; // 30 seconds

    public RebootHelper(String szRebootOid)
    {
        m_szRebootOid = szRebootOid;
    }

    RebootHelper()
    {
    }

    public void rebootAppliance(Unit unit) throws Exception
    {
        Trace.logInfo("RebootHelper:rebootAppliance", "entering");
        
        NmmSnmpConnection conn = new NmmSnmpConnection();
        try
        {
            conn.openConnection(unit);
            try
            {
                String rebootPdu_MIB = seedPduPlugin.xmlApiPdu.getPowerOperationsInformationType().getPDUOperationsInformation().getRebootOperationMapping();
                String rebootPdu_value = seedPduPlugin.xmlApiPdu.
                                          getExpressionInfo(rebootPdu_MIB).getConstantsList().get(0).getValue();
                String rebootPdu_variable = seedPduPlugin.xmlApiPdu.
                                          getExpressionInfo(rebootPdu_MIB).getOperandsList().get(0).getName();
    
                // The variable is the first operand and the value the first constant of the
                // configured reboot expression. If either list is empty, the exception leaves this
                // method after the finally block closes the connection.
                conn.getMibAccess().set(rebootPdu_variable, rebootPdu_value);
            }
            catch(ApplicationException e)
            {
            	// log the error and pass it on
            	Trace.logError("RebootHelper:rebootAppliance Error getting device reboot MIB variable:", e.getMessage());
            	// A reboot mapping that cannot be resolved sends no SET, so the caller gets the
            	// error rather than a reboot that never happened.
            	throw e;
            }
            
     
        }
        finally
        {
            try
            {
                conn.closeConnection();
            }
            catch(Exception e)
            {
                Trace.logError("RebootHelper:rebootAppliance", "Failed To close SNMP Connection", e);
            }
        }
    }

    public void rebootApplianceAndWait(Unit unit) throws Exception
    {
        Trace.logInfo("BasicControlSupport:rebootApplianceAndWait", "entering");
        
        // Get the current UpTime so we can make sure the remote device has rebooted
        NmmSnmpConnection conn = new NmmSnmpConnection();
      
        // Stays 0 if this first read fails. The uptime comparison can then never pass, so
        // completion is detected only through a failed poll.
        Long lApplianceUptimeBeforeReboot = new Long(0);
        try
        {
            conn.openConnection(unit);
            lApplianceUptimeBeforeReboot = getLongStatus(conn, MIBII_UPTIME);
            Trace.logInfo("BasicControlSupport:rebootApplianceAndWait", "uptime before reboot = " + lApplianceUptimeBeforeReboot);
        }
        catch(Exception e)
        {
            Trace.logError("BasicControlSupport:rebootApplianceAndWait", "Failed To Return ASMP Connection", e);
        }
        finally
        {
            // Closed before the reboot so that rebootAppliance opens its own connection, also
            // when the read above failed.
            conn.closeConnection();
        }

        rebootAppliance(unit);
        
        // Wait up to WAIT_FOR_REBOOT_TIMEOUT milliseconds for the remote device to finish rebooting
        boolean bRebootStarted = false;
        boolean bRebootComplete = false;
        m_rebootTimedOut=false;
        // RebootMonitor sets m_rebootTimedOut after WAIT_FOR_REBOOT_TIMEOUT. That is 300000 ms
        // unless the system property, read once at class load, overrides it; at 30 s per poll it
        // allows about 10 polls. The flag is checked only at the top of the loop, so the wait can
        // overrun by one poll.
        RebootMonitor timeOutThread = new RebootMonitor();
        timeOutThread.start();
        while(!bRebootComplete && !m_rebootTimedOut)
        {
            try
            {
                try
                {
                    // An interrupt is ignored and the loop still polls.
                    Thread.currentThread().sleep(DELAY_BETWEEN_REBOOT_POLLS);
                }
                catch (InterruptedException ie)
                {}
            
                conn = new NmmSnmpConnection();
                conn.openConnection(unit);
                Long lApplianceUptimeAfterReboot = getLongStatus(conn, MIBII_UPTIME);
                Trace.logInfo("BasicControlSupport:rebootApplianceAndWait", "uptime = " + lApplianceUptimeAfterReboot);
            
                // If the SNMP call threw an exception and that exception marked the reboot has having started
                // OR the uptime has dropped below the apliance uptime from before the reboot 
                if(bRebootStarted || lApplianceUptimeAfterReboot.longValue() < lApplianceUptimeBeforeReboot.longValue())
                {
                    Trace.logInfo("BasicControlSupport:rebootApplianceAndWait", "setting reboot to complete");
                    // Complete once uptime is below the baseline, e.g. 500000 before and 1200 now,
                    // or on the first successful read after any failed poll.
                    bRebootComplete = true;
                }
            }
            catch(Exception e)
            {
                // Any exception marks the device as gone down, including a connection failure, a
                // null uptime or a non-Long value.
                bRebootStarted = true;
                Trace.logInfo("BasicControlSupport:rebootApplianceAndWait", "got exception, bRebootStarted = " + bRebootStarted);
            }
            finally
            {
                try
                {
                    conn.closeConnection();
                }
                catch(Exception e)
                {
                    Trace.logError("BasicControlSupport:rebootApplianceAndWait", "Failed To Return ASMP Connection", e);
                }           
            }
        }
    
        // Ends the monitor's sleep so it exits without setting the flag.
        if (timeOutThread.isAlive()) timeOutThread.interrupt();
        // A timeout is only logged; the method returns normally either way.
        if (m_rebootTimedOut){ 
            Trace.logError("BasicControlSupport:rebootApplianceAndWait", "THE REBOOT TIMED OUT");
        }

        // Reset so a later call on this instance starts clear.
        m_rebootTimedOut=false;
        
        
    }
    
    
    class RebootMonitor extends Thread {
        public void run(){
            try {
                sleep(WAIT_FOR_REBOOT_TIMEOUT);
                m_rebootTimedOut=true;
            } catch (InterruptedException e){
            }
        }
    }
    
  
    /**
     * The value is cast, not converted: anything other than a Long throws ClassCastException.
     */
    private Long getLongStatus(NmmSnmpConnection conn, String statusOid) throws SnmpOperationException
    {
        Object returnObj = conn.getMibAccess().get(statusOid);
        Trace.logInfo("BasicControlSupport:getLongStatus", "returning = " + (Long)returnObj);
        return (Long)returnObj;
    }
}
