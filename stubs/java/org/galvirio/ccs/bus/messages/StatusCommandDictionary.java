/*
 * Stand-in for the agents' framework: an agent's command dictionaries, keyed by component path ("agent", "agent/sub").
 */
package org.galvirio.ccs.bus.messages;

import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.command.Dictionary;

public class StatusCommandDictionary extends StatusMessage<HashMap<String, Dictionary>, Map<String, Dictionary>> {

    private static final long serialVersionUID = 1L;

    public StatusCommandDictionary(Map<String, Dictionary> dictionaries) {
        super(new HashMap<>(dictionaries));
    }

    public Map<String, Dictionary> getDictionaries() {
        return getObject();
    }
}
