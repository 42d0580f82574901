/*
 * Stand-in for the host's plotter plugin: data a DefaultPlotter can plot.
 */
package org.freehep.jas.plugin.plotter;

import jas.hist.DataSource;

public interface JAS3DataSource {

    /** The JAS data source to add to the plot. */
    DataSource dataSource();
}
