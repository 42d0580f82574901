/*
 * Shows the monitored channels of one or more subsystems as trees, one tree per display page,
 * inside a single scroll pane or a set of tabs. Each update method except setSubsystems looks up
 * the subsystem, and for values and limits the channel through makeTarget, then hands a Runnable
 * to the Swing event thread, where channels, bit sets and views are changed. A full state rebuilds
 * that subsystem's channel list and name index, the shared path-to-channel map, and then every
 * page tree from all subsystems' channels. Value, limit and state updates change single channels
 * and refresh only the nodes found in displayPath2view. The filter maps origin paths to display
 * paths and back.
 */
package org.galvirio.ccs.subsystem.monitor.ui;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.gconsole.base.filter.AgentChannelsFilter;
import org.galvirio.ccs.subsystem.monitor.data.MonitorChan;
import org.galvirio.ccs.subsystem.monitor.data.MonitorFullState;
import org.galvirio.ccs.subsystem.monitor.data.MonitorState;
import org.galvirio.ccs.subsystem.monitor.ui.tree.Channel;
import org.galvirio.ccs.subsystem.monitor.ui.tree.DataTree;
import org.galvirio.ccs.subsystem.monitor.ui.tree.Field;
import org.galvirio.ccs.subsystem.monitor.ui.tree.MonitorDisplay;

public class MonitorTrendingTree extends JPanel implements MonitorTrendingView {

    /**
     * Handed to every DataTree built for a page.
     */
    private final CommandSender sender;

    private final AgentChannelsFilter filter;

    /**
     * Keyed by subsystem name; updates naming a subsystem that is not here are dropped.
     */
    private final Map<String, SubsysDesc> subsysMap = new HashMap<>();

    /**
     * Origin path to channel, across all subsystems; a full state replaces only the entries of its
     * own subsystem.
     */
    private final LinkedHashMap<String, Channel> data = new LinkedHashMap<>();

    /**
     * Display path to the page tree that shows it, rebuilt on each full state; a missing entry
     * just means no refresh.
     */
    private final LinkedHashMap<String, DataTree> displayPath2view = new LinkedHashMap<>();

    public MonitorTrendingTree(CommandSender sender, AgentChannelsFilter filter) {
        this.sender = sender;
        this.filter = filter == null ? AgentChannelsFilter.ALL : filter;
        // When the filter names agents they are registered up front, so a later setSubsystems call
        // can only remove names, never add them.
        List<String> subsystems = this.filter.getAgents();
        if (subsystems != null) {
            for (String sName : subsystems) {
                SubsysDesc sDesc = new SubsysDesc(sName);
                subsysMap.put(sName, sDesc);
            }
        }

        // Placeholder until the first full state arrives; removeAll in UpdateTableModel replaces
        // it.
        add(new EmptyPanel());
    }

    @Override
    public void setSubsystems(String... sNames) {
        // Only the first call with an empty map adds names; later calls keep the intersection, so
        // a map holding A and B called with B and C ends up holding only B.
        if (subsysMap.isEmpty()) {
            for (String sName : sNames) {
                SubsysDesc sDesc = new SubsysDesc(sName);
                subsysMap.put(sName, sDesc);
            }
        } else {
            Set<String> subs = new HashSet<>(Arrays.asList(sNames));
            Iterator<Map.Entry<String, SubsysDesc>> it = subsysMap.entrySet().iterator();
            while (it.hasNext()) {
                String sName = it.next().getKey();
                if (!subs.contains(sName)) {
                    it.remove();
                }
            }
        }
    }

    @Override
    public void updateTableModel(String sName, MonitorFullState status) {
        SubsysDesc sDesc = subsysMap.get(sName);
        if (sDesc == null) {
            return;
        }
        SwingUtilities.invokeLater(new UpdateTableModel(sDesc, status));
    }

    class UpdateTableModel implements Runnable {

        final SubsysDesc sDesc;
        final MonitorFullState s;

        UpdateTableModel(SubsysDesc sDesc, MonitorFullState s) {
            this.sDesc = sDesc;
            this.s = s;
        }

