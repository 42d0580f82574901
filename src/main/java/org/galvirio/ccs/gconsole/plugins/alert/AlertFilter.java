/*
 * Holds a filter's settings in a Descriptor that is persisted through Persistable and edited by an
 * AlertFilterEditor. getDescriptor hands out the live descriptor. save returns a clone whose
 * subfilter array is rebuilt, so later edits to the subfilters do not reach the saved copy.
 */
package org.galvirio.ccs.gconsole.plugins.alert;

import java.util.Arrays;

import org.galvirio.ccs.gconsole.services.persist.Persistable;

/**
 * A filter of the alerts shown: one or more subfilters (pages), each by agent and alert id
 * regular expressions, severities and acknowledgement, in show or hide (invert) mode.
 */
public class AlertFilter implements Persistable {

    private final Descriptor descriptor;

    public AlertFilter() {
        this(new Descriptor());
    }

    public AlertFilter(Descriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public Descriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public Descriptor save() {
        return descriptor.clone();
    }

    @Override
    public Persistable.Editor getEditor() {
        // Each call makes a new editor bound to this filter.
        return new AlertFilterEditor(this);
    }

    /**
     * A filter's settings. A null severity array accepts every severity; otherwise entries are
     * indexed by AlertState ordinal. A filter made of subfilters holds them in filters.
     */
    public static class Descriptor extends Persistable.Descriptor {

        private static final long serialVersionUID = 1L;
        private String agent;
        private String id;
        private boolean invert;
        private boolean[] latestSeverity;
        private boolean[] highestSeverity;
        private boolean ack;
        /**
         * When set, the subfilters are the pages, and toString prints only them, not the top-level
         * agent, id, severity and ack settings.
         */
        private Descriptor[] filters;

        public String getAgent() {
            return agent;
        }

        public void setAgent(String agent) {
            this.agent = agent;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public boolean isInvert() {
            return invert;
        }

        public void setInvert(boolean invert) {
            this.invert = invert;
        }

        public boolean[] getLatestSeverity() {
            return latestSeverity;
        }

        public void setLatestSeverity(boolean[] latestSeverity) {
            this.latestSeverity = latestSeverity;
        }

        public boolean[] getHighestSeverity() {
            return highestSeverity;
        }

        public void setHighestSeverity(boolean[] highestSeverity) {
            this.highestSeverity = highestSeverity;
        }

        public boolean isAck() {
            return ack;
        }

        public void setAck(boolean ack) {
            this.ack = ack;
        }

        public Descriptor[] getFilters() {
            return filters;
        }

        public void setFilters(Descriptor[] filters) {
            this.filters = filters;
        }

        @Override
        public Descriptor clone() {
            Descriptor d = (Descriptor) super.clone();
            if (filters != null) {
                // Each subfilter is cloned in turn, so nested subfilters are copied at every depth
                // and the clone gets a new array.
                d.filters = Arrays.stream(filters).map(Descriptor::clone).toArray(Descriptor[]::new);
            }
            return d;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("AlertFilter ").append(getName());
            // A plain filter prints on one line, e.g. "AlertFilter x {show, agent ..., ...}". A
            // filter made of subfilters prints one indented line per subfilter.
            if (filters == null) {
                sb.append(" {").append(page()).append('}');
            } else {
                for (Descriptor d : filters) {
                    sb.append("\n  {").append(d.page()).append('}');
                }
            }
            return sb.toString();
        }

        private String page() {
            // Null fields print as "null"; Arrays.toString also gives "null" for a null severity
            // array, the one that accepts every severity.
            return (invert ? "hide" : "show") + ", agent " + agent + ", id " + id
                    + ", latest severity " + Arrays.toString(latestSeverity)
                    + ", highest severity " + Arrays.toString(highestSeverity) + ", ack " + ack;
        }
    }
}
