/*
 * Runs reboot requests for a unit through RebootHelper, either returning once the command is sent
 * or waiting for the device to restart, and turns any failure into an NmmOperationException with a
 * fixed message, so the cause appears only in the trace log.
 */
package com.valtarex.seedPlugin.nmms.control;

import com.valtarex.genericPduPlugin.nmms.control.AbstractControlSupport;
import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.lib.debug.Trace;

public class PduControlSupport extends AbstractControlSupport
{
    
    private boolean m_rebootTimedOut=false;
    
    
    /**
     * Basic Implementation for rebootOperation
     */
    public void rebootOperation(Unit unit,Object oData) throws NmmOperationException
    {
      Trace.logInfo("PduControlSupport:rebootOperation", "Performing reboot on "+unit.getName());
      
      try
      {
        // rebootAppliance looks up the reboot variable and value in the plugin XML, sends one SNMP
        // SET and returns without waiting for the device.
        RebootHelper rh = new RebootHelper();
        rh.rebootAppliance(unit);
      }
      catch(Exception e)
      {
        Trace.logError("PduControlSupport:rebootOperation", "Got Exception:"+e);
        throw new NmmOperationException("Received error during appliance reboot.");
      }
    }
    
    
    /**
     * Real Implementation for rebootAndWaitOperation
     */
    public void rebootAndWaitOperation(Unit unit,Object oData) throws NmmOperationException
    {
      Trace.logInfo("rebootAndWaitOperation", "Performing reboot on "+unit.getName());
      
      try
      {
        // m_szRebootOid is not declared in this class, so it comes from AbstractControlSupport.
        // When the wait runs out, the helper only logs it, so this call still returns normally.
        RebootHelper rh = new RebootHelper(m_szRebootOid);
        rh.rebootApplianceAndWait(unit);
      }
      catch(Exception e)
      {
        Trace.logError("rebootAndWaitOperation","got Exception:"+e);
        throw new NmmOperationException("Received error during rebootAndWait");
      }       
    }
    
}
