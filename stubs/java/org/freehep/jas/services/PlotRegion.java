/*
 * Stand-in for the host's plotting services: a region of a plot page that shows a plotter.
 */
package org.freehep.jas.services;

public interface PlotRegion {

    PlotPage getPage();

    void showPlot(Plotter plotter);

    Plotter currentPlot();
}
