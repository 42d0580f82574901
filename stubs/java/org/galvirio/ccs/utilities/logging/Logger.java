/*
 * Stand-in for the agents' framework: a named logger over java.util.logging.
 */
package org.galvirio.ccs.utilities.logging;

import java.util.logging.Level;

public class Logger {

    private final java.util.logging.Logger logger;

    private Logger(String name) {
        logger = java.util.logging.Logger.getLogger(name);
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public void error(Throwable x) {
        logger.log(Level.SEVERE, String.valueOf(x.getMessage()), x);
    }
}
