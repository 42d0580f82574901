/*
 * Unit tests of tracer message filtering. Single FilterStep instances, and a MultistepFilter
 * combining several, are applied to FilteredMessage objects built from a LogMessage with an origin
 * agent. apply returns null to drop a message; otherwise it returns a message whose text, color or
 * flags may be set. message sets the text explicitly so that targets reading it see the log text.
 * step builds a step with no color or flag, and turns the template switch on only when the target
 * is TEMPLATE.
 */
package org.galvirio.ccs.gconsole.plugins.tracer;

import java.util.Properties;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.LogMessage;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class FilterStepTest {

    private static FilteredMessage message(String agent, String text) {
        LogMessage m = new LogMessage("INFO", text);
        m.setOriginAgentInfo(new AgentInfo(agent, AgentInfo.AgentType.WORKER, new Properties()));
        FilteredMessage fm = new FilteredMessage(m);
        fm.setText(text);
        return fm;
    }

    private static FilterStep step(FilterStep.Mode mode, boolean invert, FilterStep.Target target,
            FilterStep.Method method, String... code) {
        // The third argument is true exactly for TEMPLATE targets. The two trailing nulls are the
        // color and flag that a match would apply.
        return new FilterStep(mode, invert, target == FilterStep.Target.TEMPLATE, target, method, code, null, null);
    }

    @Test
    public void modesAndInversion() {
        FilterStep on = step(FilterStep.Mode.ON, false, FilterStep.Target.MESSAGE, FilterStep.Method.CONTAINS, "error");
        // An ON step with CONTAINS drops a message whose text lacks "error" and keeps one that has
        // it. Inversion reverses both outcomes.
        assertNull(on.apply(message("a", "all fine")));
        assertNotNull(on.apply(message("a", "an error")));
        FilterStep inverted = step(FilterStep.Mode.ON, true, FilterStep.Target.MESSAGE, FilterStep.Method.CONTAINS, "error");
        assertNotNull(inverted.apply(message("a", "all fine")));
        assertNull(inverted.apply(message("a", "an error")));
        // A PASS step never drops a message. A match from origin "a" gets red and the ATTENTION
        // flag; a miss from "b" passes through with neither set.
        FilterStep pass = new FilterStep(FilterStep.Mode.PASS, false, false, FilterStep.Target.ORIGIN,
                FilterStep.Method.EQUALS, new String[]{"a"}, java.awt.Color.RED, FilteredMessage.Flag.ATTENTION);
        assertEquals(java.awt.Color.RED, pass.apply(message("a", "x")).getColor());
        FilteredMessage other = pass.apply(message("b", "x"));
        assertNull(other.getColor());
        assertNull(other.getFlags());
        // An OFF step is disabled, so even text that does not equal "never" passes.
        FilterStep off = step(FilterStep.Mode.OFF, false, FilterStep.Target.MESSAGE, FilterStep.Method.EQUALS, "never");
        assertNotNull(off.apply(message("a", "x")));
    }

    @Test
    public void wildcardMatchesWholeTargetAndRegexAnywhere() {
        // WILDCARD must cover the whole origin: ? stands for one character and * for any run.
        // "thermal" therefore matches, but "my-thermal" does not.
        FilterStep wildcard = step(FilterStep.Mode.ON, false, FilterStep.Target.ORIGIN, FilterStep.Method.WILDCARD, "th?rm*");
        assertNotNull(wildcard.apply(message("thermal", "x")));
        assertNull(wildcard.apply(message("my-thermal", "x")));
        // In a wildcard a dot is a literal character, not "any character", so "axb" fails "a.b".
        FilterStep dot = step(FilterStep.Mode.ON, false, FilterStep.Target.ORIGIN, FilterStep.Method.WILDCARD, "a.b");
        assertNull(dot.apply(message("axb", "x")));
        // REGEX matches anywhere, so "rm" is found inside "my-thermal".
        FilterStep regex = step(FilterStep.Mode.ON, false, FilterStep.Target.ORIGIN, FilterStep.Method.REGEX, "rm");
        assertNotNull(regex.apply(message("my-thermal", "x")));
    }

    @Test
    public void templateRewritesTextAndMatchesItsDefinition() {
        // The first code string is the template and the second is the text to look for. ${ORIGIN},
        // ${TEXT} and ${Level} are filled from the message, giving "power: hot (INFO)" for origin
        // power and text hot. For origin thermal the result does not contain "power", so that
        // message is dropped.
        FilterStep template = step(FilterStep.Mode.ON, false, FilterStep.Target.TEMPLATE, FilterStep.Method.CONTAINS,
                "${ORIGIN}: ${TEXT} (${Level})", "power");
        assertEquals("power: hot (INFO)", template.apply(message("power", "hot")).getText());
        assertNull(template.apply(message("thermal", "hot")));
        // A place holder with no value fails the filter, even when the definition would match.
        FilterStep missing = step(FilterStep.Mode.ON, false, FilterStep.Target.TEMPLATE, FilterStep.Method.CONTAINS,
                "${ORIGIN} ${Nothing}", "power");
        assertNull(missing.apply(message("power", "hot")));
    }

    @Test
    public void orGroupPassesWhenOneStepDoes() {
        FilterStep isA = step(FilterStep.Mode.ON, false, FilterStep.Target.ORIGIN, FilterStep.Method.EQUALS, "a");
        FilterStep isB = step(FilterStep.Mode.ON, false, FilterStep.Target.ORIGIN, FilterStep.Method.EQUALS, "b");
        FilterStep hot = step(FilterStep.Mode.ON, false, FilterStep.Target.MESSAGE, FilterStep.Method.CONTAINS, "hot");
        // The boolean array marks steps that join the step before them with OR, so index 1 ORs isB
        // with isA. The pair is then ANDed with hot, giving (a or b) and hot. Tracing the cases:
        // a/hot and b/hot pass, c/hot fails the origin pair, and b/cold fails hot.
        MultistepFilter filter = new MultistepFilter(new FilterStep[]{isA, isB, hot}, new boolean[]{false, true, false});
        assertNotNull(filter.apply(message("a", "hot")));
        assertNotNull(filter.apply(message("b", "hot")));
        assertNull(filter.apply(message("c", "hot")));
        assertNull(filter.apply(message("b", "cold")));
    }
}
