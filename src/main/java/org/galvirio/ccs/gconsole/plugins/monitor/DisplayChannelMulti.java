/*
 * Holds the channels mapped to one display path, in list order; the first is the one whose values
 * are shown. update ignores which attributes changed and only runs the target, if one is set.
 */
package org.galvirio.ccs.gconsole.plugins.monitor;

import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.gconsole.services.aggregator.AgentChannel;

/**
 * A display channel that may hold several channels; the first one gives the values shown.
 */
public class DisplayChannelMulti implements DisplayChannel {

    private final String path;
    /**
     * This same list is returned by getChannels, so callers' changes to it reach this object.
     */
    private List<AgentChannel> channels = new ArrayList<>();
    private Runnable target;

    public DisplayChannelMulti(String path) {
        this.path = path;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public List<AgentChannel> getChannels() {
        return channels;
    }

    @Override
    public void setChannels(List<AgentChannel> channels) {
        // Copied, so later changes to the caller's list do not affect this one.
        this.channels = new ArrayList<>(channels);
    }

    @Override
    public void appendChannel(AgentChannel channel) {
        channels.add(channel);
    }

    /** The channel whose values are shown, or null. */
    public AgentChannel getChannel() {
        // An empty list gives null; otherwise the channel at index 0.
        return channels.isEmpty() ? null : channels.get(0);
    }

    @Override
    public void update(List<String> attributes) {
        // With no target set, an update does nothing.
        if (target != null) {
            target.run();
        }
    }

    @Override
    public void setTarget(Runnable target) {
        this.target = target;
    }
}
