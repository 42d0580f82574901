/*
 * Stand-in for the host's plotter plugin: the real JAS plot component. Its own right-click menu
 * is off: the host's menu shows the items of the region the plot is in.
 */
package org.freehep.jas.plugin.plotter;

import jas.hist.JASHist;

public class JAS3Plot extends JASHist {

    public JAS3Plot() {
        setAllowPopupMenus(false);
    }
}