        @Override
        public void run() {

            // Every per-subsystem collection is cleared before the refill, so bits and channels
            // from an earlier full state cannot survive.
            sDesc.enabled = true;
            sDesc.pages = s.getPages();
            sDesc.channels.clear();
            sDesc.goodChans.clear();
            sDesc.onlineChans.clear();
            sDesc.lowLimitChange.clear();
            sDesc.highLimitChange.clear();
            sDesc.name2channel.clear();

            MonitorState state = s.getMonitorState();
            // OR into a cleared set copies the incoming bits without sharing the received BitSet
            // objects.
            sDesc.goodChans.or(state.getGoodChans());
            sDesc.onlineChans.or(state.getOnlineChans());
            sDesc.lowLimitChange.or(state.getLowLimitChange());
            sDesc.highLimitChange.or(state.getHighLimitChange());
            List<String> originChannels = filter.getOriginChannels();
            List<String> displayChannels = filter.getDisplayChannels();
            // i is the channel's position in the full-state list, which is also its bit in each
            // set; it is advanced only after the last read.
            int i = 0;
            for (MonitorChan mc : s.getChannels()) {
                Channel chan = new Channel(sDesc.name, mc);
                chan.setOnline(sDesc.onlineChans.get(i));
                chan.setGood(sDesc.goodChans.get(i));
                chan.setLowLimitChanged(sDesc.lowLimitChange.get(i));
                chan.setHighLimitChanged(sDesc.highLimitChange.get(i++));

                String originPath = chan.getPath();
                // A null origin list accepts every origin path.
                if (originChannels == null || originChannels.contains(originPath)) {
                    List<String> dpList = filter.getDisplayPath(originPath);
                    boolean needed = false;
                    // The channel is kept if at least one of its display paths is wanted; a null
                    // display list accepts all of them.
                    for (String dp : dpList) {
                        // only add interesting channels
                        if (displayChannels == null || displayChannels.contains(dp)) {
                            needed = true;
                        }
                    }
                    // Filtered-out channels are stored as null so that list index keeps matching
                    // bit index in UpdateState.
                    sDesc.channels.add(needed ? chan : null);
                } else {
                    sDesc.channels.add(null);
                }
            }

            // Old entries of this subsystem are removed first, so channels absent from the new
            // state do not stay in the shared map.
            Iterator<Map.Entry<String, Channel>> it = data.entrySet().iterator();
            while (it.hasNext()) {
                Channel chan = it.next().getValue();
                if (chan.getSubsystemName().equals(sDesc.name)) {
                    it.remove();
                }
            }

            // name2channel is keyed by channel name for makeTarget, data by origin path for the
            // page build.
            for (Channel c : sDesc.channels) {
                if (c != null) {
                    sDesc.name2channel.put(c.getName(), c);
                    data.put(c.getPath(), c);
                }
            }

            // Groups display paths by page across all subsystems, not just the one being updated,
            // each channel's page named by its own subsystem's pages.
            Map<String, List<String>> page2channels = new HashMap<>();
            for (SubsysDesc sub : subsysMap.values()) {
                for (Channel c : sub.channels) {
                    if (c != null) {
                        for (String displayPath : filter.getDisplayPath(c.getPath())) {
                            if (displayChannels == null || displayChannels.contains(displayPath)) {
                                // A subsystem with no full state yet has an empty channel list, so
                                // its null page map is never reached here; a page name that is
                                // missing from the map comes back null and DisplayPath falls back.
                                String page = sub.pages.get(c.getPage());
                                DisplayPath dp = new DisplayPath(displayPath, page);
                                List<String> channels = page2channels.get(dp.page);
                                if (channels == null) {
                                    channels = new ArrayList<>();
                                    page2channels.put(dp.page, channels);
                                }
                                // The whole display path is stored, not just its node part, so
                                // "Cryo//T1" is listed under page "Cryo" as "Cryo//T1".
                                channels.add(displayPath);
                            }
                        }
                    }
                }
            }

            // Cleared before the rebuild so that paths of pages that no longer exist are not
            // refreshed.
            displayPath2view.clear();

            List<DataTree> views = new ArrayList<>();
            // page2channels is a HashMap, so tab order follows its iteration order, not the order
            // the channels arrived in.
            for (Map.Entry<String, List<String>> e : page2channels.entrySet()) {
                DataTree view = new DataTree(sender);
                views.add(view);
                view.setName(e.getKey());
                LinkedHashMap<String, Channel> cc = new LinkedHashMap<>();
                for (String dp : e.getValue()) {
                    displayPath2view.put(dp, view);
                    // Each display path is mapped back to its origin path to fetch the channel
                    // from the shared map, whichever subsystem it belongs to.
                    String originChannel = filter.getOriginPath(dp);
                    cc.put(dp, data.get(originChannel));
                }
                view.setChannels(cc);
            }

            // Drops the placeholder or the previous page views before the new ones are added.
            removeAll();

            setLayout(new BoxLayout(MonitorTrendingTree.this, BoxLayout.LINE_AXIS));
            // A single page gets no tabs; with no pages the panel stays empty.
            if (views.size() == 1) {
                add(new JScrollPane(views.get(0).getView()));
            } else if (views.size() > 1) {
                JTabbedPane tabs = new JTabbedPane();
                for (DataTree view : views) {
                    tabs.add(view.getName(), new JScrollPane(view.getView()));
                }
                add(tabs);
            }
            // Needed so Swing lays out the children that were just swapped in.
            validate();
        }
    }

