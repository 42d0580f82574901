/*
 * Builds a tree of command components from the dictionary keys of the agents passed to updateData,
 * with each agent name replaced by "main". With several agents, the path sets are intersected, so
 * only components that every agent has appear. The selected path string survives a rebuild, with
 * the root as fallback. getDictionary maps a tree path back to a dictionary key using only the
 * first agent, and setCommand selects the component of a parsed command.
 */
package org.galvirio.ccs.gconsole.plugins.commandbrowser;

import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.galvirio.ccs.command.Dictionary;
import org.galvirio.ccs.gconsole.agent.command.CommandUtil;
import org.galvirio.ccs.gconsole.services.lock.Locker;

/**
 * The components of the selected agents that have commands. The agent itself is the root "main";
 * a sub-component "agent/sensor" is "main/sensor". With several agents, the components all of them
 * have are shown.
 */
class ComponentTree extends JTree {

    /**
     * Label of the root node and the first segment of every path string this class produces or
     * accepts.
     */
    private static final String ROOT = "main";
    /**
     * Agents from the last updateData; empty until then, so getDictionary returns null.
     */
    private List<Locker> agents = List.of();

    ComponentTree(AgentPanel agentPanel) {
        // A null root gives an empty tree until updateData runs.
        super(new DefaultTreeModel(null));
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    }

    void updateData(List<Locker> agents) {
        // Read before setModel discards the old selection.
        String selected = getSelectedPathAsString();
        this.agents = agents;
        Set<String> paths = null;
        for (Locker locker : agents) {
            Set<String> own = new TreeSet<>();
            // Only a key equal to the agent name, or one starting with the name plus "/", counts.
            // For agent "cam", key "cam/rebs/reb0" gives "main/rebs/reb0", while "camera" is
            // skipped because the prefix test needs the slash.
            for (String key : ((AgentStatus) locker).getDictionaries().keySet()) {
                if (key.equals(locker.getName()) || key.startsWith(locker.getName() + "/")) {
                    own.add(ROOT + key.substring(locker.getName().length()));
                }
            }
            // The first agent seeds the set and each later one narrows it with retainAll; with no
            // agents, paths stays null.
            if (paths == null) {
                paths = own;
            } else {
                paths.retainAll(own);
            }
        }
        // No agents or an empty intersection gives a null root, so an empty tree.
        DefaultMutableTreeNode root = paths == null || paths.isEmpty() ? null : new DefaultMutableTreeNode(ROOT);
        if (root != null) {
            for (String path : paths) {
                DefaultMutableTreeNode node = root;
                String[] parts = path.split("/");
                // Starts at 1 because parts[0] is "main", the root itself. Missing intermediate
                // nodes are created, so "main/a/b" makes node "a" even if "main/a" was not itself
                // a path.
                for (int i = 1; i < parts.length; i++) {
                    DefaultMutableTreeNode child = child(node, parts[i]);
                    if (child == null) {
                        child = new DefaultMutableTreeNode(parts[i]);
                        node.add(child);
                    }
                    node = child;
                }
            }
        }
        setModel(new DefaultTreeModel(root));
        // getRowCount grows as rows expand, so the loop also reaches rows revealed by earlier
        // expansions.
        for (int i = 0; i < getRowCount(); i++) {
            expandRow(i);
        }
        // Restores the previous path if it still exists, otherwise selects the root; with a null
        // root nothing is selected.
        if (root != null && !select(selected == null ? ROOT : selected)) {
            select(ROOT);
        }
    }

    /**
     * Linear search of the direct children by user object; null when none matches.
     */
    private static DefaultMutableTreeNode child(DefaultMutableTreeNode node, String name) {
        for (Enumeration<?> e = node.children(); e.hasMoreElements();) {
            DefaultMutableTreeNode c = (DefaultMutableTreeNode) e.nextElement();
            if (c.getUserObject().equals(name)) {
                return c;
            }
        }
        return null;
    }

    private boolean select(String path) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) getModel().getRoot();
        String[] parts = path.split("/");
        // Rejects an empty tree and any path whose first segment is not "main".
        if (node == null || !parts[0].equals(ROOT)) {
            return false;
        }
        // Stops as soon as a segment is missing; a null node then means the path is absent, and
        // the selection is left as it was.
        for (int i = 1; i < parts.length && node != null; i++) {
            node = child(node, parts[i]);
        }
        if (node != null) {
            setSelectionPath(new TreePath(node.getPath()));
        }
        return node != null;
    }

    /** The selected component as "main" or "main/sub", or null. */
    String getSelectedPathAsString() {
        TreePath path = getSelectionPath();
        if (path == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Object node : path.getPath()) {
            // Joins the node labels from the root down with "/", giving e.g. "main/rebs/reb0".
            sb.append(sb.length() == 0 ? "" : "/").append(((DefaultMutableTreeNode) node).getUserObject());
        }
        return sb.toString();
    }

    /** The first selected agent's dictionary of the component at that path, or null. */
    Dictionary getDictionary(String path) {
        if (agents.isEmpty()) {
            return null;
        }
        AgentStatus agent = (AgentStatus) agents.get(0);
        // Swaps the "main" prefix back for the agent name, so "main/rebs" with agent "cam" looks
        // up "cam/rebs"; only the first agent's dictionary is returned.
        return agent.getDictionaries().get(agent.getName() + path.substring(ROOT.length()));
    }

    /** Selects the command's component; false if the tree does not have it. */
    boolean setCommand(CommandUtil.ParsedCommand command) {
        // An empty component means the agent itself, which is the root.
        String component = command.getComponent(false);
        return select(component.isEmpty() ? ROOT : ROOT + "/" + component);
    }
}
