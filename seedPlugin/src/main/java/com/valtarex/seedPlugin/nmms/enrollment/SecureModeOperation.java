package com.valtarex.seedPlugin.nmms.enrollment;

import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.nmms.network.NmmAsmpConnection;
import com.valtarex.genericPduPlugin.services.NmmCommunicationException;
import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.lib.debug.Trace;
import com.valtarex.protocols.asmp.AsmpMibAccess;
import com.valtarex.protocols.snmp.SnmpOperationException;

import java.io.IOException;
import java.util.Properties;

/**
 * Plugin version of enroll: switches the unit between the secure value and the trust-all value of
 * one ASMP variable. The variable name and both values come from the Nmm configuration properties.
 */
public class SecureModeOperation extends
        com.valtarex.genericPduPlugin.nmms.enrollment.SecureModeOperation
{
    private static final String TRACE_CONTEXT = "SecureModeOperation";

    /**
     * Configures the unit for secure or trusted mode. Uses the properties set up in the Nmm
     * configuration.
     * 
     * @param unit The appliance for which the security mode is to be set
     * @param bSecure true if you want to enroll the appliance, otherwise false
     * @param properties the properties set up in the Nmm configuration
     * @exception NmmOperationException error occurred setting the security level
     */
    public void enroll(Unit unit, boolean bSecure, Properties properties)
            throws NmmOperationException
    {
        Trace.logInfo(TRACE_CONTEXT, "Performing enroll() of operation.");

        // get the required properties to configure the unit
        String szSecurityModeVariable = properties.getProperty("securityModeVar");
        String szTrustallSecurityValue = properties.getProperty("trustallValue");
        String szSecureSecurityValue = properties.getProperty("secureValue");

        // check that all the required properties are found
        if((szSecurityModeVariable == null) || (szTrustallSecurityValue == null)
                || (szSecureSecurityValue == null))
        {
            // All three properties are checked before any connection is opened, so a bad
            // configuration never reaches the unit.
            Trace.logError(TRACE_CONTEXT, "Missing required properties.");
            throw new NmmOperationException();
        }

        // Created outside the try so the finally block can still close it when openConnection
        // itself fails.
        NmmAsmpConnection conn = new NmmAsmpConnection();
        try
        {
            // open the ASMP connection and configure the unit
            conn.openConnection(unit);

            if(bSecure)
            {
                // configure the unit for enrolling
                Trace.logInfo(TRACE_CONTEXT, "Configuring unit for SECURE mode.");
                new AsmpMibAccess(conn.getAsmpSession()).set(szSecurityModeVariable,
                                                             szSecureSecurityValue);
            }
            else
            {
                // configure the unit for unenrolling
                Trace.logInfo(TRACE_CONTEXT, "Configuring unit for TRUSTALL mode.");
                new AsmpMibAccess(conn.getAsmpSession()).set(szSecurityModeVariable,
                                                             szTrustallSecurityValue);
            }
        }
        catch(NmmOperationException noException)
        {
            // Rethrown as is so the catch-all below does not wrap it a second time.
            throw noException;
        }
        catch(SnmpOperationException soException)
        {
            // error occurred configuring the SNMP
            Trace.logInfo(TRACE_CONTEXT, "Unable to configure unit for SECURE mode.");
            // SNMP and I/O failures are reported as communication errors. Any other failure
            // becomes a plain NmmOperationException.
            throw new NmmCommunicationException(soException);
        }
        catch(IOException ioException)
        {
            // error occurred communicating with the unit
            Trace.logInfo(TRACE_CONTEXT, "Unable to configure unit for SECURE mode.");
            throw new NmmCommunicationException(ioException);
        }
        catch(Exception exception)
        {
            // back to the caller that invoked us
            Trace.logError(TRACE_CONTEXT, "Unable to configure unit for SECURE mode", exception);
            throw new NmmOperationException(exception);
        }
        finally
        {
            // clean up the connection
            try
            {
                // A failure while closing is only logged. It must not replace an exception already
                // thrown above, or turn a successful set into a failure.
                conn.closeConnection();
            }
            catch(Exception exception)
            {
                Trace.logError(TRACE_CONTEXT, "Failed To Return ASMP Connection", exception);
            }
        }
    }
}
