/*
 * Sends GET requests, with query parameters URL-encoded into the address, to a server whose base
 * URL comes from a system property, and decodes each JSON reply with Jackson. Every failure,
 * whether no connection, a status other than 200 or an interrupt, becomes an IllegalStateException
 * in the shared get. The public methods then handle it differently. The channel list turns a
 * failure into an empty list and the alert list into null. Data and alert events let the exception
 * reach the caller, as do bad replies to data requests (NullPointerException, ClassCastException).
 */
package org.galvirio.ccs.gconsole.services.rest;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.galvirio.ccs.gconsole.plugins.trending.TrendData;
import org.galvirio.ccs.localdb.statusdb.server.AlertEvent;
import org.galvirio.ccs.localdb.statusdb.server.AlertInfo;

/**
 * Client of the status database server's HTTP+JSON interface, at the URL of the setting
 * ccs.rest.url (default http://localhost:18080).
 */
public class LsstRestService {

    /**
     * The paths are appended to this base as they are, so a base ending in "/" yields a double
     * slash.
     */
    private final String url;
    /**
     * One client serves every request; it waits at most 5 seconds to connect, while each request
     * has its own 20-second timeout.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    /**
     * The mapper fills fields directly, private ones too, and ignores JSON properties the target
     * types lack.
     */
    private final ObjectMapper json = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public LsstRestService() {
        url = System.getProperty("ccs.rest.url", "http://localhost:18080");
    }

    /**
     * Keys are written as they are and values are URL-encoded text. For example, path "a/b" and t1
     * 10 give "/data?path=a%2Fb&t1=10"; a null value is sent as "null".
     */
    private <T> T get(String path, Map<String, Object> query, TypeReference<T> type) {
        StringBuilder sb = new StringBuilder(url).append(path);
        char sep = '?';
        for (Map.Entry<String, Object> e : query.entrySet()) {
            sb.append(sep).append(e.getKey()).append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
            sep = '&';
        }
        try {
            HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(sb.toString())).timeout(Duration.ofSeconds(20)).build(),
                    HttpResponse.BodyHandlers.ofString());
            if (r.statusCode() != 200) {
                throw new IllegalStateException("Status database: " + r.body());
            }
            return json.readValue(r.body(), type);
        } catch (IOException x) {
            throw new IllegalStateException("Status database not available at " + url, x);
        } catch (InterruptedException x) {
            // The interrupt flag is set again so callers further up still see the interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(x);
        }
    }

    /**
     * The arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException
     * and a key that is not a String throws ClassCastException. A LinkedHashMap keeps the call's
     * order in the query string.
     */
    private static Map<String, Object> query(Object... keysAndValues) {
        Map<String, Object> q = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            q.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return q;
    }

    /** The paths of the channels the server has data for; empty if it cannot be reached. */
    public List<String> getChannels() {
        try {
            return get("/channels", Map.of(), new TypeReference<List<String>>() {
            });
        } catch (IllegalStateException x) {
            return List.of();
        }
    }

    /** The channel's values (ms times) between the edges, in at most the given number of bins. */
    public TrendData getData(String path, long begin, long end, int bins) {
        Map<String, Object> d = get("/data", query("path", path, "t1", begin, "t2", end, "bins", bins),
                new TypeReference<Map<String, Object>>() {
        });
        // JSON numbers arrive as Integer, Long or Double, hence the Number casts below; a missing
        // min, max, rms, limits, time or value key throws NullPointerException.
        Map<String, double[]> meta = new LinkedHashMap<>();
        for (String key : new String[]{"min", "max", "rms"}) {
            meta.put(key, doubles(d.get(key)));
        }
        Map<String, Double> limits = new LinkedHashMap<>();
        ((Map<?, ?>) d.get("limits")).forEach((k, v) -> limits.put((String) k, ((Number) v).doubleValue()));
        List<?> t = (List<?>) d.get("time");
        long[] time = new long[t.size()];
        for (int i = 0; i < time.length; i++) {
            time[i] = ((Number) t.get(i)).longValue();
        }
        return new TrendData(time, doubles(d.get("value")), meta, limits);
    }

    /**
     * Turns a JSON array of numbers into a double array; an element that is not a number throws
     * ClassCastException.
     */
    private static double[] doubles(Object list) {
        return ((List<?>) list).stream().mapToDouble(o -> ((Number) o).doubleValue()).toArray();
    }

    /** The alerts the agent raised since the time (ms), or null if the server cannot be reached. */
    public AlertInfo.AlertInfoList getAlertList(String agent, long since) {
        try {
            return get("/alerts", query("agent", agent, "since", since), new TypeReference<AlertInfo.AlertInfoList>() {
            });
        } catch (IllegalStateException x) {
            return null;
        }
    }

    /** The events of an alert ("agent/alertId") between the times (ms). */
    public List<AlertEvent> getAlerts(long begin, long end, String alert) {
        return get("/alertevents", query("id", alert, "t1", begin, "t2", end), new TypeReference<List<AlertEvent>>() {
        });
    }
}
