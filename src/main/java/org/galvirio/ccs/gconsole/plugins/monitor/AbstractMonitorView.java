/*
 * Keeps a Swing monitor view's ordered map from display path to DisplayChannel in step with agent
 * status events. Each listener callback hands the event to the Swing event thread, where it is
 * expanded into (display path, channel) pairs through the filter and descriptor and then added,
 * updated or removed. Subclasses react through two hooks: resetChannels when the set of display
 * paths changes, and update when only values change. setFilter and a non-null descriptor are
 * needed before events arrive, because getDisplayPaths uses both without null checks.
 */
package org.galvirio.ccs.gconsole.plugins.monitor;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.gconsole.base.filter.AgentChannelsFilter;
import org.galvirio.ccs.gconsole.base.filter.PersistableAgentChannelsFilter;
import org.galvirio.ccs.gconsole.services.aggregator.AgentChannel;
import org.galvirio.ccs.gconsole.services.aggregator.AgentStatusEvent;
import org.galvirio.ccs.gconsole.services.persist.Persistable;

/**
 * Abstract base class for all the views
 *
 */
public abstract class AbstractMonitorView implements PersistableMonitorView {

    protected PersistableAgentChannelsFilter filter;
    protected MonitorFormat formatter;
    protected List<MonitorField> fields;
    protected List<MonitorField> compactFields;
    /**
     * Insertion order is kept, so display channels stay in the order their paths were first added,
     * which onConnect sorts with the filter's sorter when it has one.
     */
    protected final LinkedHashMap<String, DisplayChannel> data = new LinkedHashMap<>();
    /**
     * When false, channels of disconnected agents stay in data and are only refreshed. When true,
     * they are dropped. It is volatile because it may be set off the event thread and read on it.
     */
    private volatile boolean discardRemovedChannels = false; // true if channels that are not connected should be discarded

    public void setDiscardRemovedChannels(boolean discardRemovedChannels) {
        this.discardRemovedChannels = discardRemovedChannels;
    }
    
    @Override
    public void connect(AgentStatusEvent e) {
    }

    @Override
    public void configure(AgentStatusEvent e) {
        // Empty events are skipped, and the work is deferred so that data is only changed on the
        // Swing event thread.
        if (!e.isEmpty()) {
            SwingUtilities.invokeLater(() -> onConnect(e));
        }
    }

    @Override
    public void statusChanged(AgentStatusEvent e) {
        if (!e.isEmpty()) {
            SwingUtilities.invokeLater(() -> onChange(e));
        }
    }

    @Override
    public void disconnect(AgentStatusEvent e) {
        if (!e.isEmpty()) {
            SwingUtilities.invokeLater(() -> onDisconnect(e));
        }
    }

    private void onConnect(final AgentStatusEvent e) {
        List<AgentInfo> agents = e.getAgents();
        // One channel may map to zero, one or several display paths, and each gives its own entry.
        // A channel with no paths, such as a hidden console channel, adds nothing.
        List<Entry<String, AgentChannel>> channels = e.getAddedChannels().stream()
                .flatMap(channel -> getDisplayPaths(channel).stream()
                .map(displayPath -> new AbstractMap.SimpleEntry<>(displayPath, channel)))
                .collect(Collectors.toList());
        if (filter != null) {
            Comparator<String> c = filter.getSorter();
            if (c != null) {
                // Entries are ordered by display path only, so a new path is put into data in
                // sorted position relative to the other new paths of the same event.
                Comparator<Entry<String, AgentChannel>> entryComp = (e1, e2) -> c.compare(e1.getKey(), e2.getKey());
                channels = channels.stream().sorted(entryComp).toList();
            }
        }
        addChannels(agents, channels);
    }

    private void onChange(final AgentStatusEvent e) {
        // Each display path is paired with the whole change entry, which is the channel plus the
        // names of its changed attributes.
        List<Entry<String, Entry<AgentChannel, List<String>>>> channels = e.getStatusChanges().entrySet().stream()
                .flatMap(change -> getDisplayPaths(change.getKey()).stream().map(displayPath
                                -> new AbstractMap.SimpleEntry<>(displayPath, change)))
                .collect(Collectors.toList());
        updateChannels(channels);
    }

    private void onDisconnect(final AgentStatusEvent e) {
        List<AgentInfo> agents = e.getAgents();
        List<Entry<String, AgentChannel>> channels = e.getRemovedChannels().stream()
                .flatMap(channel -> getDisplayPaths(channel).stream()
                .map(displayPath -> new AbstractMap.SimpleEntry<>(displayPath, channel)))
                .collect(Collectors.toList());
        removeChannels(agents, channels);
    }

