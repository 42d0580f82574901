/*
 * Stand-in for the hardware: one simulated subsystem agent. Its main component and its "sensor"
 * sub-component take commands; it publishes its info, dictionaries, configuration, states, lock
 * changes, log messages, heart beats and, every second, channel values that drift and answer to
 * commands. A value past its limits raises an alert, which stays until cleared by command.
 */
package org.galvirio.ccs.simulation;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.AgentLock;
import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.data.ConfigurationInfo;
import org.galvirio.ccs.bus.data.DataProviderDictionary;
import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.galvirio.ccs.bus.data.RaisedAlertInstance;
import org.galvirio.ccs.bus.data.RaisedAlertSummary;
import org.galvirio.ccs.bus.messages.BusMessage;
import org.galvirio.ccs.bus.messages.CommandAck;
import org.galvirio.ccs.bus.messages.CommandNack;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.CommandResult;
import org.galvirio.ccs.bus.messages.LogMessage;
import org.galvirio.ccs.bus.messages.StatusAgentInfo;
import org.galvirio.ccs.bus.messages.StatusClearedAlert;
import org.galvirio.ccs.bus.messages.StatusCommandDictionary;
import org.galvirio.ccs.bus.messages.StatusConfigurationInfo;
import org.galvirio.ccs.bus.messages.StatusDataProviderDictionary;
import org.galvirio.ccs.bus.messages.StatusHeartBeat;
import org.galvirio.ccs.bus.messages.StatusLock;
import org.galvirio.ccs.bus.messages.StatusRaisedAlert;
import org.galvirio.ccs.bus.messages.StatusStateBundle;
import org.galvirio.ccs.bus.messages.StatusStateChangeNotification;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.bus.states.StateBundle;
import org.galvirio.ccs.command.Dictionary;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.messaging.AgentPresenceListener;
import org.galvirio.ccs.services.AgentCommandDictionaryService;

public class SimulatedSubsystem {

    private static final int HEARTBEAT_SECONDS = 5;

    /** A monitored value with its limits; the alert ids are path + "/low" and path + "/high". */
    static class Channel {

        final String path, units, format, description;
        final double lowAlarm, lowWarn, highWarn, highAlarm;
        double value;

        Channel(String path, String units, String format, String description, double lowAlarm, double lowWarn,
                double highWarn, double highAlarm, double value) {
            this.path = path;
            this.units = units;
            this.format = format;
            this.description = description;
            this.lowAlarm = lowAlarm;
            this.lowWarn = lowWarn;
            this.highWarn = highWarn;
            this.highAlarm = highAlarm;
            this.value = value;
        }

        DataProviderInfo info() {
            Map<String, String> a = new LinkedHashMap<>();
            a.put("units", units);
            a.put("format", format);
            a.put("description", description);
            a.put("alarmLow", Double.toString(lowAlarm));
            a.put("warnLow", Double.toString(lowWarn));
            a.put("warnHigh", Double.toString(highWarn));
            a.put("alarmHigh", Double.toString(highAlarm));
            a.put("alertLow", path + "/low");
            a.put("alertHigh", path + "/high");
            return new DataProviderInfo(path, a);
        }

        AlertState low() {
            return value < lowAlarm ? AlertState.ALARM : value < lowWarn ? AlertState.WARNING : AlertState.NOMINAL;
        }

        AlertState high() {
            return value > highAlarm ? AlertState.ALARM : value > highWarn ? AlertState.WARNING : AlertState.NOMINAL;
        }
    }

    private final String name;
    private final Random random = new Random();
    private final long startMillis = System.currentTimeMillis();
    private final ScheduledExecutorService timer;
    private final ExecutorService runner;
    private final Map<String, CommandTable> components = new LinkedHashMap<>();
    private final Channel temperature = new Channel("main/temperature", "°C", "%.2f", "Temperature of the plate",
            -10, 0, 40, 60, 20);
    private final Channel load = new Channel("main/load", "%", "%.1f", "Load of the supply", -1, 0, 90, 100, 50);
    private final Channel voltage = new Channel("sensor/voltage", "V", "%.3f", "Sensor supply voltage",
            4.5, 4.8, 5.2, 5.5, 5);
    private final List<Channel> channels = List.of(temperature, load, voltage);
    private final Map<String, AlertState> alertLevels = new TreeMap<>();
    private final RaisedAlertSummary alerts = new RaisedAlertSummary();
    private volatile AgentMessagingLayer messaging;
    private double setpoint = 20, offset;
    private StateBundle state = new StateBundle(Map.of("mode", "NORMAL"));
    private int tick;

