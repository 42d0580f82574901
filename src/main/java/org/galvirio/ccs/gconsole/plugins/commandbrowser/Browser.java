/*
 * Builds the command browser: a sorted list of AgentStatus entries that grows as the command
 * dictionary service reports new agents, lock and level controls below it, and the AgentPanel on
 * the right. Selecting agents passes them to the AgentPanel and refreshes the controls. A change
 * in any agent's status repaints the list and refreshes the controls too. The updating flag stops
 * the controls' own listeners from acting while the controls are refreshed. When the page's OPEN
 * property becomes false, the browser detaches from the service and shuts every agent status down.
 */
package org.galvirio.ccs.gconsole.plugins.commandbrowser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.gconsole.agent.command.CommandUtil;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.gconsole.base.Const;
import org.galvirio.ccs.gconsole.base.panel.Panel;
import org.galvirio.ccs.gconsole.base.panel.PanelEvent;
import org.galvirio.ccs.gconsole.base.panel.PanelListener;
import org.galvirio.ccs.gconsole.services.lock.Locker;
import org.galvirio.ccs.gconsole.services.persist.Savable;
import org.galvirio.ccs.gconsole.util.ThreadUtil;
import org.galvirio.ccs.services.AgentCommandDictionaryService;

/**
 * The command browser page: the agents with their online and lock state on the left, with lock
 * and level controls for the selected ones, and the AgentPanel for the selected agents on the right.
 */
public class Browser extends JSplitPane implements PanelListener, Savable {

    /**
     * addAgent keeps the entries sorted by name, with one entry per name.
     */
    private final DefaultListModel<AgentStatus> agents = new DefaultListModel<>();
    private final JList<AgentStatus> agentList = new JList<>(agents);
    private final JCheckBox lockBox = new JCheckBox("Lock");
    /**
     * Starts at 0 with a maximum of 0; updateLockControls sets the range from the selected agents.
     */
    private final SpinnerNumberModel levelModel = new SpinnerNumberModel(0, 0, 0, 1);
    private final AgentPanel agentPanel;
    private final ChangeListener statusListener = e -> {
        agentList.repaint();
        updateLockControls();
    };
    private final AgentCommandDictionaryService.AgentCommandDictionaryListener dictionaryListener = e -> {
        if (e.getEventType() == AgentCommandDictionaryService.AgentCommandDictionaryEvent.EventType.ADDED) {
            // Only added agents are acted on, and the list model is changed inside
            // ThreadUtil.invokeLater rather than directly in the listener.
            ThreadUtil.invokeLater(() -> addAgent(e.getAgentInfo()));
        }
    };
    /**
     * True while updateLockControls sets the box and spinner, so their listeners leave the agents
     * alone.
     */
    private boolean updating;