    @Override
    public void updateTableValue(String sName, String cName, double value) {
        // Resolved on the caller's thread; a null target means an unknown subsystem or channel, or
        // a channel with no display path, and the value is dropped.
        Target target = makeTarget(sName, cName);
        if (target == null) {
            return;
        }
        SwingUtilities.invokeLater(new UpdateTableValue(target, value));
    }

    class UpdateTableValue implements Runnable {

        Target target;
        double value;

        UpdateTableValue(Target target, double value) {
            this.target = target;
            this.value = value;
        }

        @Override
        public void run() {
            // The value goes onto the shared Channel once, then every display path of that channel
            // is refreshed.
            target.channel.setValue(value);
            for (String dp : target.displayPaths) {
                DataTree view = displayPath2view.get(dp);
                if (view != null) {
                    view.update(dp);
                }
            }
        }
    }

    @Override
    public void updateTableLimit(String sName, String cName, String limName, String value) {
        Target target = makeTarget(sName, cName);
        if (target == null) {
            return;
        }
        try {
            // A value that does not parse, a null value or a null limit name throws here and the
            // update is silently ignored.
            double limitValue = Double.parseDouble(value);
            // Any limit name other than "alarmHigh" is treated as the low limit.
            Field field = limName.equals("alarmHigh") ? Field.HIGH : Field.LOW;
            SwingUtilities.invokeLater(new UpdateLimitValue(target, field, limitValue));
        } catch (NumberFormatException | NullPointerException e) {
        }
    }

    class UpdateLimitValue implements Runnable {

        final Target target;
        final Field field;
        final double value;

        UpdateLimitValue(Target target, Field field, double value) {
            this.target = target;
            this.field = field;
            this.value = value;
        }

        @Override
        public void run() {
            target.channel.set(field, value);
            for (String dp : target.displayPaths) {
                DataTree view = displayPath2view.get(dp);
                if (view != null) {
                    view.update(dp, field);
                }
            }
        }
    }

    @Override
    public void updateTableState(String sName, MonitorState status) {
        SubsysDesc sDesc = subsysMap.get(sName);
        if (sDesc == null) {
            return;
        }
        SwingUtilities.invokeLater(new UpdateState(sDesc, status));
    }

    class UpdateState implements Runnable {

        SubsysDesc sDesc;
        MonitorState s;

        UpdateState(SubsysDesc sDesc, MonitorState s) {
            this.sDesc = sDesc;
            this.s = s;
        }

