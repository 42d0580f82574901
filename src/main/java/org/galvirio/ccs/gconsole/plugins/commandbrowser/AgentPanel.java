/*
 * A Swing split pane for browsing commands and sending them to one or more agents, each
 * represented by a Locker. A selection flows from the component tree to the command list and then
 * to the argument panel, which calls argumentsChanged to rebuild the preview line and enable Send.
 * sendCommand sends the command to every agent and registers each send with the output pane under
 * a numeric id. BrowserCommandHandle uses that id to route acks and results back to the output
 * pane, and it drives the progress bar only for the most recently sent task. Checkbox and timeout
 * settings live in a Descriptor that save and restore persist, and lock-state changes on the
 * agents refresh the tree.
 */
package org.galvirio.ccs.gconsole.plugins.commandbrowser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.Serializable;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.galvirio.ccs.bus.messages.CommandAck;
import org.galvirio.ccs.command.DictionaryCommand;
import org.galvirio.ccs.command.SupportedOption;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.gconsole.agent.command.CommandCode;
import org.galvirio.ccs.gconsole.agent.command.CommandHandle;
import org.galvirio.ccs.gconsole.agent.command.CommandSender;
import org.galvirio.ccs.gconsole.agent.command.CommandTask;
import org.galvirio.ccs.gconsole.agent.command.CommandUtil;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.gconsole.base.Const;
import org.galvirio.ccs.gconsole.services.command.CommandService;
import org.galvirio.ccs.gconsole.services.lock.LockService;
import org.galvirio.ccs.gconsole.services.lock.Locker;
import org.galvirio.ccs.gconsole.services.persist.Savable;
import org.galvirio.ccs.gconsole.util.swing.WrapPanel;
import org.galvirio.ccs.services.AgentCommandDictionaryService;
import org.galvirio.ccs.utilities.scheduler.PeriodicTask;

/**
 * Command browser panel contains three panes:
 * <ul>
 * <li>component selection panel,</li>
 * <li>command selection panel and</li>
 * <li>arguments panel.</li>
 * </ul>
 */
public final class AgentPanel extends JSplitPane implements Savable, ChangeListener {

    private static final String ID_KEY = "id";
    /**
     * Starts as an empty list rather than null, so setAgent, isCommandLocked and argumentsChanged
     * can iterate it or call isEmpty before any agent is set.
     */
    private List<Locker> agent = Collections.emptyList();
    final ComponentTree componentTree;
    private final CommandListPanel commandListPanel;
    private final ArgInputPanel argInputPanel;
    private final JTextField commandField;
    private final OutputPanel resultPane;
    private final JButton sendButton;
    private final CommandSender sender;
    private final JCheckBox hideLockedBox;
    private final JCheckBox hideSystemBox;
    private final JCheckBox withLockBox;
    private final JTextField timeoutField;
    private final JProgressBar progressBar;
    /**
     * Not final because restore may replace it, so the listeners below must read the field each
     * time rather than cache the object.
     */
    Descriptor descriptor;
    /**
     * Shared by sendCommand, the ack and result callbacks and Progress. When several agents are
     * targeted it holds only the last task sent, and it is set back to null once that task's
     * result arrives.
     */
    private CommandTask lastCommand;
    private long lastCommandStart;

