/*
 * Stand-in for the agents' framework: the command dictionary of one agent component.
 */
package org.galvirio.ccs.command;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class Dictionary implements Iterable<DictionaryCommand>, Serializable {

    private static final long serialVersionUID = 1L;
    private final List<DictionaryCommand> commands;

    public Dictionary(List<DictionaryCommand> commands) {
        this.commands = List.copyOf(commands);
    }

    @Override
    public Iterator<DictionaryCommand> iterator() {
        return commands.iterator();
    }

    public int size() {
        return commands.size();
    }
}
