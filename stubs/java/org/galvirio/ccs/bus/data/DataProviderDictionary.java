/*
 * Stand-in for the agents' framework: the data channels an agent publishes.
 */
package org.galvirio.ccs.bus.data;

import java.io.Serializable;
import java.util.List;

public class DataProviderDictionary implements Serializable {

    private static final long serialVersionUID = 1L;
    private final List<DataProviderInfo> infos;

    public DataProviderDictionary(List<DataProviderInfo> infos) {
        this.infos = List.copyOf(infos);
    }

    public List<DataProviderInfo> getDataProviderInfos() {
        return infos;
    }
}