    public AgentPanel(Browser browser) {
        super(JSplitPane.VERTICAL_SPLIT);
        setContinuousLayout(true);
        // Gives the top selection area 60% of any extra height when the split pane is resized.
        setResizeWeight(0.6);

        descriptor = new Descriptor();

        sender = Console.getConsole().getSingleton(CommandService.class).getSender();
        // Installs the handle that receives acks and results for every command sent through this
        // sender.
        sender.setCommandHandle(new BrowserCommandHandle());

        JPanel topPane = new JPanel(new GridLayout(1, 3));
        topPane.setMinimumSize(new Dimension(100, 300));
        setTopComponent(topPane);

        commandField = new JTextField("> ");
        commandField.setToolTipText("This command will be sent to the target subsystem if you hit \"Send\" button.");
        commandField.setEditable(false);
        commandField.setFont(new Font(Font.MONOSPACED, Font.BOLD, commandField.getFont().getSize() + 2));

        resultPane = new OutputPanel(browser);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(new JScrollPane(resultPane), BorderLayout.CENTER);

        Box box = Box.createHorizontalBox();
        box.add(commandField);

        sendButton = new JButton("Send", new ImageIcon(Console.class.getResource("send_24.png")));
        sendButton.setFont(sendButton.getFont().deriveFont(Font.BOLD, commandField.getFont().getSize()));
        sendButton.setToolTipText("Send command to the target subsystem.");
        // Stays disabled until argumentsChanged sees a complete command and a selected
        // destination.
        sendButton.setEnabled(false);
        sendButton.addActionListener((ActionEvent e) -> {
            sendCommand();
        });
        box.add(sendButton);

        bottom.add(box, BorderLayout.SOUTH);
        bottom.setMinimumSize(new Dimension(100, 200));
        setBottomComponent(bottom);

        componentTree = new ComponentTree(this);
        topPane.add(new JScrollPane(componentTree));

        commandListPanel = new CommandListPanel(this);
        topPane.add(new JScrollPane(commandListPanel));
        componentTree.addTreeSelectionListener(commandListPanel);

        JPanel topPaneRightPanel = new JPanel(new BorderLayout());
        topPane.add(topPaneRightPanel);

        argInputPanel = new ArgInputPanel(this);
        topPaneRightPanel.add(new JScrollPane(argInputPanel), BorderLayout.CENTER);
        commandListPanel.addListSelectionListener(argInputPanel);

        Box controlPane = Box.createVerticalBox();
        topPaneRightPanel.add(controlPane, BorderLayout.SOUTH);
        controlPane.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));

// Setup check boxes
        JPanel checksPanel = new WrapPanel();
        controlPane.add(checksPanel);
// Filter out commands unavailable due to agent lock state
        hideLockedBox = new JCheckBox("Hide locked ");
        checksPanel.add(hideLockedBox);
        hideLockedBox.setToolTipText("Hide commands unavailable due to agent lock state");
        hideLockedBox.setSelected(descriptor.isHideLocked());
        hideLockedBox.addActionListener((ActionEvent e) -> {
            descriptor.setHideLocked(((JCheckBox) e.getSource()).isSelected());
            // Rebuilds the tree so that isCommandLocked is re-evaluated under the new setting.
            componentTree.updateData(agent);
        });
        checksPanel.add(Box.createRigidArea(Const.HDIM));

// Remove system commands entirely from the list
        hideSystemBox = new JCheckBox("Hide system ");
        checksPanel.add(hideSystemBox);
        hideSystemBox.setToolTipText("Hide system commands");
        hideSystemBox.setSelected(descriptor.isHideSystem());
        hideSystemBox.addActionListener((ActionEvent e) -> {
            descriptor.setHideSystem(((JCheckBox) e.getSource()).isSelected());
            componentTree.updateData(agent);
        });
        checksPanel.add(Box.createRigidArea(Const.HDIM));

// Automatically lock/unlock where possible
        withLockBox = new JCheckBox("Auto-lock");
        checksPanel.add(withLockBox);
        withLockBox.setToolTipText("Automatically lock/unlock where possible");
        withLockBox.setSelected(descriptor.isWithLock());
        withLockBox.addActionListener((ActionEvent e) -> {
            descriptor.setWithLock(((JCheckBox) e.getSource()).isSelected());
            // Auto-lock changes the outcome of isCommandLocked, so the tree is rebuilt as well.
            componentTree.updateData(agent);
        });

