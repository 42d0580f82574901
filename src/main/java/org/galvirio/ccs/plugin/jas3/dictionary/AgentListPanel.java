/*
 * Shows connected agent names in a single-selection Swing list and fetches them off the event
 * thread. The constructor and each action event start a new worker, which asks the command
 * listener for agents in the background. When it finishes, it stores the result in the shared
 * agent list field and rebuilds the list model from it.
 */
package org.galvirio.ccs.plugin.jas3.dictionary;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import org.galvirio.ccs.gconsole.plugins.dictionary.DictionaryTreeMainPanel;

public class AgentListPanel extends JList<String> implements TreeSelectionListener, ActionListener {

    /**
     * Most recent agent list fetched; assigned only in the worker's done step, and left unchanged
     * when a lookup fails.
     */
    private List<String> agentList;
    private CommandListener commandListener;
    private GetCommandAgentWorker getCommandAgentWorker;

    private class GetCommandAgentWorker extends SwingWorker<List<String>, String> {

        @Override
        protected List<String> doInBackground() throws Exception {
            return commandListener.getConnectedAgents();
        }

        /**
         * SwingWorker calls this on the event dispatch thread after the background call ends, so
         * the model changes happen on Swing's thread.
         */
        @Override
        public void done() {
            try {
                agentList = get();
            } catch (InterruptedException ex) {
                Logger.getLogger(DictionaryTreeMainPanel.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                Logger.getLogger(DictionaryTreeMainPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
            // An empty model replaces the old one every time, so a failed refresh after an earlier
            // success still shows the previous list.
            setModel(new DefaultListModel<String>());
            // No agent list is available yet if the first lookup failed
            if (agentList == null) {
                return;
            }
            for (String s : agentList) {
                ((DefaultListModel<String>) getModel()).addElement(s);
            }
        }
    }

    /**
     * The first lookup starts at once; until it completes, the list shows JList's default empty
     * model.
     */
    public AgentListPanel(CommandListener cmdListener) {
        commandListener = cmdListener;
        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        getCommandAgentWorker = new GetCommandAgentWorker();
        getCommandAgentWorker.execute();
    }

    @Override
    public void valueChanged(TreeSelectionEvent tse) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // A new worker is needed for each refresh because a SwingWorker instance executes only
        // once.
        getCommandAgentWorker = new GetCommandAgentWorker();
        getCommandAgentWorker.execute();

    }

}
