/*
 * Stand-in for the host's plotting services: a page of plot regions.
 */
package org.freehep.jas.services;

public interface PlotPage {

    String getTitle();

    PlotRegion currentRegion();

    void setCurrentRegion(PlotRegion region);

    /** Brings the page forward in the host's page area, opening it there if it is not shown. */
    void showPage();
}
