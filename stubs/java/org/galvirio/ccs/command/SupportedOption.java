/*
 * Stand-in for the agents' framework: an option (such as --withLock) a dictionary command accepts.
 */
package org.galvirio.ccs.command;

import java.io.Serializable;

public class SupportedOption implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String name;
    private final String description;

    public SupportedOption(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
