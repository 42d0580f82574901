package org.galvirio.ccs.gconsole.plugins.tracer;

import java.io.Serializable;

/**
 * Accepts, rejects or changes a message shown by a message viewer.
 */
public interface MessageFilter extends Serializable {

    /**
     * @return the message, possibly changed, or null to drop it
     */
    FilteredMessage apply(FilteredMessage message);
}
