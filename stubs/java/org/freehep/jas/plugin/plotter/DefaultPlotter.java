/*
 * Stand-in for the host's plotter plugin: plots JAS3 data sources in a real JAS plot.
 */
package org.freehep.jas.plugin.plotter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import org.freehep.jas.services.Plotter;

public class DefaultPlotter implements Plotter {

    private final JAS3Plot plot = new JAS3Plot();
    private final List<Object> data = new ArrayList<>();

    public JAS3Plot getPlot() {
        return plot;
    }

    @Override
    public void plot(Object source, int mode) {
        plot(source, mode, null, null);
    }

    @Override
    public void plot(Object source, int mode, Object style, String options) {
        if (mode == 0) {
            clear();
        }
        try {
            plot.addData(((JAS3DataSource) source).dataSource()).show(true);
            data.add(source);
        } catch (Exception x) {
            throw new IllegalArgumentException("Cannot plot " + source, x);
        }
    }

    @Override
    public void remove(Object source) {
        List<Object> rest = new ArrayList<>(data);
        rest.remove(source);
        clear();
        rest.forEach(d -> plot(d, 1));
    }

    @Override
    public void clear() {
        plot.removeAllData();
        data.clear();
    }

    @Override
    public Component viewable() {
        return plot;
    }

    @Override
    public List<Object> getData() {
        return new ArrayList<>(data);
    }
}
