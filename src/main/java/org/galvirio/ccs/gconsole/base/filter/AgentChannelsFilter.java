package org.galvirio.ccs.gconsole.base.filter;

import java.util.Comparator;
import java.util.List;

import org.galvirio.ccs.gconsole.services.aggregator.AgentChannel;

/**
 * Selects agents' channels for a view and gives each its display paths.
 */
public interface AgentChannelsFilter {

    /** A filter that takes every channel, shown at its own path. */
    AgentChannelsFilter ALL = new AgentChannelsFilter() {
        @Override
        public List<String> getAgents() {
            return null;
        }

        @Override
        public List<String> getDisplayPaths(AgentChannel channel) {
            return List.of(channel.getPath());
        }

        @Override
        public List<String> getDisplayChannels() {
            return null;
        }

        @Override
        public List<String> getFields(boolean compact) {
            return null;
        }

        @Override
        public Comparator<String> getSorter() {
            return null;
        }
    };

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

    /** The channel paths ("agent/path") the filter asks for, or null for any. */
    default List<String> getOriginChannels() {
        return null;
    }

    /** The display paths of the channel at a path ("agent/path"); by default the path itself. */
    default List<String> getDisplayPath(String originPath) {
        return List.of(originPath);
    }

    /** The channel path shown at a display path; by default the display path itself. */
    default String getOriginPath(String displayPath) {
        return displayPath;
    }
}
