/*
 * Stand-in for the host's plotting services: something that plots data in a region.
 */
package org.freehep.jas.services;

import java.awt.Component;
import java.util.List;

public interface Plotter {

    /** @param mode 0 replaces what is plotted, 1 overlays */
    void plot(Object data, int mode);

    void plot(Object data, int mode, Object style, String options);

    void remove(Object data);

    void clear();

    Component viewable();

    List<Object> getData();
}
