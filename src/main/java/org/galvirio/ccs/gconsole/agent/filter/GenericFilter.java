package org.galvirio.ccs.gconsole.agent.filter;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.galvirio.ccs.gconsole.base.filter.PersistableAgentChannelsFilter;
import org.galvirio.ccs.gconsole.services.aggregator.AgentChannel;
import org.galvirio.ccs.gconsole.services.persist.Persistable;

/**
 * A channels filter by agents and by an attribute the channels must carry. The display path is
 * "agent/path", or just the path when each agent has a page of its own; a delimiter in channel
 * paths may be turned into "/".
 */
public class GenericFilter implements PersistableAgentChannelsFilter {

    private Descriptor descriptor = new Descriptor();
    private List<String> agents;
    private List<String> fields;

    /** A filter to restore from a descriptor. */
    public GenericFilter() {
    }

    /**
     * @param agents comma-separated agent names, or null for all
     * @param key the attribute a channel must have, or null
     * @param delimiter a character of channel paths to show as "/", or null
     * @param fields comma-separated field names, or null for the view's defaults
     */
    public GenericFilter(String name, String agents, String key, String delimiter, boolean separatePagesForAgents, String fields) {
        descriptor.setName(name);
        descriptor.agents = agents;
        descriptor.key = key;
        descriptor.delimiter = delimiter;
        descriptor.separatePagesForAgents = separatePagesForAgents;
        descriptor.fields = fields;
        init();
    }

    private void init() {
        agents = split(descriptor.agents);
        fields = split(descriptor.fields);
    }

    private static List<String> split(String list) {
        if (list == null || list.isBlank()) {
            return null;
        }
        return Arrays.stream(list.split(",")).map(String::strip).filter(s -> !s.isEmpty()).toList();
    }

    public boolean isSeparatePagesForAgents() {
        return descriptor.separatePagesForAgents;
    }

    @Override
    public List<String> getAgents() {
        return agents;
    }

    @Override
    public List<String> getDisplayPaths(AgentChannel channel) {
        if ((agents != null && !agents.contains(channel.getAgentName()))
                || (descriptor.key != null && channel.get(descriptor.key) == null)) {
            return List.of();
        }
        String path = channel.getLocalPath();
        if (descriptor.delimiter != null && !descriptor.delimiter.isEmpty()) {
            path = path.replace(descriptor.delimiter, "/");
        }
        return List.of(descriptor.separatePagesForAgents ? path : channel.getAgentName() + "/" + path);
    }

    @Override
    public List<String> getDisplayChannels() {
        return null;
    }

    @Override
    public List<String> getFields(boolean compact) {
        return compact ? null : fields;
    }

    @Override
    public Comparator<String> getSorter() {
        return null;
    }

    @Override
    public Descriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public void restore(Persistable.Descriptor d) {
        if (d instanceof Descriptor) {
            descriptor = (Descriptor) d.clone();
            init();
        }
    }

    /**
     * The filter's parameters.
     */
    public static class Descriptor extends Persistable.Descriptor {

        private static final long serialVersionUID = 1L;
        private String agents;
        private String key;
        private String delimiter;
        private boolean separatePagesForAgents;
        private String fields;

        @Override
        public Descriptor clone() {
            return (Descriptor) super.clone();
        }
    }
}
