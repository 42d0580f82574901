package org.galvirio.ccs.gconsole.base.filter;

import java.util.Comparator;
import java.util.List;

import org.galvirio.ccs.gconsole.services.aggregator.AgentChannel;

/**
 * Selects agents' channels for a view and gives each its display paths.
 */
public interface AgentChannelsFilter {

    /** The agents whose channels may pass, or null for all. */
    List<String> getAgents();

    /** The display paths of the channel; empty if the channel is rejected. */
    List<String> getDisplayPaths(AgentChannel channel);

    /** The display paths the view should show, in order, or null to show what comes. */
    List<String> getDisplayChannels();

    /** The names of the fields to show (compact or full view), or null for the view's defaults. */
    List<String> getFields(boolean compact);

    /** The order of display paths, or null to keep the order channels come in. */
    Comparator<String> getSorter();
}
