/*
 * Stand-in for the host's plotting services: makes plot pages and plotters; the host puts one in
 * its lookup.
 */
package org.freehep.jas.services;

import org.freehep.application.studio.Studio;
import org.freehep.jas.plugin.plotter.DefaultPage;
import org.freehep.jas.plugin.plotter.DefaultPlotter;

public class PlotFactory {

    private final Studio host;

    public PlotFactory(Studio host) {
        this.host = host;
    }

    /** A page with one region. */
    public PlotPage createPage(String title) {
        return new DefaultPage(host, title);
    }

    /** A plotter of the real JAS plot, for data of the given kind. */
    public Plotter createPlotterFor(Class<?> dataType) {
        return new DefaultPlotter();
    }
}
