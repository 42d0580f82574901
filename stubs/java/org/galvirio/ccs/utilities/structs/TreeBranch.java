/*
 * Stand-in for the agents' framework: a tree node holding a content object, usable as a JTree node.
 */
package org.galvirio.ccs.utilities.structs;

import javax.swing.tree.DefaultMutableTreeNode;

public class TreeBranch<T> extends DefaultMutableTreeNode {

    public TreeBranch(T content) {
        super(content);
    }

    @SuppressWarnings("unchecked")
    public T getContent() {
        return (T) getUserObject();
    }
}
