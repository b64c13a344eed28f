package com.valvatia.ibmportal;

import com.valvatia.appserver.logmanager.LogEvent;
import com.ibm.portal.identification.Identification;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Utility for accessing IBM Portal Identification Service
 */
public class PortalUtil
{
    private static final String IDENTIFICATION_JNDI_NAME = "portal:service/Identification";

    private static Identification identification;
    
    /**
     * The lookup runs once, when the class loads. If it fails, the error is only logged and
     * getIdentification returns null for as long as the class is loaded; there is no retry.
     */
    static
    {
        try
        {
            // Look up the identification service once and keep it.
            Context context = new InitialContext();
            try
            {
                identification = (Identification) context.lookup(IDENTIFICATION_JNDI_NAME);
            }
            finally
            {
                // Close failures are swallowed so they cannot hide the lookup result or its
                // exception.
                try
                {
                    context.close();
                }
                catch (Throwable ignore)
                {
                }
            }
        }
        catch (Exception e)
        {
            LogEvent.writeLogEntry(2, 0, e);
        }
    } //static initializer

    /**
     * Retrieves the Identification service JNDI lookup result.
     *
     * @return JNDI Identification service.
     */
    public static Identification getIdentification()
    {
        // May be null when the lookup in the static initializer failed.
        return identification;
    }

}
