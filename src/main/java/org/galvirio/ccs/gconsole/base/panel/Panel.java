package org.galvirio.ccs.gconsole.base.panel;

/**
 * Properties of a panel managed by the PanelManager.
 */
public enum Panel {
    /** PanelType of the panel. */
    TYPE,
    TITLE,
    /** Panels opened with the same group close together. */
    GROUP,
    /** Boolean: the panel is the shown page, or its window is in front. */
    SELECTED,
    /** Boolean: the panel is a page of the main window rather than a window of its own. */
    DOCKED,
    /** Dimension of an undocked panel's window. */
    SIZE,
    /** Point of an undocked panel's window. */
    LOCATION,
    /** Boolean: an undocked panel's window is iconified. */
    ICONIZED,
    /** Boolean: an undocked panel's window is maximized. */
    MAXIMIZED,
    /** Id of the screen an undocked panel's window is on. */
    DEVICE,
    /** Boolean: the panel is open; listeners see it change to false when the panel closes. */
    OPEN
}