    public void addChannels(List<AgentInfo> agents, List<Entry<String, AgentChannel>> channels) {
        boolean needReset = false;
        LinkedHashSet<DisplayChannel> updatedChannels = new LinkedHashSet<>();
        // Channels of the reconnecting agents are first stripped from existing display channels
        // without purging, so re-added channels replace stale ones instead of being appended
        // twice.
        if (!discardRemovedChannels) {
            updatedChannels = doRemove(agents.stream().map(a -> a.getName()).collect(Collectors.toList()), false);
        }
        for (Entry<String, AgentChannel> e : channels) {
            String dp = e.getKey();
            AgentChannel c = e.getValue();
            DisplayChannel dc = data.get(dp);
            if (dc == null) {
                dc = createChannel(dp);
                data.put(dp, dc);
                needReset = true;
            }
            else {
                // An existing display channel is tracked so it can be refreshed, or dropped later
                // if it ends up empty.
                updatedChannels.add(dc);
            }
            dc.appendChannel(c);
        }
        // Display channels emptied by doRemove and not refilled are dropped. Example: agent A had
        // paths "p/x" and "p/y" but now reports only x. Both are emptied, "p/x" gets x back, and
        // "p/y" is removed, which forces a reset.
        Iterator<DisplayChannel> it = updatedChannels.iterator();
        while(it.hasNext()) {
            DisplayChannel dc = it.next();
            if (dc.getChannels().isEmpty()) {
                data.remove(dc.getPath());
                it.remove();
                needReset = true;
            }
        }
        // A full reset is needed only when paths were added or removed. Otherwise each touched
        // display channel is refreshed in place.
        if (needReset) {
            resetChannels();
        }
        else {
            for(DisplayChannel dc : updatedChannels) {
                dc.update(null);
            }
            update();
        }
    }

    public void updateChannels(List<Entry<String, Entry<AgentChannel, List<String>>>> channels) {
        doUpdate(channels);
    }

    public void removeChannels(List<AgentInfo> agents, List<Entry<String, AgentChannel>> channels) {
        List<String> agentNames = agents.stream().map(a -> a.getName()).collect(Collectors.toList());
        // In discard mode a reset happens only if some display channel lost all its channels and
        // was removed. Surviving ones were already refreshed inside doRemove.
        if (discardRemovedChannels) {
            if (!doRemove(agentNames, true).isEmpty()) {
                resetChannels();
            }
            else {
                update();
            }
        }
        else {
            // Removed channels are passed through doUpdate with null attribute lists, so their
            // display channels refresh in place and stay visible.
            doUpdate(channels.stream().map(e -> new AbstractMap.SimpleEntry<String, Entry<AgentChannel, List<String>>>(e.getKey(), new AbstractMap.SimpleEntry<>(e.getValue(), null)))
            .collect(Collectors.toList()));
        }
    }
    
    /**
     * Rebuilds each affected display channel's list without the channels of the named agents and
     * returns those left empty. With purge, empty ones are also taken out of data and the others
     * are refreshed. Without purge, the caller decides what to do with both.
     */
    private LinkedHashSet<DisplayChannel> doRemove(List<String> agents, boolean purge) {
        LinkedHashSet<DisplayChannel> out = new LinkedHashSet<>(data.size() * 2);
        Iterator<Entry<String, DisplayChannel>> it = data.entrySet().iterator();
        while (it.hasNext()) {
            DisplayChannel dc = it.next().getValue();
            List<AgentChannel> oldChannels = dc.getChannels();
            if (oldChannels.stream().anyMatch(a -> agents.contains(a.getAgentName()))) {
                ArrayList<AgentChannel> newChannels = new ArrayList<>(oldChannels.size());
                for (AgentChannel c : oldChannels) {
                    if (!agents.contains(c.getAgentName())) {
                        newChannels.add(c);
                    }
                }
                dc.setChannels(newChannels);
                if (newChannels.isEmpty()) {
                    out.add(dc);
                    if (purge) {
                        it.remove();
                    }
                }
                else {
                    if (purge) {
                        dc.update(null);
                    }
                }
            }
        }
        return out;
    }
    
    private void doUpdate(List<Entry<String, Entry<AgentChannel, List<String>>>> channels) {
        // A null list refreshes every display channel. Otherwise paths not present in data are
        // skipped.
        if (channels == null) {
            data.values().forEach(dc -> dc.update(null));
        }
        else {
            for (Entry<String, Entry<AgentChannel, List<String>>> e : channels) {
                String displayPath = e.getKey();
                DisplayChannel dc = data.get(displayPath);
                List<String> attributes = e.getValue().getValue();
                if (dc != null) {
                    dc.update(attributes);
                }
            }
        }
        update();
    }
    
    /**
     * Hook for subclasses, called when display paths were added or removed. It does nothing here.
     */
    protected void resetChannels() {
    }

    /**
     * Hook for subclasses, called after values change. It does nothing here.
     */
    protected void update() {
    }

