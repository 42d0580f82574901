/*
 * Stand-in for the agents' framework: a command line split into its command name, options and
 * arguments. Quotes and brackets group text into one token (quotes are dropped, brackets kept);
 * "-ab" gives the short options a and b, "--name" the long option name; a token such as "-1" that
 * does not start with a letter after the dash is an argument, and so is any quoted token.
 */
package org.galvirio.ccs.command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TokenizedCommand implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String command;
    private final List<String> arguments = new ArrayList<>();
    private final Options options = new Options();

    public TokenizedCommand(String text) {
        List<String> tokens = new ArrayList<>();
        List<Boolean> quoted = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        boolean inQuotes = false, started = false, wasQuoted = false;
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' && depth == 0) {
                inQuotes = !inQuotes;
                started = wasQuoted = true;
            } else if (!inQuotes && depth == 0 && Character.isWhitespace(c)) {
                if (started) {
                    tokens.add(token.toString());
                    quoted.add(wasQuoted);
                    token.setLength(0);
                    started = wasQuoted = false;
                }
            } else {
                if (!inQuotes && c == '[') {
                    depth++;
                } else if (!inQuotes && c == ']' && depth > 0) {
                    depth--;
                }
                token.append(c);
                started = true;
            }
        }
        if (started) {
            tokens.add(token.toString());
            quoted.add(wasQuoted);
        }
        command = tokens.isEmpty() ? "" : tokens.get(0);
        for (int i = 1; i < tokens.size(); i++) {
            String t = tokens.get(i);
            if (quoted.get(i) || !isOption(t)) {
                arguments.add(t);
            } else if (t.startsWith("--")) {
                options.add(t.substring(2));
            } else {
                for (char c : t.substring(1).toCharArray()) {
                    options.add(String.valueOf(c));
                }
            }
        }
    }

    private static boolean isOption(String t) {
        int start = t.startsWith("--") ? 2 : 1;
        return t.startsWith("-") && t.length() > start && Character.isLetter(t.charAt(start));
    }

    public String getCommand() {
        return command;
    }

    public List<String> getArguments() {
        return Collections.unmodifiableList(arguments);
    }

    public int getArgumentCount() {
        return arguments.size();
    }

    public Options getOptions() {
        return options;
    }
}
