/*
 * Adds keyed and unkeyed value setters, each returning a boolean, to AgentChannel.
 */
package org.galvirio.ccs.gconsole.services.aggregator;

public interface MutableAgentChannel extends AgentChannel {
    boolean set(Object key, Object value);
    boolean set(Object value);
}
