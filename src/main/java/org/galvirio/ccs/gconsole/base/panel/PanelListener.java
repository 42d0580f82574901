package org.galvirio.ccs.gconsole.base.panel;

/**
 * Told of changes to the properties of a panel.
 */
public interface PanelListener {

    void process(PanelEvent event);
}
