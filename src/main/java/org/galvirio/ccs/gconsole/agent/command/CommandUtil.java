/*
 * Prepares console command text for sending to an agent. parse splits a string such as
 * "agent/component command args" into a ParsedCommand, and its arguments are written back out
 * through combineArguments. normalize checks each argument value against its dictionary type and
 * reshapes it where needed. splitOnSpace is the shared tokenizer that normalize uses for varargs
 * and collection values. getArguments wraps the last argument of a varargs command in
 * DictionaryArgumentImp so that normalize sees isVararg true for it. normalize then recurses with
 * a non-vararg wrapper to check each element.
 */
package org.galvirio.ccs.gconsole.agent.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galvirio.ccs.command.DictionaryArgument;
import org.galvirio.ccs.command.DictionaryCommand;
import org.galvirio.ccs.command.Options;
import org.galvirio.ccs.command.TokenizedCommand;

public class CommandUtil {

    /**
     * Marker value: combineArguments skips any argument equal to it, exactly as it skips null, so
     * a caller can blank out a slot without removing it from the list.
     */
    public static final String IGNORE = "_IGNORE_";

    /**
     * Normalize the input value to the form needed for executing the command.
     * If the argument is of a non-numeric, non-boolean, non-collection type and
     * the value is enclosed in " without any inner ", the enclosing quotes are removed.
     *
     * If the value has a numeric type it just checks that the input is valid.
     * Boolean values are converted to "true" or "false", and collection values
     * are enclosed in brackets if needed.
     *
     * @param input the raw argument text
     * @param arg the argument
     * @return the normalized form, or null if it couldn't be normalized.
     */
    public static String normalize(String input, DictionaryArgument arg) {
        // Blank input is not stripped, so a blank value reaching the default case comes back
        // unchanged, while the numeric cases reject it.
        if (!input.isBlank()) {
            input = input.strip();
        }
        String type = arg.getSimpleType();
        // Without a simple type no check is possible, so the stripped value passes through.
        if (type == null) {
            return input;
        }
        // Each space-separated token is checked against the same type through a non-vararg
        // wrapper, and one failure rejects the whole value. The tokens are joined as split, not as
        // normalized, so quotes around a string element are kept.
        if (arg.isVararg()) {
            if (input.isBlank()) {
                return "";
            }
            String[] args = splitOnSpace(input, true);
            DictionaryArgument tmp = new DictionaryArgumentImp(arg, false);
            for (String in : args) {
                if (normalize(in, tmp) == null) {
                    return null;
                }
            }
            return String.join(" ", args);
        }
        switch (type) {
            // decode also accepts sign and hex or octal prefixes such as "0x1F"; the text is
            // returned as typed, not converted to decimal.
            case "int": {
                try {
                    Integer.decode(input);
                    return input;
                } catch (NumberFormatException x) {
                    return null;
                }
            }
            case "long": {
                try {
                    Long.decode(input);
                    return input;
                } catch (NumberFormatException x) {
                    return null;
                }
            }
            case "float": {
                try {
                    Float.parseFloat(input);
                    return input;
                } catch (NumberFormatException x) {
                    return null;
                }
            }
            case "double": {
                try {
                    Double.parseDouble(input);
                    return input;
                } catch (NumberFormatException x) {
                    return null;
                }
            }
            case "boolean": {
                // parseBoolean yields true only for "true" in any case; any other text, such as
                // "yes" or "1", becomes "false", so this case never returns null.
                boolean b = Boolean.parseBoolean(input);
                return Boolean.toString(b);
            }
            case "List":
            case "Set":
            case "Map": {
                if (input.isBlank()) {
                    return "[]";
                }
                // Already bracketed input is returned without checking that its inner brackets
                // balance.
                if (input.startsWith("[") && input.endsWith("]")) {
                    return input;
                } else {
                    // Counts net bracket depth, and only balanced input is wrapped; "[1" gives
                    // null. For example, "a b" has no brackets or commas, so it splits to "[a,b]",
                    // while "1,2" becomes "[1,2]".
                    int level = 0;
                    boolean foundBrackets = false;
                    for (int i = 0; i < input.length(); i++) {
                        char c = input.charAt(i);
                        if (c == '[') {
                            level++;
                            foundBrackets = true;
                        } else if (c == ']') {
                            level--;
                            foundBrackets = true;
                        }
                    }
                    if (level == 0) {
                        if (foundBrackets) {
                            return "[" + input + "]";
                        } else if (input.contains(",")) {
                            return "[" + input + "]";
                        } else {
                            String[] args = splitOnSpace(input, true);
                            return "[" + String.join(",", args) + "]";
                        }
                    } else {
                        return null;
                    }
                }
            }
            default: {
                // The length check keeps a bare pair of quote characters as is rather than turning
                // it into an empty string. A value with an inner quote, like "a"b", also keeps its
                // outer quotes.
                if (input.startsWith("\"") && input.endsWith("\"") && input.length() > 2) {
                    String s1 = input.substring(1, input.length() - 1);
                    if (!s1.contains("\"")) {
                        return s1;
                    } else {
                        return input;
                    }
                }
                return input;
            }
        }
    }

