/*
 * Decides for one message whether it satisfies a configured test, then rejects it, passes it or
 * modifies it. The constructor turns the raw code strings into derived state: template segments, a
 * pattern, and either a string predicate or a class. apply then extracts a target value from the
 * message according to Target and tests it according to Method. It may invert the result, and on
 * success it may replace the text, set a color and add a flag. The derived fields are transient,
 * so readResolve rebuilds the step after deserialization by running the same constructors.
 */
package org.galvirio.ccs.gconsole.plugins.tracer;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galvirio.ccs.gconsole.plugins.tracer.FilteredMessage.Flag;

/**
 * Configurable filter applied to extract, reject, and/or modify messages; one step of a
 * MultistepFilter.
 *
 */
public class FilterStep implements MessageFilter {

    private static final long serialVersionUID = 1L;

    public enum Target {
        OBJECT("The filter is applied to the BusMessage object. If the Method of<br>"
                + " the filter requires a String as a target, the BusMessage is<br>"
                + " converted to String by calling its toString() method.", "Object"),
        ORIGIN("The filter is applied to the name of the BusMessage origin.", "Origin"),
        SUMMARY("The filter is applied to the BusMessage summary string.", "Summary"),
        MESSAGE("The filter is applied to the message. String operations see the text<br>"
                + " produced by formatters embedded in previously applied filters; if none<br>"
                + " of them formatted the message, the BusMessage is converted to String by<br>"
                + " calling its toString() method. Class tests the BusMessage, and a named<br>"
                + " filter gets the whole message.", "Message"),
        FLAG("The filter is applied to the comma-separated list of flags attached<br>"
                + " to the message.", "Flag"),
        TEMPLATE("The filter definition string is expected to be in <br>"
                + "<tt>Template==Definition</tt> format. The filter is applied to<br>"
                + " the string produced by parsing the message with the template.<br>"
                + " If parsing fails, the filter is not satisfied. The template<br>"
                + " may include place holders in the <tt>${name}</tt> format,<br>"
                + " where <tt>name</tt> is a name of the message property, or one<br>"
                + " of the following:<br>"
                + " <b>ORIGIN:</b> Name of message origin<br>"
                + " <b>SUMMARY</b> Message summary string<br>"
                + " <b>TEXT</b> String formatted by previous filters<br>"
                + " <b>DATE</b> Message date in 'yyyy-MM-dd' format<br>"
                + " <b>TIME</b> Message time in 'HH:mm:ss' format<br>"
                + " <b>DT</b> Message date and time in 'yyyy-MM-dd HH:mm:ss' format<br>",
                "Template");
        private String toolTip;
        private String hr;

        private Target(String toolTip, String humanReadable) {
            this.toolTip = toolTip;
            this.hr = humanReadable;
        }

        public String getToolTip() {
            return toolTip;
        }

        public String toString() {
            return hr;
        }

    }

    public enum Method {
        REGEX("The definition string is a regular expression the target should match.", "Reg Ex"),
        WILDCARD("The definition string is a Unix-style wildcard the target should match.", "Wildcard"),
        CONTAINS("The target should contain the definition string.", "Contains"),
        EQUALS("The target should be equal to the definition string.", "Equals"),
        CLASS("The target should be an instance of the class specified by the<br>"
                + " definition string, or of its subclass.", "Class"),
        NAME("The filter of the named message viewer is applied to the message.", "Name");
        private String toolTip;
        private String hr;

        private Method(String toolTip, String humanReadable) {
            this.toolTip = toolTip;
            this.hr = humanReadable;
        }

        public String getToolTip() {
            return toolTip;
        }

        public String toString() {
            return hr;
        }

    }

    public enum Mode {
        ON("Reject messages that do not satisfy this filter", "On"),
        PASS("Accept all messages, change properties of those that satisfy this filter", "Pass"),
        OFF("Ignore this filter", "Off");
        private String toolTip;
        private String hr;

        private Mode(String toolTip, String humanReadable) {
            this.toolTip = toolTip;
            this.hr = humanReadable;
        }

        public String getToolTip() {
            return toolTip;
        }

        public String toString() {
            return hr;
        }

    }