    public Browser() {
        super(JSplitPane.HORIZONTAL_SPLIT);
        agentPanel = new AgentPanel(this);

        agentList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                AgentStatus a = (AgentStatus) value;
                String text = a.getName() + (a.isOnline() ? "" : " (offline)");
                // ATTACHED shows our own lock and its level, LOCKED shows the agent holding the
                // lock, and other states add nothing.
                switch (a.getState()) {
                    case ATTACHED:
                        text += " [locked, level " + a.getLevel() + "]";
                        break;
                    case LOCKED:
                        text += " [locked by " + a.getLock().getAgentName() + "]";
                        break;
                    default:
                }
                // The default setup runs on the built text, keeping the list's selection colors;
                // offline agents are then grayed.
                super.getListCellRendererComponent(list, text, index, selected, focus);
                if (!a.isOnline()) {
                    setForeground(Color.GRAY);
                }
                return this;
            }
        });
        agentList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                // The agent panel gets a copy of the selection.
                agentPanel.setAgent(new ArrayList<>(agentList.getSelectedValuesList()));
                updateLockControls();
            }
        });
        lockBox.addActionListener(e -> {
            if (!updating) {
                // Applies the box's state to each selected agent.
                agentList.getSelectedValuesList().forEach(a -> a.setLock(lockBox.isSelected()));
            }
        });
        JSpinner levelSpinner = new JSpinner(levelModel);
        levelSpinner.addChangeListener(e -> {
            if (!updating) {
                // Each selected agent gets the same level.
                agentList.getSelectedValuesList().forEach(a -> a.setLevel((Integer) levelModel.getValue()));
            }
        });

        JPanel left = new JPanel(new BorderLayout());
        left.add(new JLabel("Subsystems"), BorderLayout.NORTH);
        left.add(new JScrollPane(agentList), BorderLayout.CENTER);
        Box lockPanel = Box.createHorizontalBox();
        lockPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        lockPanel.add(lockBox);
        lockPanel.add(Box.createRigidArea(Const.HDIM2));
        lockPanel.add(new JLabel("Level:"));
        lockPanel.add(Box.createRigidArea(Const.HDIM));
        lockPanel.add(levelSpinner);
        left.add(lockPanel, BorderLayout.SOUTH);
        setLeftComponent(left);
        setRightComponent(agentPanel);
        // With nothing selected, this leaves the box unchecked and disabled and the level at 0.
        updateLockControls();

        // Registered last, once the list and its listeners exist; process removes it again.
        Console.getConsole().getAgentService(AgentCommandDictionaryService.class).addAgentCommandDictionaryListener(dictionaryListener);
    }

    private void addAgent(AgentInfo info) {
        int index = 0;
        // A linear scan to the first name not below the new one; e.g. adding "b" to [a, c] stops
        // at index 1.
        while (index < agents.size() && agents.get(index).getName().compareTo(info.getName()) < 0) {
            index++;
        }
        // A name already listed is not added twice.
        if (index < agents.size() && agents.get(index).getName().equals(info.getName())) {
            return;
        }
        AgentStatus status = new AgentStatus(info);
        // init runs and the listener is attached before the entry appears in the list.
        status.init();
        status.addListener(statusListener);
        agents.add(index, status);
    }

    private void updateLockControls() {
        List<AgentStatus> selected = agentList.getSelectedValuesList();
        updating = true;
        // The box is checked only if every selected agent is locked by us, and enabled only if
        // every one is online and not adjusting.
        boolean locked = !selected.isEmpty() && selected.stream().allMatch(AgentStatus::isLockedByMe);
        lockBox.setSelected(locked);
        lockBox.setEnabled(!selected.isEmpty() && selected.stream().allMatch(a -> a.isOnline() && !a.isAdjusting()));
        // The maximum is the lowest of the selected agents' maximum levels. E.g. maxima 3 and 1,
        // with the first agent at level 2, give a maximum of 1 and a value of 1. Nothing selected
        // gives 0.
        int max = selected.stream().mapToInt(Locker::getMaxLevel).min().orElse(0);
        int level = selected.isEmpty() ? 0 : Math.min(selected.get(0).getLevel(), max);
        // The maximum is set first so that the new value lies in range.
        levelModel.setMaximum(max);
        levelModel.setValue(level);
        updating = false;
    }

    /**
     * Shows a command given as text, such as "thermal/sensor setOffset 0.1": selects its agent and
     * puts the command and its arguments into the AgentPanel. Text that does not parse is ignored.
     */
    public void setCommand(String command) {
        CommandUtil.ParsedCommand parsed;
        try {
            parsed = CommandUtil.parse(command);
        } catch (IllegalArgumentException x) {
            return;
        }
        // Selects the named agent unless it is already the only selection, so no needless
        // selection event reaches the agent panel. An unknown agent leaves the selection as it
        // was.
        for (int i = 0; i < agents.size(); i++) {
            if (agents.get(i).getName().equals(parsed.getAgent())
                    && !agentList.getSelectedValuesList().equals(Collections.singletonList(agents.get(i)))) {
                agentList.setSelectedIndex(i);
            }
        }
        // The parsed command goes to the agent panel even when no listed agent matched.
        agentPanel.setCommand(parsed);
    }

    /** The settings of the agent panel. */
    @Override
    public AgentPanel.Descriptor save() {
        return agentPanel.save();
    }

    @Override
    public void restore(Serializable descriptor) {
        agentPanel.restore(descriptor);
    }

    /** When the page closes, stops following the agents. */
    @Override
    public void process(PanelEvent event) {
        // Other property changes are ignored.
        if (event.hasKey(Panel.OPEN) && !(Boolean) event.getNewValue()) {
            Console.getConsole().getAgentService(AgentCommandDictionaryService.class).removeAgentCommandDictionaryListener(dictionaryListener);
            for (int i = 0; i < agents.size(); i++) {
                agents.get(i).shutdown();
                // Each status is shut down and loses its listeners but stays in the list.
                agents.get(i).removeAllListeners();
            }
            // An empty list clears the agent panel.
            agentPanel.setAgent(Collections.emptyList());
        }
    }
}
