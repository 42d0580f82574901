/*
 * Registers a deprecated channels filter under the console path Built-In/Monitored that adds no
 * logic of its own, handing its four parameters, a fixed title and the AgentChannel.Key.FORMAT key
 * to GenericFilter.
 */
package org.galvirio.ccs.gconsole.agent.filter;

import org.galvirio.ccs.gconsole.services.aggregator.AgentChannel;
import org.galvirio.ccs.gconsole.annotations.ConsoleLookup;

/**
 * The description text documents the four constructor parameters, so renaming or adding one means
 * editing it too.
 */
@ConsoleLookup(
		id="org.galvirio.ccs.gconsole.agent.AgentChannelsFilter", name="Monitored channels",
		path="Built-In/Monitored",
		description="Channels filter that selects monitoring channels as specified in the Groovy description. "
			+ "<p><b>Optional parameters:</b><dl>"
			+ "<dt>agents</dt><dd>Comma-separated list of subsystems accepted by this filter.</dd>"
			+ "<dt>delimeter</dt><dd>Character in the original channel path that should be replaced by a slash (and therefore used as a path delimeter).</dd>"
			+ "<dt>separatePagesForAgents</dt><dd>If true, the subsystem name is used as a page name.</dd>"
			+ "<dt>fields</dt><dd>Comma-separated list of fields to display. "
			+ "Available standard fields: VALUE, UNITS, LOW_ALARM, LOW_WARN, ALERT_LOW, HIGH_ALARM, HIGH_WARN, ALERT_HIGH, DESCR."
			+ "Any attribute or metadata key may be used as well.</dd>"
			+ "</dl>"
)
@Deprecated
public class MonitorOnly extends GenericFilter {

	public MonitorOnly(String agents, String delimeter, boolean separatePagesForAgents, String fields) {
		// The title and FORMAT key are fixed here, and the caller's arguments are reordered to fit
		// GenericFilter's constructor.
		super("Monitored channels", agents, AgentChannel.Key.FORMAT, delimeter, separatePagesForAgents, fields);
	}
	
}
