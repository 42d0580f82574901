/*
 * Stand-in for the host's plotter plugin: a region of a plot page; it shows one plotter and gives
 * the right-click items added to it.
 */
package org.freehep.jas.plugin.plotter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.freehep.jas.services.PlotPage;
import org.freehep.jas.services.PlotRegion;
import org.freehep.jas.services.Plotter;
import org.freehep.swing.popup.HasPopupItems;

public class DefaultRegion extends JPanel implements PlotRegion, HasPopupItems {

    private final PlotPage page;
    private final List<HasPopupItems> popupItems = new ArrayList<>();
    private Plotter plotter;

    DefaultRegion(PlotPage page) {
        super(new BorderLayout());
        this.page = page;
    }

    @Override
    public PlotPage getPage() {
        return page;
    }

    @Override
    public void showPlot(Plotter plotter) {
        removeAll();
        this.plotter = plotter;
        add(plotter.viewable(), BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    @Override
    public Plotter currentPlot() {
        return plotter;
    }

    public void addPopupItems(HasPopupItems items) {
        popupItems.add(items);
    }

    @Override
    public JPopupMenu modifyPopupMenu(JPopupMenu menu, Component component, Point point) {
        for (HasPopupItems items : popupItems) {
            menu = items.modifyPopupMenu(menu, component, point);
        }
        return menu;
    }
}
