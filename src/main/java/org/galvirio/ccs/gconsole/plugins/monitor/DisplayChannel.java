package org.galvirio.ccs.gconsole.plugins.monitor;

import java.util.List;

import org.galvirio.ccs.gconsole.services.aggregator.AgentChannel;

/**
 * What a monitor view shows at one display path: the channels mapped there.
 */
public interface DisplayChannel {

    String getPath();

    List<AgentChannel> getChannels();

    void setChannels(List<AgentChannel> channels);

    void appendChannel(AgentChannel channel);

    /**
     * The channels' attributes changed: the given keys, or any when null. Tells the target, if
     * one is set.
     */
    void update(List<String> attributes);

    /** What to run when the display channel is updated, such as repainting its row. */
    void setTarget(Runnable target);
}
