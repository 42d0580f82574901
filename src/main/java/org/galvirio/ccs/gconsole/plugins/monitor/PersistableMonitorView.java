package org.galvirio.ccs.gconsole.plugins.monitor;

import javax.swing.JComponent;

import org.galvirio.ccs.gconsole.base.filter.AgentChannelsFilter;
import org.galvirio.ccs.gconsole.base.filter.PersistableAgentChannelsFilter;
import org.galvirio.ccs.gconsole.services.aggregator.AgentStatusListener;
import org.galvirio.ccs.gconsole.services.persist.Persistable;

/**
 * A monitoring page: it shows the channels its filter selects and follows their values.
 */
public interface PersistableMonitorView extends Persistable, AgentStatusListener {

    /** The page's component. */
    JComponent getPanel();

    PersistableAgentChannelsFilter getFilter();

    void setFilter(AgentChannelsFilter filter);

    MonitorFormat getFormatter();

    void setFormatter(MonitorFormat formatter);

    /** True while the view shows no channel. */
    boolean isEmpty();
}
