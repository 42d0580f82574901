/*
 * Stand-in for the hardware: starts the simulated subsystems, one agent per name in the setting
 * ccs.simulation.agents (default "thermal,power"), and the status database server.
 */
package org.galvirio.ccs.simulation;

import org.galvirio.ccs.localdb.statusdb.server.StatusDatabaseServer;

public class Simulation {

    public static void start() {
        StatusDatabaseServer.start();
        for (String name : System.getProperty("ccs.simulation.agents", "thermal,power").split(",")) {
            if (!name.isBlank()) {
                new SimulatedSubsystem(name.strip()).connect();
            }
        }
    }
}
