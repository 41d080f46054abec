/*
 * A single-method contract that lets generated key ring classes hand their packed data to an
 * SSLContext.
 */
package com.ibm.sslight;

/**
 * Implemented by the key ring classes that keyman generates. The data is the exported key ring,
 * each character carrying 7 bits of it; SSLContext.importKeyRings(String, String) reads it.
 */
public interface SSLightKeyRing
{
    String getKeyRingData();
}
