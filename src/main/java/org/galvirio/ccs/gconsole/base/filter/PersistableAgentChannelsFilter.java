package org.galvirio.ccs.gconsole.base.filter;

import org.galvirio.ccs.gconsole.services.persist.Persistable;

/**
 * A channels filter that can be saved and made again.
 */
public interface PersistableAgentChannelsFilter extends AgentChannelsFilter, Persistable {
}
