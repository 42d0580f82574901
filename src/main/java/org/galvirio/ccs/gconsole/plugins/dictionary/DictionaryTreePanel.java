/*
 * Shows the dictionary tree that the command listener builds for a named agent, and replaces the
 * model on each updateData call. Engineering mode, set through updateRenderer, paints every node
 * red from the next repaint on.
 */
package org.galvirio.ccs.gconsole.plugins.dictionary;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * The components of an agent with command dictionaries, as the command listener builds them; in
 * engineering mode the tree is drawn red.
 */
public class DictionaryTreePanel extends JTree {

    private final CommandListener commandListener;
    private boolean engineeringMode;

    public DictionaryTreePanel(CommandListener commandListener) {
        // A null root gives an empty tree until updateData runs.
        super(new DefaultTreeModel(null));
        this.commandListener = commandListener;
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                    boolean leaf, int row, boolean focus) {
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focus);
                // Applied after super so red overrides the default colours, selected nodes
                // included.
                if (engineeringMode) {
                    setForeground(Color.RED);
                }
                return this;
            }
        });
    }

    /** Shows the agent's dictionary tree. */
    public void updateData(String agent) {
        // A new model on every call, so the old tree's selection and expanded state are lost.
        setModel(new DefaultTreeModel(commandListener.buildDictionaryTree(agent)));
    }

    public void updateRenderer(boolean isEngineeringMode) {
        engineeringMode = isEngineeringMode;
        repaint();
    }
}