// Setup command timeout
        Box timeoutPanel = Box.createHorizontalBox();
        controlPane.add(timeoutPanel);
        timeoutPanel.add(new JLabel("Timeout:"));
        timeoutPanel.add(Box.createRigidArea(Const.HDIM));
        timeoutField = new JTextField(Integer.toString(descriptor.getTimeout()), 4);
        timeoutPanel.add(timeoutField);
        timeoutField.addActionListener((ActionEvent e) -> {
            setTimeout();
        });
        // Commits the timeout both on Enter and when the field loses focus, so a value typed
        // without pressing Enter still takes effect.
        timeoutField.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {
                setTimeout();
            }
        });
        timeoutPanel.add(new JLabel(" seconds."));
        timeoutPanel.add(Box.createHorizontalGlue());

        // Initial maximum in seconds; sendCommand resets it in milliseconds before each send.
        progressBar = new JProgressBar(0, descriptor.getTimeout());
        controlPane.add(progressBar);
    }

    void setAgent(List<Locker> agent) {
        // Detaches this panel from the previous lockers first, so lock changes on agents that are
        // no longer shown stop triggering tree refreshes.
        this.agent.forEach(locker -> locker.removeListener(this));
        this.agent = agent;
        withLockBox.setToolTipText("Automatically lock/unlock where possible");
        withLockBox.setSelected(descriptor.isWithLock());
        withLockBox.setEnabled(true);
        this.agent.forEach(locker -> locker.addListener(this));
        componentTree.updateData(agent);
    }

    void setCommand(CommandUtil.ParsedCommand command) {
        // The short-circuit means argument values are applied only when both the tree and the
        // command list found the parsed command. The preview is refreshed either way.
        if (componentTree.setCommand(command) && commandListPanel.setCommand(command)) {
            argInputPanel.setValues(command);
        }
        argumentsChanged(argInputPanel.getCommandWithArguments(false));
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Skips the refresh while any locker reports it is still adjusting, so one tree rebuild
        // follows a burst of lock changes.
        if (agent.stream().allMatch(locker -> !locker.isAdjusting())) {
            componentTree.updateData(agent);
        }
    }

    public void argumentsChanged(String commandWithArguments) {
        // A null command means the arguments are incomplete. With no agents there is nowhere to
        // send, so the preview is cleared and Send is disabled.
        if (commandWithArguments == null || agent.isEmpty()) {
            sendButton.setEnabled(false);
            commandField.setText("");
        } else {
            String destination = componentTree.getSelectedPathAsString();
            if (destination != null) {
                // A leading "main" in the selected path is replaced by the agent name when there
                // is one agent, and by "*" when there are several. If no path is selected, the
                // button and the preview keep their previous state.
                destination = destination.replaceFirst("^main", agent.size() == 1 ? agent.get(0).getName() : "*");
                sendButton.setEnabled(true);
                commandField.setText("> " + destination + " " + commandWithArguments);
            }
        }
    }

    private void sendCommand() {
        String destination = componentTree.getSelectedPathAsString();
        if (destination == null) {
            return;
        }

        String commandWithArguments = argInputPanel.getCommandWithArguments(true);
        if (commandWithArguments == null) {
            return;
        }

        // Splits at the first whitespace only. For example, "set 5 on" gives the name "set" and
        // the arguments "5 on", and a bare "reset" gives empty arguments.
        String[] ss = commandWithArguments.split("\\s", 2);
        String commandName = ss[0];
        String arguments = ss.length < 2 ? "" : ss[1];

        // Sends one command per agent, each with its own target path and output entry. The id
        // stored on the task lets the ack and result callbacks find the matching entry.
        for (Locker locker : agent) {
            String agentName = locker.getName();
            String target = destination.replaceFirst("^main", agentName);
            long id = resultPane.addCommand(target + " " + commandWithArguments);
            lastCommand = sender.send(target, commandName, arguments);
            lastCommand.putProperty(ID_KEY, id);
        }

        // The timeout is in seconds and the bar counts milliseconds, so a 10 s timeout gives a
        // maximum of 10000.
        progressBar.setMaximum(descriptor.getTimeout() * 1000);
        progressBar.setValue(0);
        progressBar.setString(null);
        lastCommandStart = System.currentTimeMillis();
        // The progress task follows lastCommand, which is the task sent to the last agent in the
        // list.
        Progress prog = new Progress(lastCommand);
        PeriodicTask task = new PeriodicTask(Console.getConsole().getScheduler(), prog, true,
                "Com browser progress bar", Level.SEVERE, 500, TimeUnit.MILLISECONDS);
        prog.setPeriodicTask(task);
        task.start(500, TimeUnit.MILLISECONDS);
    }

    public boolean isCommandLocked(DictionaryCommand command) {
        // With no agent, every command is treated as locked.
        if (agent.isEmpty()) {
            return true;
        }

        int commandLevel = command.getLevel();
        Command.CommandType commandType = command.getType();
        // Level-0 queries are never reported as locked, whatever the lock state.
        if (commandLevel == 0 && commandType == Command.CommandType.QUERY) { // Exclude utility queries from the filter.
            return false;
        }

        // With auto-lock on, a command that supports the with-lock option only needs its level
        // within the lowest getMaxLevel across all agents.
        if (descriptor != null && descriptor.isWithLock() && command.getSupportedOptions().stream()
                .map(SupportedOption::getName)
                .anyMatch(s -> s.equals(AgentCommandDictionaryService.withLockOption.getName()))) {
            // Starts at 99 and keeps the smallest maximum level. For example, agents reporting 3
            // and 1 give 1, so a level-2 command is locked.
            int maxLevel = 99;
            for (Locker locker : agent) {
                int level = locker.getMaxLevel();
                if (level < maxLevel) {
                    maxLevel = level;
                }
            }
            return commandLevel > maxLevel;
        }

        for (Locker locker : agent) {
            // Otherwise every agent must be ATTACHED with a current level at least the command's
            // level. One failing agent locks the command.
            if (!(locker.getState() == LockService.State.ATTACHED && commandLevel <= locker.getLevel())) {
                return true;
            }
        }
        return false;
    }

    private void setTimeout() {
        try {
            int t = Integer.parseInt(timeoutField.getText());
            // Accepts 1 to 9998 seconds. Zero, negatives, larger values and non-numbers restore
            // the field to the last accepted value. The progress bar picks up a new value only on
            // the next send.
            if (t > 0 && t < 9999) {
                descriptor.setTimeout(t);
                sender.setTimeout(Duration.ofSeconds(t));
            } else {
                timeoutField.setText(Integer.toString(descriptor.getTimeout()));
            }
        } catch (NumberFormatException x) {
            timeoutField.setText(Integer.toString(descriptor.getTimeout()));
        }
    }

    private class BrowserCommandHandle implements CommandHandle {

        @Override
        public void onAck(CommandAck ack, CommandTask source) {
            // Only the most recent task drives the progress bar, but every ack is still logged in
            // the output pane below.
            if (source == lastCommand) {
                progressBar.setStringPainted(true);
                progressBar.setBackground(Color.GREEN);
                progressBar.setString("ACK received");
                Duration customTimeout = ack.getTimeout();
                if (customTimeout != null) {
                    long current = System.currentTimeMillis();
                    // An ack carrying its own timeout extends the bar to the elapsed time plus
                    // that timeout. For example, an ack after 2000 ms with a 30 s timeout gives a
                    // maximum of 32000 and a value of 2000.
                    int total = (int) (current - lastCommandStart + customTimeout.toMillis());
                    progressBar.setMaximum(total);
                    int progress = (int) (current - lastCommandStart);
                    progressBar.setValue(progress);
                }
            }
            // Reads the id that sendCommand stored on the task, linking the ack to its output
            // entry.
            long id = (long) source.getProperty(ID_KEY);
            resultPane.addAck(id);
        }

        @Override
        public void onResult(CommandCode code, Object result, CommandTask source) {
            resetProgressBar(source);
            long id = (long) source.getProperty(ID_KEY);
            resultPane.addResponse(id, code, result);
        }

        /**
         * Clearing lastCommand here is also what makes the running Progress task cancel itself on
         * its next tick.
         */
        private void resetProgressBar(CommandTask source) {
            if (source == lastCommand) {
                progressBar.setValue(0);
                progressBar.setStringPainted(false);
                progressBar.setBackground(null);
                progressBar.setString(null);
                lastCommand = null;
            }
        }
    }

    /**
     * Advances the progress bar for one task and stops its own periodic task once that task is no
     * longer lastCommand, either because its result came in or because a newer command was sent.
     */
    private class Progress implements Runnable {

        CommandTask commandTask;
        PeriodicTask periodicTask;

        Progress(CommandTask commandTask) {
            this.commandTask = commandTask;
        }

        void setPeriodicTask(PeriodicTask periodicTask) {
            this.periodicTask = periodicTask;
        }

        @Override
        public void run() {
            // The scheduler thread does not touch Swing components directly; each update is queued
            // to the event dispatch thread.
            SwingUtilities.invokeLater(() -> {
                if (lastCommand == commandTask) {
                    int progress = (int) (System.currentTimeMillis() - lastCommandStart);
                    progressBar.setValue(progress);
                } else {
                    periodicTask.cancel(false);
                }
            });

        }
    }

    @Override
    public void restore(Serializable descriptor) {
        // A non-null value of any other type leaves the current descriptor in place, while null
        // resets to defaults. Either way, the controls and the sender are then synced to whichever
        // descriptor is current.
        if (descriptor instanceof Descriptor) {
            this.descriptor = (Descriptor) descriptor;
        } else if (descriptor == null) {
            this.descriptor = new Descriptor();
        }
        hideLockedBox.setSelected(this.descriptor.isHideLocked());
        hideSystemBox.setSelected(this.descriptor.isHideSystem());
        withLockBox.setSelected(this.descriptor.isWithLock());
        int timeout = this.descriptor.getTimeout();
        timeoutField.setText(Integer.toString(timeout));
        sender.setTimeout(Duration.ofSeconds(timeout));
        resultPane.restore(this.descriptor.getOutputPanel());
    }

    @Override
    public Descriptor save() {
        // Returns a copy, so later checkbox or timeout changes do not alter a descriptor that has
        // already been saved.
        Descriptor d = descriptor.clone();
        d.setOutputPanel(resultPane.save());
        return d;
    }

    /**
     * Persisted panel settings. The defaults are system commands hidden, locked commands shown,
     * auto-lock off and a 10 second timeout.
     */
    public static class Descriptor implements Serializable, Cloneable {

        private boolean hideLocked;
        private boolean hideSystem = true;
        private boolean withLock;
        private int timeout = 10;
        private OutputPanel.Descriptor outputPanel;

        public boolean isWithLock() {
            return withLock;
        }

        public void setWithLock(boolean withLock) {
            this.withLock = withLock;
        }

        public boolean isHideLocked() {
            return hideLocked;
        }

        public void setHideLocked(boolean hideLocked) {
            this.hideLocked = hideLocked;
        }

        public boolean isHideSystem() {
            return hideSystem;
        }

        public void setHideSystem(boolean hideSystem) {
            this.hideSystem = hideSystem;
        }

        public int getTimeout() {
            return timeout;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        public OutputPanel.Descriptor getOutputPanel() {
            return outputPanel;
        }

        public void setOutputPanel(OutputPanel.Descriptor outputPanel) {
            this.outputPanel = outputPanel;
        }

        @Override
        public Descriptor clone() {
            try {
                // super.clone copies the fields shallowly, so the nested output panel descriptor
                // is replaced with its own clone to keep the copy independent.
                Descriptor d = (Descriptor) super.clone();
                if (d.outputPanel != null) {
                    d.outputPanel = d.outputPanel.clone();
                }
                return d;
            } catch (CloneNotSupportedException x) {
                // Cannot be reached in practice, since the class implements Cloneable.
                throw new RuntimeException();
            }
        }

    }

}
