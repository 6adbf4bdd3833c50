/*
 * Stand-in for the outside CSP library's exception (see CSP.java).
 */
package de.lanbera.airidcspandroid;

/**
 * Thrown when the card answers a read with an unexpected status or its data cannot be unpacked.
 */
public class CSPException extends Exception {

    public CSPException(String message) {
        super(message);
    }
}
