/*
 * Lists the commands of the component path selected in the agent panel's component tree, and
 * rebuilds the whole list model on each tree selection change. The descriptor's hide-system and
 * hide-locked flags decide which commands are left out. Each row is drawn as name(arg, vararg...),
 * with the description and level as tooltip, and is grey when the agent panel reports the command
 * locked. After a rebuild the previous selection is found again by command name, and setCommand
 * selects a parsed command the same way.
 */
package org.galvirio.ccs.gconsole.plugins.commandbrowser;

import java.awt.Color;
import java.awt.Component;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import org.galvirio.ccs.command.Dictionary;
import org.galvirio.ccs.command.DictionaryCommand;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.gconsole.agent.command.CommandUtil;

/**
 * The commands of the component selected in the tree. System commands are left out while Hide
 * system is on, and commands the lock state does not allow while Hide locked is on; otherwise
 * those are shown grey.
 */
class CommandListPanel extends JList<DictionaryCommand> implements TreeSelectionListener {

    /**
     * Queried for the component tree, the descriptor flags and the lock test each time a row is
     * painted or the list is rebuilt, so changes there show only after the next repaint or
     * valueChanged.
     */
    private final AgentPanel agentPanel;

    CommandListPanel(AgentPanel agentPanel) {
        this.agentPanel = agentPanel;
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                // The model holds only DictionaryCommand values, so the cast holds. Example: plain
                // argument "a" and vararg "b" render as "cmd(a, b...)".
                DictionaryCommand c = (DictionaryCommand) value;
                String args = Arrays.stream(CommandUtil.getArguments(c))
                        .map(a -> a.getName() + (a.isVararg() ? "..." : ""))
                        .collect(Collectors.joining(", "));
                super.getListCellRendererComponent(list, c.getCommandName() + "(" + args + ")", index, selected, focus);
                // A level of 0 or below adds nothing; level 2 gives "description (level 2)".
                setToolTipText(c.getDescription() + (c.getLevel() > 0 ? " (level " + c.getLevel() + ")" : ""));
                // Grey is set after super so it overrides the default foreground; while
                // hide-locked is on, such commands never reach the model.
                if (agentPanel.isCommandLocked(c)) {
                    setForeground(Color.GRAY);
                }
                return this;
            }
        });
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        // Captured before setModel, because replacing the model drops the old selection.
        DictionaryCommand selected = getSelectedValue();
        String path = agentPanel.componentTree.getSelectedPathAsString();
        // No selected path or no dictionary leaves an empty model, which clears the list.
        Dictionary dictionary = path == null ? null : agentPanel.componentTree.getDictionary(path);
        DefaultListModel<DictionaryCommand> model = new DefaultListModel<>();
        if (dictionary != null) {
            for (DictionaryCommand c : dictionary) {
                // Either flag on its own hides a command; with both flags off every command of the
                // dictionary is listed.
                boolean hidden = (agentPanel.descriptor.isHideSystem() && c.getCategory() == Command.CommandCategory.SYSTEM)
                        || (agentPanel.descriptor.isHideLocked() && agentPanel.isCommandLocked(c));
                if (!hidden) {
                    model.addElement(c);
                }
            }
        }
        setModel(model);
        if (selected != null) {
            // Matched by name, not identity, since the rebuilt list may hold different command
            // objects; if the name is gone, nothing is selected.
            select(selected.getCommandName());
        }
    }

    /**
     * Linear scan where the first row with that name wins and is scrolled into view; returns false
     * and leaves the selection unchanged when no row matches.
     */
    private boolean select(String name) {
        for (int i = 0; i < getModel().getSize(); i++) {
            if (getModel().getElementAt(i).getCommandName().equals(name)) {
                setSelectedIndex(i);
                ensureIndexIsVisible(i);
                return true;
            }
        }
        return false;
    }

    /** Selects the command by name; false if the list does not show it. */
    boolean setCommand(CommandUtil.ParsedCommand command) {
        return select(command.getCommandName());
    }
}
