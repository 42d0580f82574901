/*
 * Stand-in for the host's plotter plugin: a plot page with one region, shown in the host's page
 * area.
 */
package org.freehep.jas.plugin.plotter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.freehep.application.studio.Studio;
import org.freehep.jas.services.PlotPage;
import org.freehep.jas.services.PlotRegion;

public class DefaultPage extends JPanel implements PlotPage {

    private final Studio host;
    private final DefaultRegion region = new DefaultRegion(this);

    public DefaultPage(Studio host, String title) {
        super(new BorderLayout());
        this.host = host;
        setName(title);
        add(region, BorderLayout.CENTER);
    }

    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public PlotRegion currentRegion() {
        return region;
    }

    @Override
    public void setCurrentRegion(PlotRegion region) {
        // a page of this host has one region
    }

    @Override
    public void showPage() {
        Component child = this;
        for (Container c = getParent(); c != null; child = c, c = c.getParent()) {
            if (c instanceof JTabbedPane) {
                ((JTabbedPane) c).setSelectedComponent(child);
                return;
            }
        }
        host.openPage(getTitle(), this);
    }
}
