/*
 * Stand-in for the agents' framework: the options given on a command line, by name.
 */
package org.galvirio.ccs.command;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class Options implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Set<String> options = new LinkedHashSet<>();

    void add(String name) {
        options.add(name);
    }

    public boolean hasOptions() {
        return !options.isEmpty();
    }

    public boolean hasOption(String name) {
        return options.contains(name);
    }

    public Set<String> getOptions() {
        return Collections.unmodifiableSet(options);
    }
}
