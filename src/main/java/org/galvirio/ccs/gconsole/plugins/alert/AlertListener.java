package org.galvirio.ccs.gconsole.plugins.alert;

/**
 * Told when an agent's raised alerts change.
 */
public interface AlertListener {

    void onAlert(AlertEvent event);
}