    /**
     * Combine the args into a single string suitable for passing to any method
     * or command that needs it.
     *
     * @param args the arguments.
     * @return the space-separated arguments, skipping null and IGNORE values.
     */
    public static String combineArguments(String... args) {
        // Delegates through a list view of the array, so null and IGNORE entries are handled the
        // same way by both overloads.
        return combineArguments(Arrays.asList(args));
    }

    /**
     * Combine the args into a single string suitable for passing to any method
     * or command that needs it.
     *
     * @param args the arguments.
     * @return the space-separated arguments, skipping null and IGNORE values.
     */
    public static String combineArguments(Iterable<String> args) {
        StringBuilder sb = new StringBuilder();
        for (String arg : args) {
            // The separator is added only before a value that is actually appended, so skipped
            // entries leave no doubled spaces.
            if (arg == null || arg.equals(IGNORE)) {
                continue;
            } else if (sb.length() > 0) {
                sb.append(' ');
            }
            // An empty value is written as a pair of quotes so it survives as its own token when
            // the text is split again.
            if (arg.isEmpty()) {
                sb.append("\"\"");
            } else if (containsWhitespace(arg) && !isEnclosed(arg)) {
                sb.append('"').append(arg).append('"');
            } else {
                sb.append(arg);
            }
        }
        return sb.toString();
    }

    /**
     * Splits the input string on whitespace, keeping quoted text and
     * bracketed text together in a single token.
     *
     * @param in the string to process
     * @param keepQuotes true if quote characters should be kept in the tokens.
     * @return array of resulting tokens.
     */
    public static String[] splitOnSpace(String in, boolean keepQuotes) {
        List<String> result = new ArrayList<>();
        if (in == null) {
            return new String[0];
        }

        StringBuilder token = new StringBuilder();
        boolean inQuotes = false;
        int index = 0;
        int brackets = 0;
        boolean tokenStarted = false;

        // Scans one character at a time, so that quote state and bracket depth decide whether
        // whitespace ends a token.
        while (index < in.length()) {
            char c = in.charAt(index);
            // A quote marks the token as started even when quotes are dropped, so an empty quoted
            // pair still yields an empty token.
            if (c == '"') {
                inQuotes = !inQuotes;
                tokenStarted = true;
                if (keepQuotes) {
                    token.append(c);
                }
            } else if (!inQuotes && brackets == 0 && Character.isWhitespace(c)) {
                if (tokenStarted) {
                    result.add(token.toString());
                    token.setLength(0);
                    tokenStarted = false;
                }
            } else {
                // Brackets count only outside quotes, and the depth never drops below zero, so a
                // stray ] is kept as plain text.
                if (!inQuotes) {
                    if (c == '[') {
                        brackets++;
                    } else if (c == ']') {
                        if (brackets > 0) {
                            brackets--;
                        }
                    }
                }
                token.append(c);
                tokenStarted = true;
            }
            index++;
        }
        // An unclosed quote or bracket simply runs to the end of the input as one final token.
        if (tokenStarted) {
            result.add(token.toString());
        }
        return result.toArray(new String[0]);
    }

    public static class ParsedCommand {

        /**
         * Group 1 is the agent up to the first slash or whitespace. Group 2 is an optional
         * component starting with a slash, and group 3 is the command text after at least one
         * whitespace character. For example, "cam/ccd readTemp 3" gives "cam", "/ccd" and
         * "readTemp 3", while a bare agent name does not match.
         */
        private final Pattern p = Pattern.compile("\\s*([^/\\s]+)(/\\S+)?\\s+(.*)");
        private final String agent;
        private final String component;
        private final TokenizedCommand command;

        /**
         * When there is no match, all fields stay null. isValid reports this, and the command
         * accessors must not be called on such an instance because command is null.
         */
        public ParsedCommand(String commandAsString) {
            Matcher m = p.matcher(commandAsString);
            if (m.matches()) {
                agent = m.group(1);
                component = m.group(2);
                command = new TokenizedCommand(m.group(3));
            } else {
                component = null;
                agent = null;
                command = null;
            }
        }

        public boolean isValid() {
            return agent != null;
        }

