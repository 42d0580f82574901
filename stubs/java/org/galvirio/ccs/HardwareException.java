/*
 * Stand-in for the agents' framework: a failure of the hardware or of the link to it.
 */
package org.galvirio.ccs;

public class HardwareException extends Exception {

    private static final long serialVersionUID = 1L;

    public HardwareException(String message, Throwable cause) {
        super(message, cause);
    }
}
