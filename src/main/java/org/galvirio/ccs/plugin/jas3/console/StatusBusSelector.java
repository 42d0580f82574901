/*
 * Accepts a message unchanged only when its bus message is a StatusMessage, and otherwise returns
 * null to reject it.
 */
package org.galvirio.ccs.plugin.jas3.console;

import org.galvirio.ccs.bus.messages.StatusMessage;

/**
 * Filter to select status messages.
 * 
 */
class StatusBusSelector implements MessageFilter {

    @Override
    public String getName() {
        return "Bus/Status";
    }

    @Override
    public String getDescription() {
        return "Selects status bus messages";
    }

    @Override
    public FilteredMessage test(FilteredMessage filteredMessage) {
        boolean accept = filteredMessage.getBusMessage() instanceof StatusMessage;
        return accept ? filteredMessage : null;
    }

}
