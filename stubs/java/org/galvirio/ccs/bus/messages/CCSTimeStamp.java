/*
 * Stand-in for the agents' framework: the time a bus message was made.
 */
package org.galvirio.ccs.bus.messages;

import java.io.Serializable;
import java.time.Instant;

public class CCSTimeStamp implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Instant instant;

    private CCSTimeStamp(Instant instant) {
        this.instant = instant;
    }

    public static CCSTimeStamp currentTime() {
        return new CCSTimeStamp(Instant.now());
    }

    public Instant getUTCInstant() {
        return instant;
    }

    @Override
    public String toString() {
        return instant.toString();
    }
}
