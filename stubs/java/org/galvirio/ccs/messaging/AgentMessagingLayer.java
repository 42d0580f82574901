/*
 * Stand-in for the agents' framework: the message bus, here in-process. Agents connect under a
 * name, publish status and log messages to every listener, send commands to each other and get
 * the ack, nack and result back, and hold locks (with a level) on other agents. Messages are
 * delivered in order on one dispatcher thread. The first connect starts the simulated subsystems.
 */
package org.galvirio.ccs.messaging;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.AgentLock;
import org.galvirio.ccs.bus.messages.BusMessage;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.StatusLock;
import org.galvirio.ccs.simulation.Simulation;

public class AgentMessagingLayer {

    /** Executes commands sent to an agent; replies go through the given consumer. */
    public interface CommandReceiver {

        void receive(CommandRequest request, Consumer<BusMessage<?, ?>> reply);
    }

    private static final Map<String, AgentMessagingLayer> agents = new LinkedHashMap<>();
    private static final Map<String, AgentLock> locks = new LinkedHashMap<>();
    private static final Map<String, Integer> levels = new LinkedHashMap<>();
    private static final ExecutorService dispatcher = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "bus-dispatcher");
        t.setDaemon(true);
        return t;
    });
    private static boolean simulationStarted;

    private final AgentInfo info;
    private final String token = UUID.randomUUID().toString();
    private final List<Consumer<BusMessage<?, ?>>> listeners = new CopyOnWriteArrayList<>();
    private final List<AgentPresenceListener> presenceListeners = new CopyOnWriteArrayList<>();
    private volatile CommandReceiver receiver;
    private boolean connected;

    public AgentMessagingLayer(String name, AgentInfo.AgentType type, Properties properties) {
        info = new AgentInfo(name, type, properties);
    }

    /**
     * Joins the bus: this layer's presence listeners are told of the agents already there, and
     * theirs of this one.
     */
    public void connect() {
        List<AgentMessagingLayer> others;
        synchronized (agents) {
            if (agents.containsKey(info.getName())) {
                throw new IllegalStateException("An agent named " + info.getName() + " is already on the bus");
            }
            others = new ArrayList<>(agents.values());
            agents.put(info.getName(), this);
            connected = true;
        }
        AgentInfo[] present = others.stream().map(a -> a.info).toArray(AgentInfo[]::new);
        dispatcher.execute(() -> {
            if (present.length > 0) {
                presenceListeners.forEach(l -> l.connected(present));
            }
            others.forEach(a -> a.presenceListeners.forEach(l -> l.connected(info)));
        });
        synchronized (agents) {
            if (simulationStarted) {
                return;
            }
            simulationStarted = true;
        }
        Simulation.start();
    }

    public void disconnect() {
        List<AgentMessagingLayer> others;
        synchronized (agents) {
            if (!connected) {
                return;
            }
            connected = false;
            agents.remove(info.getName());
            others = new ArrayList<>(agents.values());
        }
        dispatcher.execute(() -> others.forEach(a -> a.presenceListeners.forEach(l -> l.disconnected(info))));
    }

    public AgentInfo getAgentInfo() {
        return info;
    }

    /** The lock token of this connection. */
    public String getToken() {
        return token;
    }

    public List<AgentInfo> getConnectedAgents() {
        synchronized (agents) {
            return agents.values().stream().map(a -> a.info).toList();
        }
    }

    public void addAgentPresenceListener(AgentPresenceListener l) {
        presenceListeners.add(l);
    }

    public void removeAgentPresenceListener(AgentPresenceListener l) {
        presenceListeners.remove(l);
    }

    /** Listens to every message on the bus. */
    public void addBusMessageListener(Consumer<BusMessage<?, ?>> l) {
        listeners.add(l);
    }

    public void removeBusMessageListener(Consumer<BusMessage<?, ?>> l) {
        listeners.remove(l);
    }

    public void setCommandReceiver(CommandReceiver receiver) {
        this.receiver = receiver;
    }

    /** Publishes a message from this agent to every listener on the bus. */
    public void sendMessage(BusMessage<?, ?> message) {
        message.setOriginAgentInfo(info);
        publish(message);
    }

    private static void publish(BusMessage<?, ?> message) {
        List<AgentMessagingLayer> all;
        synchronized (agents) {
            all = new ArrayList<>(agents.values());
        }
        dispatcher.execute(() -> all.forEach(a -> a.listeners.forEach(l -> l.accept(message))));
    }

    /**
     * Sends a command; its ack or nack, then its result, are published and handed to replies on
     * the dispatcher thread.
     *
     * @throws IllegalArgumentException if no agent of the destination's name is on the bus
     */
    public void sendCommand(CommandRequest request, Consumer<BusMessage<?, ?>> replies) {
        AgentMessagingLayer target = find(request.getDestinationAgent());
        CommandReceiver r = target.receiver;
        if (r == null) {
            throw new IllegalArgumentException("Agent " + target.info.getName() + " takes no commands");
        }
        sendMessage(request);
        r.receive(request, reply -> {
            reply.setOriginAgentInfo(target.info);
            publish(reply);
            dispatcher.execute(() -> replies.accept(reply));
        });
    }

    private static AgentMessagingLayer find(String name) {
        synchronized (agents) {
            AgentMessagingLayer a = agents.get(name);
            if (a == null) {
                throw new IllegalArgumentException("No agent named " + name + " on the bus");
            }
            return a;
        }
    }

    // Locks: an agent holds a lock on another, with a level that starts at 0.

    public AgentLock lock(String agent) {
        AgentMessagingLayer target = find(agent);
        AgentLock lock;
        synchronized (agents) {
            AgentLock old = locks.get(agent);
            if (old != null && !old.getAgentName().equals(info.getName())) {
                throw new IllegalStateException(agent + " is locked by " + old.getAgentName());
            }
            lock = new AgentLock(info.getName(), agent);
            locks.put(agent, lock);
            levels.putIfAbsent(agent, 0);
        }
        target.sendMessage(new StatusLock(lock, levels.get(agent)));
        return lock;
    }

    public void unlock(String agent) {
        AgentMessagingLayer target = find(agent);
        synchronized (agents) {
            checkHolder(agent);
            locks.remove(agent);
            levels.remove(agent);
        }
        target.sendMessage(new StatusLock(null, 0));
    }

    public void setLevel(String agent, int level) {
        AgentMessagingLayer target = find(agent);
        AgentLock lock;
        synchronized (agents) {
            lock = checkHolder(agent);
            levels.put(agent, level);
        }
        target.sendMessage(new StatusLock(lock, level));
    }

    private AgentLock checkHolder(String agent) {
        AgentLock lock = locks.get(agent);
        if (lock == null || !lock.getAgentName().equals(info.getName())) {
            throw new IllegalStateException(agent + " is not locked by " + info.getName());
        }
        return lock;
    }

    /** The lock on an agent, or null. */
    public static AgentLock getLock(String agent) {
        synchronized (agents) {
            return locks.get(agent);
        }
    }

    /** The level of the holder of the lock on an agent; 0 when it is free. */
    public static int getLockLevel(String agent) {
        synchronized (agents) {
            return levels.getOrDefault(agent, 0);
        }
    }
}