    /**
     * Factory hook for new display paths. Subclasses may return another DisplayChannel type.
     */
    protected DisplayChannel createChannel(String displayPath) {
        return new DisplayChannelMulti(displayPath);
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    /**
     * Returns the text after the last "/", for example "a/b/c" gives "c". A path with no slash is
     * returned whole, since lastIndexOf gives -1.
     */
    public String getGroup(String displayPath) {
        int i = displayPath.lastIndexOf("/");
        return displayPath.substring(i + 1);
    }

    /**
     * The filter's declared display channels take precedence, deduplicated in first-seen order.
     * The groups of the current data keys are used only when there is no filter or it declares no
     * list. An empty list from the filter is still returned as is.
     */
    public List<String> getGroups() {
        List<String> out = null;
        AgentChannelsFilter f = getFilter();
        if (f != null) {
            List<String> channels = f.getDisplayChannels();
            if (channels != null) {
                LinkedHashSet<String> groups = new LinkedHashSet<>();
                channels.forEach(displayPath -> {
                    String group = getGroup(displayPath);
                    if (group != null) {
                        groups.add(group);
                    }
                });
                out = new ArrayList<>(groups);
            }
        }
        if (out == null) {
            // No display channels defined by a filter, so fall back to the groups of all displayed channels
            LinkedHashSet<String> groups = new LinkedHashSet<>();
            data.keySet().forEach(displayPath -> {
                String group = getGroup(displayPath);
                if (group != null) {
                    groups.add(group);
                }
            });
            return new ArrayList<>(groups);
        }
        else {
            return out;
        }
    }

    @Override
    public PersistableAgentChannelsFilter getFilter() {
        return filter;
    }

    @Override
    public void setFilter(AgentChannelsFilter filter) {
        // A null filter also fails this check and throws.
        if (!(filter instanceof PersistableAgentChannelsFilter)) {
            throw new IllegalArgumentException(this.getClass().getName() + " only accepts AbstractChannelsFilter filters");
        }
        this.filter = (PersistableAgentChannelsFilter) filter;
        Descriptor desc = getDescriptor();
        String[] ss;
        List<String> ff;
        // For both field lists the descriptor's arrays come first, then the filter's lists, then
        // the MonitorTable defaults. Names that MonitorField.getInstance maps to null are dropped.
        ss = desc == null ? null : desc.getCompactFields();
        if (ss == null) {
            ff = filter.getFields(true);
        }
        else {
            ff = Arrays.asList(ss);
        }
        if (ff == null) {
            compactFields = MonitorTable.DEFAULT_COMPACT_FIELDS;
        }
        else {
            compactFields = ff.stream().map(f -> MonitorField.getInstance(f))
                    .filter(mf -> mf != null)
                    .collect(Collectors.toList());
        }
        ss = desc == null ? null : desc.getFields();
        if (ss == null) {
            ff = filter.getFields(false);
        }
        else {
            ff = Arrays.asList(ss);
        }
        if (ff == null) {
            fields = MonitorTable.DEFAULT_FIELDS;
        }
        else {
            fields = ff.stream().map(f -> MonitorField.getInstance(f))
                    .filter(mf -> mf != null)
                    .collect(Collectors.toList());
        }
    }

    @Override
    public MonitorFormat getFormatter() {
        return formatter;
    }

    @Override
    public void setFormatter(MonitorFormat formatter) {
        this.formatter = formatter;
    }

    /**
     * Gives one field per declared display channel. It returns null unless the filter supplies
     * both lists with equal sizes.
     */
    public List<MonitorField> getGroupFields() {
        AgentChannelsFilter f = getFilter();
        if (f == null) {
            return null;
        }
        List<String> channels = f.getDisplayChannels();
        if (channels == null) {
            return null;
        }
        List<String> fields = f.getFields(true);
        if (fields == null || fields.size() != channels.size()) {
            return null;
        }
        return fields.stream().map(s -> MonitorField.stringToField(s)).collect(Collectors.toList());
    }

    protected List<String> getDisplayPaths(AgentChannel channel) {
        // Channels from console agents are hidden unless the descriptor enables showConsoles.
        if (!getDescriptor().isShowConsoles()) {
            if (channel.getAgent().getType() == AgentInfo.AgentType.CONSOLE) {
                return Collections.emptyList();
            }
        }
        return filter.getDisplayPaths(channel);
    }

    /**
     * Persisted settings for the view. A null fields or compactFields array makes setFilter fall
     * back to the filter's lists.
     */
    public static class Descriptor extends Persistable.Descriptor{

        private String[] fields;
        private String[] compactFields;
        private boolean showConsoles;

        public boolean isShowConsoles() {
            return showConsoles;
        }

        public void setShowConsoles(boolean showConsoles) {
            this.showConsoles = showConsoles;
        }

        public String[] getCompactFields() {
            return compactFields;
        }

        public void setCompactFields(String[] compactFields) {
            this.compactFields = compactFields;
        }

        public String[] getFields() {
            return fields;
        }

        public void setFields(String[] fields) {
            this.fields = fields;
        }

        @Override
        public AbstractMonitorView.Descriptor clone() {
            return (AbstractMonitorView.Descriptor) super.clone();
        }

    }

    @Override
    public abstract AbstractMonitorView.Descriptor getDescriptor();

    @Override
    public Descriptor save() {
        // The cast narrows the inherited result to this class's Descriptor. Any other type would
        // throw ClassCastException.
        return (Descriptor) PersistableMonitorView.super.save();
    }

}
