package org.galvirio.ccs.gconsole.plugins.tracer;

/**
 * Applies its steps in order. A step marked OR joins the step before it into a group; a group
 * passes the message on as the first of its steps that accepts it changed it, and drops it if
 * none accepts it.
 */
public class MultistepFilter implements MessageFilter {

    private static final long serialVersionUID = 1L;
    final FilterStep[] steps;
    final boolean[] ors;

    public MultistepFilter(FilterStep[] steps, boolean[] ors) {
        this.steps = steps;
        this.ors = ors;
    }

    @Override
    public FilteredMessage apply(FilteredMessage message) {
        int i = 0;
        while (i < steps.length) {
            int end = i + 1;
            while (end < steps.length && ors[end]) {
                end++;
            }
            FilteredMessage out = null;
            for (int k = i; k < end && out == null; k++) {
                out = steps[k].apply(message);
            }
            if (out == null) {
                return null;
            }
            message = out;
            i = end;
        }
        return message;
    }
}
