package org.galvirio.ccs.gconsole.base.panel;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JPopupMenu;

/**
 * A page that adds its own items to the right-click menu of its panel.
 */
public interface DataPage {

    JPopupMenu modifyPopup(JPopupMenu menu, Component component, Point point);
}