        @Override
        public void run() {
            // Cloning and XOR with the stored set gives the changed bits, and XOR of the stored
            // set with that difference makes it equal to the new state: stored 0101 and new 0110
            // give difference 0011, and 0101 ^ 0011 = 0110.
            BitSet updateValue = (BitSet) s.getGoodChans().clone();
            updateValue.xor(sDesc.goodChans);
            sDesc.goodChans.xor(updateValue);

            BitSet updateOnline = (BitSet) s.getOnlineChans().clone();
            updateOnline.xor(sDesc.onlineChans);
            sDesc.onlineChans.xor(updateOnline);

            // With no channels yet, the bits are still recorded but there is nothing to refresh.
            if (!sDesc.channels.isEmpty()) {
                // A change in either good or online status refreshes the VALUE field of that
                // channel.
                updateValue.or(updateOnline);
                for (int i = updateValue.nextSetBit(0); i >= 0; i = updateValue.nextSetBit(i + 1)) {
                    // Bits past the end of the channel list are ignored.
                    if (i < sDesc.channels.size()) {
                        Channel channel = sDesc.channels.get(i);
                        if (channel != null) {
                            channel.setGood(sDesc.goodChans.get(i));
                            channel.setOnline(sDesc.onlineChans.get(i));
                            for (String dp : filter.getDisplayPath(channel.getPath())) {
                                DataTree view = displayPath2view.get(dp);
                                if (view != null) {
                                    view.update(dp, Field.VALUE);
                                }
                            }
                        }
                    }
                }
            }

            // Same difference step for the high-limit-changed flags; only channels whose flag
            // changed refresh their HIGH field.
            BitSet updateHigh = (BitSet) s.getHighLimitChange().clone();
            updateHigh.xor(sDesc.highLimitChange);
            sDesc.highLimitChange.xor(updateHigh);
            for (int i = updateHigh.nextSetBit(0); i >= 0; i = updateHigh.nextSetBit(i + 1)) {
                if (i < sDesc.channels.size()) {
                    Channel channel = sDesc.channels.get(i);
                    if (channel != null) {
                        channel.setHighLimitChanged(sDesc.highLimitChange.get(i));
                        for (String dp : filter.getDisplayPath(channel.getPath())) {
                            DataTree view = displayPath2view.get(dp);
                            if (view != null) {
                                view.update(dp, Field.HIGH);
                            }
                        }
                    }
                }
            }

            // Same difference step for the low-limit-changed flags, refreshing the LOW field.
            BitSet updateLow = (BitSet) s.getLowLimitChange().clone();
            updateLow.xor(sDesc.lowLimitChange);
            sDesc.lowLimitChange.xor(updateLow);
            for (int i = updateLow.nextSetBit(0); i >= 0; i = updateLow.nextSetBit(i + 1)) {
                if (i < sDesc.channels.size()) {
                    Channel channel = sDesc.channels.get(i);
                    if (channel != null) {
                        channel.setLowLimitChanged(sDesc.lowLimitChange.get(i));
                        for (String dp : filter.getDisplayPath(channel.getPath())) {
                            DataTree view = displayPath2view.get(dp);
                            if (view != null) {
                                view.update(dp, Field.LOW);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void disableSystem(String sName) {
        SubsysDesc sDesc = subsysMap.get(sName);
        if (sDesc == null) {
            return;
        }
        SwingUtilities.invokeLater(new DisableSystem(sDesc));
    }

    class DisableSystem implements Runnable {

        final SubsysDesc sDesc;

        DisableSystem(SubsysDesc sDesc) {
            this.sDesc = sDesc;
        }

        @Override
        public void run() {
            // Only the flag changes here; no channel data is cleared, and each visible channel has
            // its VALUE field refreshed.
            sDesc.enabled = false;
            for (Channel chan : sDesc.channels) {
                // filtered-out channels are kept as null placeholders
                if (chan == null) {
                    continue;
                }
                for (String dp : filter.getDisplayPath(chan.getPath())) {
                    DataTree view = displayPath2view.get(dp);
                    if (view != null) {
                        view.update(dp, Field.VALUE);
                    }
                }
            }
        }
    }

    /**
     * Per-subsystem state, changed on the event thread; bit i of each set belongs to
     * channels.get(i), which is null when filtered out.
     */
    static class SubsysDesc {

        final String name;
        boolean enabled;
        final List<Channel> channels = new ArrayList<>();
        final BitSet goodChans = new BitSet();
        final BitSet onlineChans = new BitSet();
        final BitSet lowLimitChange = new BitSet();
        final BitSet highLimitChange = new BitSet();
        // Read by makeTarget on the callers' threads while the event thread refills it.
        final Map<String, Channel> name2channel = new ConcurrentHashMap<>();
        /**
         * Page index to page name from the last full state; null until the first one arrives.
         */
        Map<Integer, String> pages;

        SubsysDesc(String name) {
            this.name = name;
        }
    }

    /**
     * Channel and display paths looked up on the caller's thread and carried to the event thread.
     */
    static class Target {

        final SubsysDesc sDesc;
        final Channel channel;
        final List<String> displayPaths;

        Target(SubsysDesc sDesc, Channel channel, List<String> displayPaths) {
            this.sDesc = sDesc;
            this.channel = channel;
            this.displayPaths = displayPaths;
        }
    }

    /**
     * The text before "//" names the page and the text after it names the node; with no separator
     * the page comes from the subsystem, or is "Monitor" if that is null, and for "A//B//C" the
     * page is A and the node B.
     */
    static class DisplayPath {

        final String page;
        final String node;

        DisplayPath(String displayPath, String page) {
            String[] ss = displayPath.split("//");
            if (ss.length == 1) {
                this.page = page == null ? "Monitor" : page;
                node = displayPath;
            } else {
                this.page = ss[0];
                node = ss[1];
            }
        }
    }

    /**
     * Blank placeholder shown before any data; saveData writes nothing.
     */
    static class EmptyPanel extends JPanel implements MonitorDisplay {

        @Override
        public void saveData(OutputStream out, String mimeType) {
        }
    }

    /**
     * Runs on the caller's thread, which is why name2channel is a concurrent map.
     */
    private Target makeTarget(String sName, String cName) {
        SubsysDesc sDesc = subsysMap.get(sName);
        if (sDesc == null) {
            return null;
        }
        Channel channel = sDesc.name2channel.get(cName);
        if (channel == null) {
            return null;
        }
        List<String> displayPaths = filter.getDisplayPath(channel.getPath());
        // A channel with no display path has nothing to refresh, so no target is made.
        if (displayPaths.isEmpty()) {
            return null;
        }
        return new Target(sDesc, channel, displayPaths);
    }
}
