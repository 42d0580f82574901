/*
 * Stand-in for the host application (the FreeHEP application framework): the main frame with its
 * menu bar, a tabbed page area with a tabbed control area to its left (shown while it holds
 * something), a status line and a lookup of services. The lookup holds the JConsoleService and a
 * PlotFactory, as the real host's would. No popup listener spans the frame: one on a tabbed pane's
 * tab container would take the clicks that select tabs, so whoever shows a page installs the
 * freehep-swing popup listener on the page's holder.
 */
package org.freehep.application.studio;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

import org.freehep.jas.extensions.jconsole.JConsoleService;
import org.freehep.jas.services.PlotFactory;
import org.openide.util.Lookup;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

public class Studio {

    private static Studio application;
    private final InstanceContent content = new InstanceContent();
    private final Lookup lookup = new AbstractLookup(content);
    private final JFrame frame;
    private final JTabbedPane pages = new JTabbedPane();
    private final JTabbedPane controls = new JTabbedPane();
    private final JLabel status = new JLabel(" ");

    protected Studio(String title) {
        application = this;
        frame = new JFrame(title);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.setJMenuBar(new JMenuBar());
        status.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, controls, pages);
        int dividerSize = split.getDividerSize();
        controls.setVisible(false);
        split.setDividerSize(0);
        controls.addContainerListener(new ContainerAdapter() {
            @Override
            public void componentAdded(ContainerEvent e) {
                controls.setVisible(true);
                split.setDividerSize(dividerSize);
                split.setDividerLocation(300);
            }

            @Override
            public void componentRemoved(ContainerEvent e) {
                boolean shown = controls.getTabCount() > 0;
                controls.setVisible(shown);
                split.setDividerSize(shown ? dividerSize : 0);
            }
        });
        frame.getContentPane().add(split, BorderLayout.CENTER);
        frame.getContentPane().add(status, BorderLayout.SOUTH);
        frame.setSize(1100, 750);
        content.add(new JConsoleService(this));
        content.add(new PlotFactory(this));
    }

    public static Studio getApplication() {
        return application;
    }

    public Lookup getLookup() {
        return lookup;
    }

    public void addToLookup(Object service) {
        content.add(service);
    }

    public JFrame getFrame() {
        return frame;
    }

    /** The tabbed area pages open in. */
    public JTabbedPane getPageArea() {
        return pages;
    }

    /** The tabbed area control panels open in. */
    public JTabbedPane getControlArea() {
        return controls;
    }

    /** Opens a component as a page in the page area and selects it. */
    public void openPage(String title, Component page) {
        pages.addTab(title, page);
        pages.setSelectedComponent(page);
    }

    public void setStatusText(String text) {
        status.setText(text == null || text.isEmpty() ? " " : text);
    }
}
