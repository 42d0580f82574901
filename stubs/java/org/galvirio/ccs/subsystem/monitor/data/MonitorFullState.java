/*
 * Stand-in for the agents' framework: the channels, display pages and state of a monitoring
 * subsystem.
 */
package org.galvirio.ccs.subsystem.monitor.data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class MonitorFullState implements Serializable {

    private static final long serialVersionUID = 1L;
    private final List<MonitorChan> channels;
    private final Map<Integer, String> pages;
    private final MonitorState state;

    public MonitorFullState(List<MonitorChan> channels, Map<Integer, String> pages, MonitorState state) {
        this.channels = channels;
        this.pages = pages;
        this.state = state;
    }

    public List<MonitorChan> getChannels() {
        return channels;
    }

    /** Page names by page index. */
    public Map<Integer, String> getPages() {
        return pages;
    }

    public MonitorState getMonitorState() {
        return state;
    }
}
