/*
 * Stand-in for the agents' framework: alert levels, in increasing severity.
 */
package org.galvirio.ccs.bus.states;

public enum AlertState {
    NOMINAL, WARNING, ALARM
}
