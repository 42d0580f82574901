/*
 * Builds a dictionary browser with an agent table on the left, a command tree, command list and
 * argument form on top, and results below a split divider. Selecting an agent clears the tree and
 * form, reloads that agent's dictionary and queries its engineering mode. Tree selection drives
 * the command list, and command list selection drives the argument form. Sending a command,
 * refreshing agents and mode queries call the CommandListener inside SwingWorkers. Their done
 * methods then update the table, the renderers and the result pane on the event thread.
 */
package org.galvirio.ccs.gconsole.plugins.dictionary;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultTreeModel;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.command.DictionaryCommand;
import org.galvirio.ccs.messaging.AgentPresenceListener;
import org.galvirio.ccs.utilities.logging.Logger;
import org.galvirio.ccs.utilities.structs.TreeBranch;

public class DictionaryTreeMainPanel extends JPanel implements ListSelectionListener, AgentPresenceListener, ActionListener {

    /**
     * The one back end every worker uses to list agents, send commands and ask for engineering
     * mode.
     */
    private final CommandListener commandListener;

    private final Logger logger = Logger.getLogger("org.galvirio.ccs.plugin.jas3.dictionary");

    private CommandListPanel cmdList;

    private final AgentTable agentTable;
    private final DictionaryTreePanel dictionaryTree;

    private final ArgInputPanel argInputPanel;
    private final HTMLTextPane resultPane;
    private final JButton sendCmdButton;
    private final JButton refreshAgentsButton;
    private final JPanel topPane;

    /**
     * Holds one check box per AgentType, indexed by ordinal, so the array length always matches
     * the enum's size.
     */
    private final JCheckBox[] checkBoxArray = new JCheckBox[AgentInfo.AgentType.values().length];

    private static final boolean playWithLineStyle = false;
    private static final String lineStyle = "Horizontal";

