/*
 * Stand-in for the status database server: records the channel values and alert events the agents
 * publish, and serves them as JSON over HTTP on loopback, at the port of the setting
 * ccs.statusdb.port (default 18080):
 *   GET /channels                            the channel paths described or recorded, and
 *                                            "agent/alerts/ID" for alerts
 *   GET /data?path=P&t1=T1&t2=T2&bins=N      values of P between T1 and T2 (ms), at most N bins
 *                                            (each bin's mean with min, max and rms), and limits
 *   GET /alerts?agent=A&since=T              the alerts A raised since T
 *   GET /alertevents?id=A/ID&t1=T1&t2=T2     the events of an alert between T1 and T2
 */
package org.galvirio.ccs.localdb.statusdb.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.galvirio.ccs.bus.messages.StatusDataProviderDictionary;
import org.galvirio.ccs.bus.messages.StatusRaisedAlert;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.messaging.AgentMessagingLayer;

public class StatusDatabaseServer {

    private static final String[] LIMITS = {"alarmLow", "warnLow", "warnHigh", "alarmHigh"};
    private final ObjectMapper json = new ObjectMapper();
    private final Map<String, TreeMap<Long, Double>> values = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> attributes = new LinkedHashMap<>();
    private final Map<String, AlertInfo> alerts = new LinkedHashMap<>();
    private final Map<String, List<AlertEvent>> events = new LinkedHashMap<>();

    /** Joins the bus as a listener and starts serving. */
    public static void start() {
        StatusDatabaseServer server = new StatusDatabaseServer();
        AgentMessagingLayer messaging = new AgentMessagingLayer("statusdb", AgentInfo.AgentType.LISTENER, new Properties());
        messaging.addBusMessageListener(server::record);
        messaging.connect();
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                    Integer.getInteger("ccs.statusdb.port", 18080)), 0);
            http.createContext("/channels", e -> server.reply(e, q -> server.channels()));
            http.createContext("/data", e -> server.reply(e, server::data));
            http.createContext("/alerts", e -> server.reply(e, server::alerts));
            http.createContext("/alertevents", e -> server.reply(e, server::alertEvents));
            http.start();
        } catch (IOException x) {
            throw new IllegalStateException("Status database server cannot start", x);
        }
    }

    private synchronized void record(org.galvirio.ccs.bus.messages.BusMessage<?, ?> m) {
        String agent = m.getOriginAgentInfo().getName();
        if (m instanceof StatusSubsystemData) {
            ((StatusSubsystemData) m).getEncodedData().forEach((path, value) -> {
                if (value instanceof Number) {
                    values.computeIfAbsent(agent + "/" + path, k -> new TreeMap<>()).put(m.getTimeStamp(), ((Number) value).doubleValue());
                }
            });
        } else if (m instanceof StatusDataProviderDictionary) {
            for (DataProviderInfo info : ((StatusDataProviderDictionary) m).getDataProviderDictionary().getDataProviderInfos()) {
                attributes.put(agent + "/" + info.getPath(), info.getAttributes());
            }
        } else if (m instanceof StatusRaisedAlert) {
            StatusRaisedAlert a = (StatusRaisedAlert) m;
            String id = agent + "/" + a.getRaisedAlert().getAlertId();
            alerts.put(id, new AlertInfo(a.getRaisedAlert().getAlertId(), agent, a.getRaisedAlert().getDescription()));
            events.computeIfAbsent(id, k -> new ArrayList<>()).add(new AlertEvent(m.getTimeStamp(), a.getAlertState(), a.getCause()));
        }
    }

    private void reply(HttpExchange exchange, Function<Map<String, String>, Object> handler) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String q = exchange.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        byte[] body;
        int status = 200;
        try {
            Object out;
            synchronized (this) {
                out = handler.apply(query);
            }
            body = json.writeValueAsBytes(out);
        } catch (RuntimeException x) {
            status = 400;
            body = String.valueOf(x.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private List<String> channels() {
        TreeSet<String> out = new TreeSet<>(values.keySet());
        out.addAll(attributes.keySet());
        alerts.keySet().forEach(id -> {
            int i = id.indexOf('/');
            out.add(id.substring(0, i) + "/alerts/" + id.substring(i + 1));
        });
        return new ArrayList<>(out);
    }

    private static long number(Map<String, String> q, String key) {
        return Long.parseLong(q.get(key));
    }

    /** Time, mean, min, max and rms of each bin of the values, with the limits as pairs of points. */
    private Map<String, Object> data(Map<String, String> q) {
        String path = q.get("path");
        long t1 = number(q, "t1"), t2 = number(q, "t2");
        int bins = Math.max(1, Integer.parseInt(q.getOrDefault("bins", "500")));
        TreeMap<Long, Double> series = values.getOrDefault(path, new TreeMap<>());
        Map<Long, Double> range = series.subMap(t1, true, t2, true);
        int perBin = Math.max(1, (range.size() + bins - 1) / bins);
        List<Long> time = new ArrayList<>();
        List<Double> mean = new ArrayList<>(), min = new ArrayList<>(), max = new ArrayList<>(), rms = new ArrayList<>();
        List<Map.Entry<Long, Double>> entries = new ArrayList<>(range.entrySet());
        for (int start = 0; start < entries.size(); start += perBin) {
            List<Map.Entry<Long, Double>> bin = entries.subList(start, Math.min(entries.size(), start + perBin));
            double sum = 0, lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
            long tsum = 0;
            for (Map.Entry<Long, Double> e : bin) {
                sum += e.getValue();
                tsum += e.getKey() - t1;
                lo = Math.min(lo, e.getValue());
                hi = Math.max(hi, e.getValue());
            }
            double m = sum / bin.size(), var = 0;
            for (Map.Entry<Long, Double> e : bin) {
                var += (e.getValue() - m) * (e.getValue() - m);
            }
            time.add(t1 + tsum / bin.size());
            mean.add(m);
            min.add(lo);
            max.add(hi);
            rms.add(Math.sqrt(var / bin.size()));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("path", path);
        out.put("time", time);
        out.put("value", mean);
        out.put("min", min);
        out.put("max", max);
        out.put("rms", rms);
        Map<String, Object> limits = new LinkedHashMap<>();
        Map<String, String> attr = attributes.getOrDefault(path, Map.of());
        for (String key : LIMITS) {
            if (attr.containsKey(key) && !time.isEmpty()) {
                limits.put(key, Double.parseDouble(attr.get(key)));
            }
        }
        out.put("limits", limits);
        return out;
    }

    private AlertInfo.AlertInfoList alerts(Map<String, String> q) {
        String agent = q.get("agent");
        long since = number(q, "since");
        AlertInfo.AlertInfoList out = new AlertInfo.AlertInfoList();
        alerts.forEach((id, info) -> {
            if (info.getSubsystemName().equals(agent)
                    && events.get(id).stream().anyMatch(e -> e.getTime() >= since)) {
                out.list.add(info);
            }
        });
        return out;
    }

    private List<AlertEvent> alertEvents(Map<String, String> q) {
        long t1 = number(q, "t1"), t2 = number(q, "t2");
        return events.getOrDefault(q.get("id"), List.of()).stream().filter(e -> e.getTime() >= t1 && e.getTime() <= t2).toList();
    }
}