    /**
     * Matches ${key} placeholders, with the key in group 1; a key cannot contain a closing brace.
     * For "${ORIGIN}: ${SUMMARY}" it finds ORIGIN and SUMMARY.
     */
    private static final Pattern pPar = Pattern.compile("\\$\\{([^}]+)\\}");
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private static final SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Built-in template keys, looked up before message properties of the same name.
     */
    private static final HashMap<String, Function<FilteredMessage, String>> key2func = new HashMap<>();
    static {
        key2func.put("ORIGIN", m -> m.getMessage().getOriginAgentInfo().getName());
        key2func.put("SUMMARY", m -> m.getMessage().getSummary());
        key2func.put("TEXT", m -> m.getText());
        key2func.put("DATE", m -> dateFormat.format(new Date(m.getMessage().getTimeStamp())));
        key2func.put("TIME", m -> timeFormat.format(new Date(m.getMessage().getTimeStamp())));
        key2func.put("DT", m -> dtFormat.format(new Date(m.getMessage().getTimeStamp())));
    }

    /**
     * Label set through setName; apply never reads it, and readResolve copies it onto the rebuilt
     * step.
     */
    private String name;
    private Mode mode;
    private boolean invert;
    private boolean format;
    private Target target;
    private Method method;
    /**
     * Raw definition strings as given. For TEMPLATE, element 0 is the template and element 1, if
     * present, is the definition; getCode returns this same array.
     */
    private String[] code;
    private Color color;
    private Flag action;
    /**
     * Serializable form of the delegate viewer, kept so readResolve can recreate the transient
     * delegate.
     */
    private Tracer.Descriptor delegateDescriptor;

    /**
     * Derived by the constructor and not serialized. clazz serves CLASS, tester serves the string
     * methods, template serves TEMPLATE, and pattern holds the definition, which is rewritten as a
     * regex for WILDCARD.
     */
    private transient Class clazz;
    private transient Predicate<String> tester;
    private transient Tracer delegate;
    private transient String pattern;
    private transient String[] template;

    /**
     * A step that applies the filter of a message viewer to the message.
     */
    public FilterStep(Tracer delegate, Mode mode, boolean invert, boolean format, Color color, Flag action) {
        // The viewer's name becomes the code, so the general constructor's default branch finds a
        // pattern in code[0] and its NAME branch needs nothing more; the delegate is assigned only
        // after that constructor returns.
        this(mode, invert, format, Target.MESSAGE, Method.NAME, getCode(delegate), color, action);
        this.delegate = delegate;
        delegateDescriptor = delegate == null ? null : delegate.save();
    }

    /**
     * Parses the target first, because TEMPLATE takes the template from code and leaves only the
     * definition in pattern, which the method step then compiles. Any parse failure, including a
     * bad regex or unknown class, surfaces as IllegalArgumentException.
     */
    public FilterStep(Mode mode, boolean invert, boolean format, Target target, Method method, String[] code, Color color, Flag action) {
        this.mode = mode;
        this.invert = invert;
        this.format = format;
        this.target = target;
        this.method = method;
        this.action = action;
        this.color = color;
        this.code = code;
        try {
            switch (target) {
                case TEMPLATE:
                    // Splits the template into alternating literals and keys. For "${ORIGIN}:
                    // ${SUMMARY}" the list becomes ["", "ORIGIN", ": ", "SUMMARY"]; the empty
                    // literal before a leading key keeps every key at an odd index.
                    String temp = code[0];
                    Matcher m = pPar.matcher(temp);
                    ArrayList<String> t = new ArrayList<>();
                    int s = 0;
                    while (m.find()) {
                        t.add(temp.substring(s, m.start()));
                        t.add(m.group(1));
                        s = m.end();
                    }
                    // A trailing literal is added only when text follows the last placeholder, so
                    // the array may end on a key.
                    if (s < temp.length()) {
                        t.add(temp.substring(s));
                    }
                    template = t.toArray(new String[t.size()]);
                    // With no definition, the pattern is empty, which CONTAINS and REGEX match on
                    // any text.
                    pattern = code.length == 1 ? "" : code[1];
                    break;
                default:
                    pattern = code[0];
            }
        } catch (IndexOutOfBoundsException x) {
            throw new IllegalArgumentException("Unable to create tracer filter", x);
        }
        try {
            switch (method) {
                case REGEX:
                    // asPredicate uses find, so an unanchored regex matches anywhere in the
                    // target.
                    tester = Pattern.compile(pattern).asPredicate();
                    break;
                case WILDCARD:
                    // The converted pattern is anchored at both ends, so unlike REGEX a wildcard
                    // must match the whole target.
                    pattern = wildcardToRegex(pattern);
                    tester = Pattern.compile(pattern).asPredicate();
                    break;
                case CONTAINS:
                    tester = message -> message.contains(pattern);
                    break;
                case EQUALS:
                    tester = message -> message.equals(pattern);
                    break;
                case CLASS:
                    clazz = Class.forName(pattern);
                    break;
                case NAME:
                    // The delegate is set by the constructor that takes it.
                    break;
                default:
                    throw new IllegalArgumentException("Unknown filtering method: " + method);
            }
        } catch (ClassNotFoundException | IllegalArgumentException x) {
            throw new IllegalArgumentException("Unable to create tracer filter", x);
        }
    }