    DictionaryTreeMainPanel(final CommandListener cmdListener) {
        super(new BorderLayout());
        this.commandListener = cmdListener;

        // agents' table
        agentTable = new AgentTable();
        // listen as the selection changes
        agentTable.getSelectionModel().addListSelectionListener(this);
        // Dictionary commands' tree
        dictionaryTree = new DictionaryTreePanel(commandListener);

        JScrollPane agentsView = new JScrollPane(agentTable);
        agentTable.setFillsViewportHeight(true);
        JScrollPane treeView = new JScrollPane(dictionaryTree);
        cmdList = new CommandListPanel();

        dictionaryTree.addTreeSelectionListener(cmdList);
        // A double-click sends the command at once only when it takes no arguments; commands with
        // arguments need the Send button after the form is filled.
        cmdList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    DictionaryCommand cmd = cmdList.getSelectedValue();
                    if (cmd != null && cmd.getArguments().length == 0) {
                        sendCommand();
                    }
                }
            }
        });
        JScrollPane cmdListView = new JScrollPane(cmdList);
        topPane = new JPanel(new GridLayout(1, 3));
        JPanel leftPane = new JPanel(new BorderLayout());
        leftPane.setPreferredSize(new Dimension(300, 800));

        URL url = this.getClass().getResource("/org/galvirio/ccs/gconsole/plugins/dictionary/refresh_24dp.png");
        refreshAgentsButton = new JButton();
        refreshAgentsButton.setIcon(new ImageIcon(url));
        refreshAgentsButton.setToolTipText("Refresh");
        refreshAgentsButton.addActionListener(DictionaryTreeMainPanel.this);

        // With rows fixed at four, GridLayout derives the column count from the number of boxes,
        // so extra agent types still fit.
        JPanel checkBoxPanel = new JPanel(new GridLayout(4, 2));

        for (AgentInfo.AgentType type : AgentInfo.AgentType.values()) {
            checkBoxArray[type.ordinal()] = new JCheckBox(type.displayName());
            // Toggling any box sends an item event to the agent table; setName stores the enum
            // constant's string, separate from the display label.
            checkBoxArray[type.ordinal()].addItemListener(agentTable);
            checkBoxArray[type.ordinal()].setName(type.toString());
            checkBoxPanel.add(checkBoxArray[type.ordinal()]);
        }
        JPanel leftPanelBottom = new JPanel(new BorderLayout());
        leftPanelBottom.add(checkBoxPanel, BorderLayout.CENTER);
        leftPanelBottom.add(refreshAgentsButton, BorderLayout.SOUTH);
        leftPane.add(agentsView, BorderLayout.CENTER);
        leftPane.add(leftPanelBottom, BorderLayout.SOUTH);
        add(leftPane, BorderLayout.WEST);
        topPane.add(treeView);
        topPane.add(cmdListView);
        argInputPanel = new ArgInputPanel();
        // Changing the selected command refreshes the argument form through this listener.
        cmdList.addListSelectionListener(argInputPanel);

        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
        sendCmdButton = new JButton(new ImageIcon(this.getClass().getResource("/org/galvirio/ccs/gconsole/plugins/dictionary/ic_send_black_24dp.png")));
        sendCmdButton.setText("Send");
        sendCmdButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendCommand();
            }
        });
        buttonPane.add(sendCmdButton);

        add(buttonPane, BorderLayout.SOUTH);

        JPanel topPaneRightPanel = new JPanel(new BorderLayout());
        topPaneRightPanel.add(argInputPanel, BorderLayout.CENTER);
        topPaneRightPanel.add(buttonPane, BorderLayout.SOUTH);
        topPane.add(topPaneRightPanel);
        resultPane = new HTMLTextPane();
        JScrollPane resultPaneView = new JScrollPane(resultPane);

        // Split pane: tree, commands and arguments on top, results below
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.setTopComponent(topPane);
        splitPane.setBottomComponent(resultPaneView);
        splitPane.setContinuousLayout(true);
        add(splitPane, BorderLayout.CENTER);

        // Done last, once every component exists: setSelected fires an item event, so the table
        // receives the WORKER box's state at startup.
        checkBoxArray[AgentInfo.AgentType.WORKER.ordinal()].setSelected(true);
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // The tree and form are emptied before anything else, so a previous agent's dictionary
        // never stays visible; if the selection becomes empty (row -1) they remain empty.
        dictionaryTree.setModel(new DefaultTreeModel(null));
        argInputPanel.clearForm();

        if (agentTable.getSelectedRow() >= 0) {
            // Column 0 holds the AgentInfo objects that connecting adds as rows.
            String selectedSubsystem = ((AgentInfo) agentTable.getValueAt(agentTable.getSelectedRow(), 0)).getName();
            // The mode query runs in the background, while updateData is called directly on the
            // event thread.
            new IsEMWorker(selectedSubsystem).execute();
            dictionaryTree.updateData(selectedSubsystem);
        }
    }

    /**
     * Presence callbacks may arrive off the event thread, so rows are added and removed through
     * invokeLater.
     */
    public void connecting(final AgentInfo agent) {
        // Each row is a single cell holding the AgentInfo, which valueChanged and the refresh
        // worker read back from column 0.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ((DefaultTableModel) agentTable.getModel()).addRow(new Object[]{agent});
            }
        });
    }

    public void disconnecting(AgentInfo agent) {
        // The row is removed by matching the agent rather than by index, so rows added or removed
        // in between do not matter.
        SwingUtilities.invokeLater(() -> ((AgentDefaultTableModel) agentTable.getModel()).removeRow(agent));
    }

    /**
     * The destination is the root name when the root itself is selected, otherwise "root/node".
     * For example, root "subsysA" and node "motor" give "subsysA/motor". Nothing is sent while no
     * node is selected.
     */
    public void sendCommand() {
        TreeBranch<DictionaryContext> destinationNode = (TreeBranch<DictionaryContext>) dictionaryTree.getLastSelectedPathComponent();
        if (destinationNode == null) {
            return;
        }
        // When the selected node is the root itself, the destination is just the root's name.
        String destination = destinationNode.toString();
        String rootNode = dictionaryTree.getModel().getRoot().toString();
        if (!destination.equals(rootNode)) {
            destination = rootNode + "/" + destination;
        }
        
        // The leading space separates the command name from its arguments. For command "move" with
        // arguments "3" and "fast", s grows from " " to " 3 " to " 3 fast ", giving "move 3 fast
        // ". A command with no arguments gives "move ".
        String s = " ";
        DictionaryCommand cmd = cmdList.getSelectedValue();
        if (cmd != null) {
            // Reads exactly as many input fields as the command declares, so the form must have at
            // least that many fields.
            int n = cmd.getArguments().length;
            for (int i = 0; i < n; i++) {
                s += argInputPanel.getArgInput()[i].getText() + " ";
            }
            new SendCommandWorker(cmd.getCommandName() + s, destination).execute();
        }
    }
    
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Handles the Refresh button: fetches the agent list off the event thread, then replaces
        // the table's contents in done.
        SwingWorker<Object[][], String> agentsWorker = new SwingWorker<Object[][], String>() {
            
            @Override
            protected Object[][] doInBackground() throws Exception {
                return commandListener.getConnectedAgents();
            }

            @Override
            public void done() {
                Object[][] data;
                try {
                    // If fetching fails, the error is logged and the table keeps its old rows, but
                    // the mode re-query below still runs.
                    data = get();
                    ((AgentDefaultTableModel) agentTable.getModel()).update(data);
                } catch (InterruptedException ex) {
                    logger.error(ex);
                } catch (ExecutionException ex) {
                    logger.error(ex);
                }

                // The refresh may leave a row selected without firing valueChanged, so the
                // engineering mode is re-queried here.
                if (agentTable.getSelectedRow() >= 0) {
                    String selectedSubsystem = ((AgentInfo) agentTable.getValueAt(agentTable.getSelectedRow(), 0)).getName();
                    new IsEMWorker(selectedSubsystem).execute();
                }
            }            
        };
        agentsWorker.execute();
    }

    /**
     * Sends a single command string to one destination and appends both the invocation line and
     * the reply to the result pane.
     */
    public class SendCommandWorker extends SwingWorker<String, String> {

        private String cmd;
        private String destination;

        public SendCommandWorker(String cmdName, String destination) {
            this.cmd = cmdName;
            this.destination = destination;
        }

        @Override
        protected String doInBackground() throws Exception {
            resultPane.insertHTML("invoke " + destination + " " + cmd + " ...");
            // The reply string is handed to done, which reads it through get.
            return commandListener.sendCommand(destination, cmd);
        }

        @Override
        public void done() {
            try {
                String result = get();
                // switchToEngineeringMode sends us back the value true/false
                // switchToNormalMode sends us back an "ok : VOID" string if successful
                if (cmd.trim().equals("switchToEngineeringMode") && result.equals("true")
                        || cmd.trim().equals("switchToNormalMode") && result.equals("ok : VOID")) {
                    // true for a successful switch into engineering mode and false for a
                    // successful switch back to normal.
                    boolean isEM = cmd.trim().equals("switchToEngineeringMode");
                    dictionaryTree.updateRenderer(isEM);
                    cmdList.updateRenderer(isEM);
                }
                // Every reply is shown, whether or not it changed the mode.
                resultPane.insertHTML(result);
            } catch (InterruptedException ex) {
                logger.error(ex);
            } catch (ExecutionException ex) {
                logger.error(ex);
            }

        }
    }

    /**
     * Asks whether one destination is in engineering mode and repaints the tree and command list
     * to match; it runs on every agent selection and after each refresh.
     */
    private class IsEMWorker extends SwingWorker<Boolean, String> {

        private final String destination;

        IsEMWorker(String destination) {
            this.destination = destination;
        }

        @Override
        protected Boolean doInBackground() throws Exception {
            return commandListener.isInEngineeringMode(destination);
        }

        @Override
        public void done() {
            try {
                boolean result = get();
                dictionaryTree.updateRenderer(result);
                cmdList.updateRenderer(result);
            } catch (InterruptedException ex) {
                logger.error(ex);
            } catch (ExecutionException ex) {
                logger.error(ex);
            }

        }
    }

}
