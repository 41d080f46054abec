/*
 * An IOException subtype, so certificate, key ring and connection failures pass through methods
 * declared to throw IOException.
 */
package com.ibm.sslight;

import java.io.IOException;

/**
 * Thrown when certificate or key ring data cannot be read or checked, and when an SSL connection
 * cannot be made.
 */
public class SSLException extends IOException
{
    public SSLException()
    {
        super();
    }

    public SSLException(String message)
    {
        super(message);
    }
}
