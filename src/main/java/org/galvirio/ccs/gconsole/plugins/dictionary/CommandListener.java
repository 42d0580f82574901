package org.galvirio.ccs.gconsole.plugins.dictionary;

import org.galvirio.ccs.utilities.structs.TreeBranch;

/**
 * Interface defined in connection with sending command to a control agent.
 * It also lists the connected agents and builds their dictionary trees.
 */
public interface CommandListener {

    String sendCommand(String agent, String text);

    Object[][] getConnectedAgents();

    /**
     * Nodes of the returned tree carry DictionaryContext items, each pairing a name with a
     * dictionary.
     */
    TreeBranch<DictionaryContext> buildDictionaryTree(String agent);

    boolean isInEngineeringMode(String agent);
}