    SimulatedSubsystem(String name) {
        this.name = name;
        timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, name + "-timer"));
        runner = Executors.newCachedThreadPool(r -> daemon(r, name + "-command"));
        components.put(name, new CommandTable(new Main()));
        components.put(name + "/sensor", new CommandTable(new Sensor()));
        timer.scheduleAtFixedRate(this::update, 1, 1, TimeUnit.SECONDS);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    void connect() {
        Properties p = new Properties();
        p.setProperty("agent.description", "Simulated " + name + " subsystem");
        AgentMessagingLayer m = new AgentMessagingLayer(name, AgentInfo.AgentType.WORKER, p);
        m.setCommandReceiver(this::receive);
        m.addAgentPresenceListener(new AgentPresenceListener() {
            @Override
            public void connected(AgentInfo... agents) {
                announce();
            }
        });
        boolean alone = m.getConnectedAgents().isEmpty();
        messaging = m;
        m.connect();
        if (alone) {
            announce();
        }
    }

    private void publish(BusMessage<?, ?> message) {
        AgentMessagingLayer m = messaging;
        if (m != null) {
            m.sendMessage(message);
        }
    }

    private synchronized void announce() {
        publish(new StatusAgentInfo(messaging.getAgentInfo()));
        Map<String, Dictionary> dictionaries = new LinkedHashMap<>();
        components.forEach((path, table) -> dictionaries.put(path, table.getDictionary()));
        publish(new StatusCommandDictionary(dictionaries));
        publish(new StatusDataProviderDictionary(new DataProviderDictionary(channels.stream().map(Channel::info).toList())));
        publish(new StatusConfigurationInfo(new ConfigurationInfo("Simulated " + name + ", setpoint " + setpoint)));
        publish(new StatusStateBundle(state));
    }

    private synchronized void update() {
        double t = (System.currentTimeMillis() - startMillis) / 1000.;
        temperature.value += (setpoint - temperature.value) * 0.3 + random.nextGaussian() * 0.1;
        load.value = 50 + 20 * Math.sin(t / 30) + random.nextGaussian();
        voltage.value = 5 + offset + 0.05 * Math.sin(t / 10) + random.nextGaussian() * 0.005;
        Map<String, Serializable> values = new TreeMap<>();
        for (Channel c : channels) {
            values.put(c.path, c.value);
            check(c, c.path + "/low", c.low(), "below");
            check(c, c.path + "/high", c.high(), "above");
        }
        publish(new StatusSubsystemData(values));
        if (tick++ % HEARTBEAT_SECONDS == 0) {
            publish(new StatusHeartBeat(HEARTBEAT_SECONDS * 1000));
        }
    }

    /** Raises an alert when its level changes while raised or newly leaves NOMINAL. */
    private void check(Channel c, String id, AlertState level, String side) {
        AlertState old = alertLevels.get(id);
        if (level == old || (old == null && level == AlertState.NOMINAL)) {
            return;
        }
        String cause = level == AlertState.NOMINAL ? c.path + " back within limits: " + String.format(c.format, c.value)
                : c.path + " " + side + " its " + level + " limit: " + String.format(c.format, c.value) + " " + c.units;
        raise(new Alert(id, c.description + " " + side + " limits"), level, cause);
    }

    private void raise(Alert alert, AlertState level, String cause) {
        alertLevels.put(alert.getAlertId(), level);
        alerts.addAlert(alert, new RaisedAlertInstance(level, System.currentTimeMillis(), cause));
        publish(new StatusRaisedAlert(new RaisedAlertSummary(alerts), alert, level, cause));
        publish(new LogMessage(level == AlertState.ALARM ? "SEVERE" : level == AlertState.WARNING ? "WARNING" : "INFO",
                "Alert " + alert.getAlertId() + " " + level + ": " + cause));
    }

    private void receive(CommandRequest request, Consumer<BusMessage<?, ?>> reply) {
        CommandTable table = components.get(request.getDestination());
        if (table == null) {
            reply.accept(new CommandNack("No component " + request.getDestination()));
            return;
        }
        String command = request.getBasicCommand().getCommand();
        CommandTable.Entry e = table.get(command);
        if (e == null) {
            reply.accept(new CommandNack("No command " + command + " in " + request.getDestination()));
            return;
        }
        Object[] args;
        try {
            args = CommandTable.convert(e.method(), request.getBasicCommand().getArguments());
        } catch (IllegalArgumentException x) {
            reply.accept(new CommandNack(x.getMessage()));
            return;
        }
        int level = e.annotation().level();
        if (level > 0 && !mayRun(request, level)) {
            reply.accept(new CommandNack(command + " needs the lock on " + name + " at level " + level));
            return;
        }
        int timeout = e.annotation().timeout();
        reply.accept(new CommandAck(timeout > 0 ? Duration.ofSeconds(timeout) : null));
        runner.execute(() -> {
            try {
                Object out = e.method().invoke(e.target(), args);
                reply.accept(new CommandResult(CommandTable.toSerializable(out), true));
                publish(new LogMessage("INFO", "Executed " + request.getDestination() + " " + command));
            } catch (InvocationTargetException x) {
                reply.accept(new CommandResult(x.getCause(), false));
                publish(new LogMessage("WARNING", command + " failed: " + x.getCause().getMessage()));
            } catch (IllegalAccessException x) {
                reply.accept(new CommandResult(x, false));
            }
        });
    }

    /** The sender holds the lock at a high enough level, or asks for the lock for this command. */
    private boolean mayRun(CommandRequest request, int level) {
        String sender = request.getOriginAgentInfo().getName();
        AgentLock lock = AgentMessagingLayer.getLock(name);
        if (lock != null && lock.getAgentName().equals(sender)) {
            return AgentMessagingLayer.getLockLevel(name) >= level;
        }
        return lock == null && request.getBasicCommand().getOptions().hasOption(AgentCommandDictionaryService.withLockOption.getName())
                && level <= Integer.getInteger("ccs.lock.maxLevel", 3);
    }

    /** The main component's commands. */
    public class Main {

        @Command(type = Command.CommandType.QUERY, description = "The subsystem's states")
        public String getState() {
            synchronized (SimulatedSubsystem.this) {
                return state.toString();
            }
        }

        @Command(level = 1, description = "Sets the temperature the plate moves to")
        public void setSetpoint(double value) {
            synchronized (SimulatedSubsystem.this) {
                setpoint = value;
            }
        }

        @Command(level = 2, type = Command.CommandType.CONFIGURATION, description = "Changes the operating mode")
        public void setMode(String mode) {
            synchronized (SimulatedSubsystem.this) {
                StateBundle old = state;
                state = new StateBundle(Map.of("mode", mode));
                publish(new StatusStateChangeNotification(state, old));
            }
        }

        @Command(type = Command.CommandType.QUERY, description = "Adds the numbers")
        public double sum(double... values) {
            double s = 0;
            for (double v : values) {
                s += v;
            }
            return s;
        }

        @Command(type = Command.CommandType.QUERY, description = "The published channels")
        public ArrayList<String> listChannels() {
            ArrayList<String> out = new ArrayList<>();
            channels.forEach(c -> out.add(c.path));
            return out;
        }

        @Command(timeout = 5, description = "Works for the given number of seconds; the ack gives it 5 s")
        public String sleep(int seconds) throws InterruptedException {
            Thread.sleep(seconds * 1000L);
            return "Slept " + seconds + " s";
        }

        @Command(description = "Fails with the given reason")
        public void fail(String reason) {
            throw new IllegalStateException(reason);
        }

        @Command(level = 1, description = "Raises an alert at a level (WARNING or ALARM)")
        public void raiseAlert(String id, AlertState level, String cause) {
            synchronized (SimulatedSubsystem.this) {
                raise(new Alert(id, "Alert raised by command"), level, cause);
            }
        }

        @Command(description = "Clears the given alerts, or all of them")
        public void clearAlerts(String... ids) {
            synchronized (SimulatedSubsystem.this) {
                List<String> cleared = new ArrayList<>();
                for (String id : ids.length == 0 ? new ArrayList<>(alertLevels.keySet()) : List.of(ids)) {
                    if (alerts.clearAlert(id)) {
                        cleared.add(id);
                    }
                    alertLevels.remove(id);
                }
                if (!cleared.isEmpty()) {
                    publish(new StatusClearedAlert(new RaisedAlertSummary(alerts), cleared.toArray(String[]::new)));
                }
            }
        }

        @Command(description = "Leaves the bus and comes back after the given seconds")
        public void reconnect(int seconds) {
            timer.schedule(() -> {
                AgentMessagingLayer m = messaging;
                messaging = null;
                m.disconnect();
                timer.schedule(SimulatedSubsystem.this::connect, seconds, TimeUnit.SECONDS);
            }, 200, TimeUnit.MILLISECONDS);
        }

        @Command(type = Command.CommandType.QUERY, category = Command.CommandCategory.SYSTEM,
                description = "Seconds since the subsystem started")
        public long getUptime() {
            return (System.currentTimeMillis() - startMillis) / 1000;
        }
    }

    /** The sensor sub-component's commands. */
    public class Sensor {

        @Command(type = Command.CommandType.QUERY, description = "The sensor's supply voltage")
        public double readVoltage() {
            synchronized (SimulatedSubsystem.this) {
                return voltage.value;
            }
        }

        @Command(level = 1, description = "Shifts the sensor's supply voltage")
        public void setOffset(double volts) {
            synchronized (SimulatedSubsystem.this) {
                offset = volts;
            }
        }
    }
}
