/*
 * Stand-in for the host's tree plugin: a path of names in the host's data tree.
 */
package org.freehep.jas.plugin.tree;

public class FTreePath {

    private final String[] names;

    public FTreePath(String... names) {
        this.names = names;
    }

    @Override
    public String toString() {
        return String.join("/", names);
    }
}
