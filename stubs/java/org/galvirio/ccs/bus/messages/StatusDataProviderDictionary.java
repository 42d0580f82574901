/*
 * Stand-in for the agents' framework: the data channels an agent publishes.
 */
package org.galvirio.ccs.bus.messages;

import org.galvirio.ccs.bus.data.DataProviderDictionary;

public class StatusDataProviderDictionary extends StatusMessage<DataProviderDictionary, DataProviderDictionary> {

    private static final long serialVersionUID = 1L;

    public StatusDataProviderDictionary(DataProviderDictionary dictionary) {
        super(dictionary);
    }

    public DataProviderDictionary getDataProviderDictionary() {
        return getObject();
    }
}
