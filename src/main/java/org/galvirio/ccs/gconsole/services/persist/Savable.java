package org.galvirio.ccs.gconsole.services.persist;

import java.io.Serializable;

/**
 * A component whose settings can be saved and restored.
 */
public interface Savable {

    /** Applies saved settings; null restores the defaults. */
    void restore(Serializable descriptor);

    Serializable save();
}