        public String getAgent() {
            return agent;
        }

        public String getComponent(boolean includeLeadingSlash) {
            if (component == null) {
                return "";
            } else {
                // When the leading slash is not wanted, the first character is dropped, so "/ccd"
                // becomes "ccd".
                return includeLeadingSlash ? component : component.isEmpty() ? "" : component.substring(1);
            }
        }

        public TokenizedCommand getCommand() {
            return command;
        }

        public String getCommandName() {
            return command.getCommand();
        }

        /**
         * Rebuilds the argument text with options first: long options sorted, each written as
         * --name, then all single-letter options sorted into one dash group, then the arguments.
         * For example, options v, x and verbose with arguments a b give "--verbose -vx a b".
         */
        public String getArgumentsAsString() {
            String args = CommandUtil.combineArguments(command.getArguments());
            Options opts = command.getOptions();
            if (opts.hasOptions()) {
                TreeSet<String> shorts = new TreeSet<>();
                TreeSet<String> longs = new TreeSet<>();
                for (String s : opts.getOptions()) {
                    if (s.length() == 1) {
                        shorts.add(s);
                    } else {
                        longs.add(s);
                    }
                }
                StringBuilder sb = new StringBuilder();
                for (String s : longs) {
                    if (!sb.isEmpty()) {
                        sb.append(' ');
                    }
                    sb.append("--").append(s);
                }
                if (!sb.isEmpty() && !shorts.isEmpty()) {
                    sb.append(' ');
                }
                if (!shorts.isEmpty()) {
                    sb.append('-');
                    for (String s : shorts) {
                        sb.append(s);
                    }
                }
                if (args.isEmpty()) {
                    return sb.toString();
                } else {
                    return sb.toString() + " " + args;
                }
            } else {
                return args;
            }
        }

        /**
         * Number of positional arguments in the tokenized command.
         */
        public int getN() {
            return command.getArgumentCount();
        }

    }

    /**
     * Unlike the ParsedCommand constructor, this rejects an unmatched string with an
     * IllegalArgumentException, so callers always get a valid instance.
     */
    public static ParsedCommand parse(String commandAsString) {
        ParsedCommand com = new ParsedCommand(commandAsString);
        if (com.isValid()) {
            return com;
        } else {
            throw new IllegalArgumentException("Illegal command string: " + commandAsString);
        }
    }

    private static boolean containsWhitespace(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The length check keeps a lone quote character from counting as enclosed.
     */
    private static boolean isEnclosed(String s) {
        return (s.startsWith("\"") && s.endsWith("\"") && s.length() > 1)
                || (s.startsWith("[") && s.endsWith("]"));
    }

    /**
     * Only the last argument of a varargs command is wrapped. The result is a new array, so the
     * array returned by the command is not modified. The instanceof check makes repeated calls
     * return the same wrapping, and the n-- > 0 test skips an empty argument list.
     */
    public static DictionaryArgument[] getArguments(DictionaryCommand command) {
        DictionaryArgument[] out = command.getArguments();
        if (command.isVarArgs()) {
            int n = out.length;
            if (n-- > 0) {
                if (out[n] instanceof DictionaryArgumentImp) {
                    // already wrapped
                } else {
                    DictionaryArgument[] copy = new DictionaryArgument[out.length];
                    for (int i = 0; i < n; i++) {
                        copy[i] = out[i];
                    }
                    copy[n] = new DictionaryArgumentImp(out[n], true);
                    out = copy;
                }
            }
        }
        return out;
    }

    /**
     * Delegates every query to the wrapped argument except isVararg, which is fixed at
     * construction. getArguments marks the last argument as vararg this way, and normalize clears
     * the flag to check single elements.
     */
    public static class DictionaryArgumentImp implements DictionaryArgument {

        private final DictionaryArgument arg;
        private final boolean vararg;

        public DictionaryArgumentImp(DictionaryArgument arg, boolean vararg) {
            this.arg = arg;
            this.vararg = vararg;
        }

        @Override
        public String getDescription() {
            return arg.getDescription();
        }

        @Override
        public String getName() {
            return arg.getName();
        }

        @Override
        public String getSimpleType() {
            return arg.getSimpleType();
        }

        @Override
        public String getType() {
            return arg.getType();
        }

        @Override
        public List<String> getAllowedValues() {
            return arg.getAllowedValues();
        }

        @Override
        public String getDefaultValue() {
            return arg.getDefaultValue();
        }

        @Override
        public boolean hasDefaultValue() {
            return arg.hasDefaultValue();
        }

        @Override
        public boolean isVararg() {
            return vararg;
        }

    }
}