    public Mode getMode() {
        return mode;
    }

    public boolean isInverted() {
        return invert;
    }

    public boolean isFormatting() {
        return format;
    }

    public Target getTarget() {
        return target;
    }

    public Method getMethod() {
        return method;
    }

    public String[] getCode() {
        return code;
    }

    /** The code shown for a step that applies the named viewer's filter. */
    public static String[] getCode(Tracer tracer) {
        // A null tracer and a nameless descriptor both yield a single empty string, so the array
        // always has exactly one element.
        String name = tracer == null ? null : tracer.getDescriptor().getName();
        return new String[]{name == null ? "" : name};
    }

    public Tracer getDelegate() {
        return delegate;
    }

    public Color getColor() {
        return color;
    }

    public Flag getFlag() {
        return action;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** A deserialized step is built again, so its derived fields are set. */
    private Object readResolve() {
        // Going through the constructors recomputes every transient field; the NAME branch also
        // recreates the delegate viewer from its saved descriptor.
        FilterStep step = method == Method.NAME
                ? new FilterStep(delegateDescriptor == null ? null : new Tracer(delegateDescriptor), mode, invert, format, color, action)
                : new FilterStep(mode, invert, format, target, method, code, color, action);
        step.name = name;
        return step;
    }

    @Override
    public FilteredMessage apply(FilteredMessage filteredMessage) {
        // An OFF step leaves the message untouched: it neither rejects the message nor applies the
        // color or flag.
        if (mode == Mode.OFF) {
            return filteredMessage;
        }
        Object targetObject;
         try {
            // Any exception while extracting the target, for example from a null origin, leaves
            // the target null. That has the same effect as a template key with no value.
            switch (target) {
                case OBJECT:
                    targetObject = filteredMessage.getMessage();
                    break;
                case ORIGIN:
                    targetObject = filteredMessage.getMessage().getOriginAgentInfo().getName();
                    break;
                case SUMMARY:
                    targetObject = filteredMessage.getMessage().getSummary();
                    break;
                case MESSAGE:
                    // CLASS needs the BusMessage object itself, not its text, so the class test
                    // sees the message type.
                    if (method == Method.CLASS) {
                        targetObject = filteredMessage.getMessage();
                    } else {
                        // Text set by an earlier formatting step takes priority, and the message's
                        // toString is the fallback.
                        targetObject = filteredMessage.getText();
                        if (targetObject == null) {
                            targetObject = filteredMessage.getMessage().toString();
                        }
                    }
                    break;
                case FLAG: {
                    EnumSet<Flag> flags = filteredMessage.getFlags();
                    if (flags == null) {
                        targetObject = "";
                    } else {
                        StringBuilder sb = new StringBuilder();
                        flags.forEach(flag -> sb.append(",").append(flag));
                        targetObject = sb.substring(1);
                    }
                    break;
                }
                case TEMPLATE:
                    targetObject = expand(filteredMessage);
                    break;
                default:
                    targetObject = null;
            }
        } catch (Throwable e) {
            targetObject = null;
        }

        // A null target fails every method without running it, including the NAME delegate.
        boolean accept = targetObject != null;
        if (accept) {
            switch (method) {
                case REGEX:
                case WILDCARD:
                case CONTAINS:
                case EQUALS:
                    // Every string method compares against the target's toString, so an OBJECT
                    // target is tested as the BusMessage's string form.
                    accept = tester.test(targetObject.toString());
                    break;
                case CLASS:
                    // The check uses the runtime class, so subclasses of the named class also
                    // pass.
                    accept = clazz.isAssignableFrom(targetObject.getClass());
                    break;
                case NAME:
                    // The delegate works on a copy of the message; its result is used only when
                    // formatting is on.
                    FilteredMessage fm = new FilteredMessage(filteredMessage);
                    // With no delegate, or a delegate without a filter, the copy passes unchanged
                    // and the step is satisfied.
                    MessageFilter filter = delegate == null ? null : delegate.getFilter();
                    fm = filter == null ? fm : filter.apply(fm);
                    if (fm == null) {
                        accept = false;
                    } else {
                        accept = true;
                        targetObject = fm;
                    }
                    break;
            }
        }

        // Inversion follows the test, so a target that could not be extracted counts as satisfied
        // when inverted; formatting then leaves the text alone because the target is null.
        if (invert) {
            accept = !accept;
        }

        if (accept) {
            // Formatting works in one of two ways. For NAME it replaces the whole message with the
            // delegate's result; otherwise it overwrites the text with the target's string, so for
            // TEMPLATE the displayed text becomes the expanded template.
            if (format) {
                if (targetObject instanceof FilteredMessage) {
                    filteredMessage = (FilteredMessage) targetObject;
                } else {
                    if (targetObject != null) {
                        filteredMessage.setText(targetObject.toString());
                    }
                }
            }
            // Color and flag are applied to a satisfied message in both ON and PASS modes.
            if (this.color != null) {
                filteredMessage.setColor(this.color);
            }
            if (action != null) {
                filteredMessage.addFlag(action);
            }
            return filteredMessage;
        } else {
            // Only ON drops an unsatisfied message; PASS returns it unmodified.
            return mode == Mode.ON ? null : filteredMessage;
        }
    }

    /**
     * Even template indexes are literals and odd ones keys, matching the layout built in the
     * constructor. Returns null, so the filter is not satisfied, when a key has no value.
     */
    private String expand(FilteredMessage message) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < template.length) {
            sb.append(template[i++]);
            // This check stops the loop when the array ends on a literal with no key after it. For
            // ["", "ORIGIN", ": ", "SUMMARY"] the loop alternates literal, key, literal, key and
            // then exits.
            if (i < template.length) {
                String value = expand(template[i++], message);
                if (value == null) {
                    return null;
                }
                sb.append(value);
            }
        }
        return sb.toString();
    }

    /**
     * A built-in function is tried first. The property of the same name is consulted only when no
     * function exists or the function returns null, so "${TEXT}" on an unformatted message reads a
     * property named TEXT.
     */
    private String expand(String key, FilteredMessage message) {
        Function<FilteredMessage, String> f = key2func.get(key);
        String out = f == null ? null : f.apply(message);
        if (out == null) {
            Object o = message.getProperty(key);
            if (o != null) {
                out = o.toString();
            }
        }
        return out;
    }

    /**
     * Converts a Unix-style wildcard to an anchored regex: * becomes .*, ? becomes a
     * single-character dot, and the listed metacharacters are escaped. For example, "run?.log*"
     * becomes "^run.\.log.*$".
     */
    private static String wildcardToRegex(String wildcard) {
        StringBuilder s = new StringBuilder();
        s.append('^');
        int is = wildcard.length();
        for (int i = 0; i < is; i++) {
            char c = wildcard.charAt(i);
            switch (c) {
                case '*':
                    s.append(".*");
                    break;
                case '?':
                    s.append(".");
                    break;
                case '(':
                case ')':
                case '[':
                case ']':
                case '$':
                case '^':
                case '.':
                case '{':
                case '}':
                case '|':
                case '+':
                case '\\':
                    // The escaped cases fall through to default, so each one is written as a
                    // backslash followed by the character itself.
                    s.append("\\");
                default:
                    s.append(c);
            }
        }
        s.append('$');
        return s.toString();
    }
}
