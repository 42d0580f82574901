/*
 * Drives the page area with real mouse events from java.awt.Robot, so it needs a display. A left
 * click on a tab must select that page. An undocked page, when right-clicked, must offer "Dock
 * page" and "Edit filter...", and the dock item must return the page docked and selected. The
 * opened pages are closed and any popup dismissed in finally, even when an assertion fails.
 */
package org.galvirio.ccs.gconsole.base.panel;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.gconsole.TestConsole;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.gconsole.plugins.tracer.LsstTracerPlugin;
import org.galvirio.ccs.gconsole.plugins.tracer.filters.StandardConfigurableFilter;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PanelManagerTest {

    /** Clicks the button in the middle of the area of the component, as the user's mouse would. */
    private static void click(Robot robot, Component c, Rectangle area, int button) {
        // Screen geometry is read on the event thread. The click point is the area's center offset
        // by the component's screen origin: origin (100, 50) and a tab centered at (40, 12) give
        // (140, 62).
        Point at = TestConsole.onEdt(() -> {
            Point p = c.getLocationOnScreen();
            return new Point(p.x + (int) area.getCenterX(), p.y + (int) area.getCenterY());
        });
        robot.mouseMove(at.x, at.y);
        robot.mousePress(button);
        robot.mouseRelease(button);
        // Lets the event queue handle the press and release before the test reads any state.
        robot.waitForIdle();
    }

    /** The items of the right-click menu that is showing. */
    private static List<JMenuItem> popupItems() {
        return TestConsole.onEdt(() -> {
            List<JMenuItem> items = new ArrayList<>();
            // The showing popup is found through the menu selection path, and every child of each
            // popup on it is taken as a menu item.
            for (MenuElement e : MenuSelectionManager.defaultManager().getSelectedPath()) {
                if (e instanceof JPopupMenu) {
                    for (Component c : ((JPopupMenu) e).getComponents()) {
                        items.add((JMenuItem) c);
                    }
                }
            }
            return items;
        });
    }

    @Test
    public void tabsSelectOnClickAndAnUndockedPageKeepsItsMenu() throws Exception {
        Console console = TestConsole.get();
        PanelManager manager = console.getPanelManager();
        Robot robot = new Robot();
        TestConsole.clickMenu("CCS Tools", "Command Browser");
        // The Command Browser page is the last page, since clickMenu has just opened it.
        Component browser = TestConsole.onEdt(() -> manager.getPanels().get(manager.getPanels().size() - 1));
        Component viewer = TestConsole.onEdt(() -> console.getSingleton(LsstTracerPlugin.class)
                .open(StandardConfigurableFilter.defaultTracer("viewer", null)));
        try {
            JTabbedPane area = console.getPageArea();
            // Tab bounds are relative to the tabbed pane. The tab is looked up by the browser's
            // parent, the component the pane actually holds.
            click(robot, area, area.getUI().getTabBounds(area, area.indexOfComponent(browser.getParent())), InputEvent.BUTTON1_DOWN_MASK);
            assertEquals(true, manager.get(browser, Panel.SELECTED));

            // Undocks the viewer, then right-clicks the center of the viewer itself.
            SwingUtilities.invokeAndWait(() -> manager.set(viewer, Panel.DOCKED, false));
            click(robot, viewer, new Rectangle(viewer.getSize()), InputEvent.BUTTON3_DOWN_MASK);
            List<JMenuItem> items = popupItems();
            List<String> texts = items.stream().map(JMenuItem::getText).toList();
            // The message lists the item texts if the check fails.
            assertTrue(texts.toString(), texts.contains("Dock page") && texts.contains("Edit filter..."));
            SwingUtilities.invokeAndWait(items.get(texts.indexOf("Dock page"))::doClick);
            assertEquals(true, manager.get(viewer, Panel.DOCKED));
            assertEquals(true, manager.get(viewer, Panel.SELECTED));
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                // Clearing the selection path hides a popup left open when an assertion failed
                // before its item was clicked.
                MenuSelectionManager.defaultManager().clearSelectedPath();
                manager.close(browser);
                manager.close(viewer);
            });
        }
    }
}
