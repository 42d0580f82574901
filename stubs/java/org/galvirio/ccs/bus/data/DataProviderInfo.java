/*
 * Stand-in for the agents' framework: description of one published data channel.
 */
package org.galvirio.ccs.bus.data;

import java.io.Serializable;
import java.util.Map;

public class DataProviderInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String path;
    private final Map<String, String> attributes;

    /**
     * @param path channel path inside its agent, such as "main/temperature"
     * @param attributes units, format, limits, alarm names and description, by name
     */
    public DataProviderInfo(String path, Map<String, String> attributes) {
        this.path = path;
        this.attributes = Map.copyOf(attributes);
    }

    public String getPath() {
        return path;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
