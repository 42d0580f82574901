package org.galvirio.ccs.subsystem.monitor.ui.tree;

import java.io.OutputStream;

/**
 * A display of monitoring channels whose data can be saved.
 */
public interface MonitorDisplay {

    /** Writes the displayed channels' data in the given format, such as "text/plain". */
    void saveData(OutputStream out, String mimeType);
}
