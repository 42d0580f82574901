package org.galvirio.ccs.gconsole.base.panel;

/**
 * Kinds of panels.
 */
public enum PanelType {
    /** Controls that act on what a data panel shows. */
    CONTROL,
    /** A page showing data. */
    DATA
}
