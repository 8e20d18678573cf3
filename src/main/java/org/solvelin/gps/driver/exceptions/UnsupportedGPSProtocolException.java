package org.solvelin.gps.driver.exceptions;

/**
 * This class is throwable when the given protocol is not supported by any
 * of the tracklog data processors.
 * 
 */
public class UnsupportedGPSProtocolException
    extends Exception
{
    /**
     * Creates a new exception object with a default message "Cannot find a data processor for protocol".
     * @param data_protocol The requested protocol.
     */
    public UnsupportedGPSProtocolException(String data_protocol)
    {
        // The protocol is appended as given, so a null protocol shows as "null".
        super("Cannot find a data processor for protocol: " + data_protocol);
    }
}
