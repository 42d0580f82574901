/*
 * Unit tests that fix how CommandUtil splits, normalizes, recombines and parses console command
 * text. DictArg is a stub argument descriptor whose simple type and vararg flag steer normalize.
 * The other tests call the static helpers directly, and testCombineArguments checks that combining
 * then splitting gives back the original tokens. The tests share no state and can run in any
 * order.
 */
package org.galvirio.ccs.gconsole.agent.command;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.galvirio.ccs.command.DictionaryArgument;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.galvirio.ccs.gconsole.agent.command.CommandUtil.splitOnSpace;

public class CommandUtilTest {

    /**
     * Minimal DictionaryArgument whose only varying inputs are simpleType and vararg. The values
     * field is never set, so getAllowedValues returns null, and the stub never reports a default
     * value.
     */
    private static class DictArg implements DictionaryArgument {

        String description = "Description";
        String name = "Name";
        String type = "java.lang.String";
        String simpleType = "String";
        List<String> values;
        boolean vararg = false;

        DictArg() {
        }

        /**
         * The type and name fields keep their fixed values, so only these two flags differ between
         * the normalize cases.
         */
        DictArg(String simpleType, boolean vararg) {
            this.simpleType = simpleType;
            this.vararg = vararg;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getSimpleType() {
            return simpleType;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public List<String> getAllowedValues() {
            return values;
        }

        @Override
        public String getDefaultValue() {
            return null;
        }

        @Override
        public boolean hasDefaultValue() {
            return false;
        }

        @Override
        public boolean isVararg() {
            return vararg;
        }

    }

    @Test
    public void testNormalize() {
        // A scalar int is only trimmed. A String loses its surrounding quotes. A List wraps its
        // text in brackets, and blank List input becomes "[]".
        DictArg da = new DictArg("int", false);
        assertEquals("1", CommandUtil.normalize(" 1", da));
        assertEquals("-1", CommandUtil.normalize("-1 ", da));
        da = new DictArg("String", false);
        assertEquals("3 4", CommandUtil.normalize(" \"3 4\"", da));
        da = new DictArg("List", false);
        assertEquals("[1]", CommandUtil.normalize(" 1", da));
        assertEquals("[-1]", CommandUtil.normalize(" -1", da));
        assertEquals("[]", CommandUtil.normalize("  ", da));
        // Vararg values stay space-separated, and vararg String values keep their quotes.
        da = new DictArg("int", true);
        assertEquals("1 1", CommandUtil.normalize(" 1 1", da));
        da = new DictArg("String", true);
        assertEquals("1 2 \"3 4\"", CommandUtil.normalize("1 2 \"3 4\"", da));
        da = new DictArg("int", true);
        // A vararg int given a quoted "3 4" token makes normalize return null, so a caller gets
        // null instead of a value.
        assertEquals(null, CommandUtil.normalize("1 2 \"3 4\"", da));
    }

    @Test
    public void testSplitOnSpace() {
        // Null, empty and whitespace-only input all give an empty array whatever the second flag
        // is.
        assertArrayEquals(new String[]{}, splitOnSpace(null, true));
        assertArrayEquals(new String[]{}, splitOnSpace(null, false));
        assertArrayEquals(new String[]{}, splitOnSpace("", true));
        assertArrayEquals(new String[]{}, splitOnSpace("", false));
        assertArrayEquals(new String[]{}, splitOnSpace("   ", true));
        assertArrayEquals(new String[]{}, splitOnSpace(" \t \n ", false));

        assertArrayEquals(new String[]{"abc"}, splitOnSpace("abc", false));
        assertArrayEquals(new String[]{"abc"}, splitOnSpace("abc", true));
        assertArrayEquals(new String[]{"a", "b", "c"}, splitOnSpace("a b c", false));

        assertArrayEquals(new String[]{"a", "b"}, splitOnSpace("   a   b   ", false));
        assertArrayEquals(new String[]{"a", "b"}, splitOnSpace("a\t\tb", false));

        // Quotes group text that contains spaces. With the flag true, the quote characters stay in
        // the token.
        assertArrayEquals(new String[]{"a b", "c"}, splitOnSpace("\"a b\" c", false));
        assertArrayEquals(new String[]{"\"a b\"", "c"}, splitOnSpace("\"a b\" c", true));
        // Quotes inside a word do not split it. "foo\"a b\"baz" stays one token, and without the
        // flag the quotes are simply removed.
        assertArrayEquals(new String[]{"fooa bbaz"}, splitOnSpace("foo\"a b\"baz", false));
        assertArrayEquals(new String[]{"foo\"a b\"baz"}, splitOnSpace("foo\"a b\"baz", true));
        // An explicit pair of quotes gives an empty-string token, while blank input gives no token
        // at all.
        assertArrayEquals(new String[]{""}, splitOnSpace("\"\"", false));
        assertArrayEquals(new String[]{"\"\""}, splitOnSpace("\"\"", true));
        assertArrayEquals(new String[]{"a", "", "b"}, splitOnSpace("a \"\" b", false));
        // An unclosed quote runs to the end of the input.
        assertArrayEquals(new String[]{"a b c"}, splitOnSpace("\"a b c", false));
        assertArrayEquals(new String[]{"\"a b c"}, splitOnSpace("\"a b c", true));

        // Brackets group a list, including its commas and spaces. Nesting is tracked, so the inner
        // ']' in "[a, [b, c], d]" does not end the token.
        assertArrayEquals(new String[]{"[a, b]", "c"}, splitOnSpace("[a, b] c", false));
        assertArrayEquals(new String[]{"[a, b]", "c"}, splitOnSpace("[a, b] c", true));
        assertArrayEquals(new String[]{"[a, [b, c], d]", "e"}, splitOnSpace("[a, [b, c], d] e", false));
        assertArrayEquals(new String[]{"[a, b]", "x y", "c"}, splitOnSpace("[a, b] \"x y\" c", false));

        // A bracket inside quotes is plain text. An unclosed '[' runs to the end, and a stray ']'
        // is an ordinary character.
        assertArrayEquals(new String[]{"[a", "b"}, splitOnSpace("\"[a\" b", false));
        assertArrayEquals(new String[]{"[a, b, c"}, splitOnSpace("[a, b, c", false));
        assertArrayEquals(new String[]{"a]", "b"}, splitOnSpace("a] b", false));
    }

    @Test
    public void testCombineArguments() {
        // Tokens that contain a space get quoted. Tokens that are already quoted or bracketed are
        // left as they are.
        assertEquals("", CommandUtil.combineArguments(Collections.emptyList()));
        assertEquals("a b c", CommandUtil.combineArguments(Arrays.asList("a", "b", "c")));
        assertEquals("\"a b\" c", CommandUtil.combineArguments(Arrays.asList("a b", "c")));
        assertEquals("\"a b\"", CommandUtil.combineArguments(Collections.singletonList("\"a b\"")));
        assertEquals("[a, b]", CommandUtil.combineArguments(Collections.singletonList("[a, b]")));
        // The empty string becomes a pair of quotes, and the null element adds nothing, not even a
        // separating space.
        assertEquals("\"\"", CommandUtil.combineArguments(Arrays.asList("", null)));
        assertEquals("a \"b c\"", CommandUtil.combineArguments("a", "b c"));
        // Round trip: combining then splitting without keeping quotes returns the original four
        // tokens.
        String[] args = {"a", "b c", "[1, 2]", "d"};
        String result = CommandUtil.combineArguments(args);
        String[] split = CommandUtil.splitOnSpace(result, false);
        assertArrayEquals(new String[]{"a", "b c", "[1, 2]", "d"}, split);
    }

    @Test
    public void testParse() {
        // A blank command line parses as invalid.
        CommandUtil.ParsedCommand com = new CommandUtil.ParsedCommand("");
        assertFalse(null, com.isValid());

        // The first token is the agent, the second is the command name, and getN counts the
        // argument tokens.
        com = new CommandUtil.ParsedCommand("agent command x y");
        assertEquals("agent", com.getAgent());
        assertEquals("", com.getComponent(false));
        assertEquals("", com.getComponent(true));
        assertEquals("command", com.getCommandName());
        assertEquals("x y", com.getArgumentsAsString());
        assertEquals(2, com.getN());

        // A path after the agent's first '/' is the component. With true, getComponent puts the
        // leading slash back.
        com = new CommandUtil.ParsedCommand("a-gent3/b/c comMand x y");
        assertEquals("a-gent3", com.getAgent());
        assertEquals("b/c", com.getComponent(false));
        assertEquals("/b/c", com.getComponent(true));
        assertEquals("comMand", com.getCommandName());
        assertEquals("x y", com.getArgumentsAsString());
        assertEquals(2, com.getN());

        // Extra spaces are dropped, and the argument text is trimmed but keeps its quotes and
        // brackets. "y z" and [1, 2] each count as one argument, so N is 3.
        com = new CommandUtil.ParsedCommand("  agent  command x \"y z\" [1, 2] ");
        assertEquals("agent", com.getAgent());
        assertEquals("", com.getComponent(false));
        assertEquals("", com.getComponent(true));
        assertEquals("command", com.getCommandName());
        assertEquals("x \"y z\" [1, 2]", com.getArgumentsAsString());
        assertEquals(3, com.getN());

        // With no arguments, the argument string is empty and N is 0.
        com = new CommandUtil.ParsedCommand("agent command");
        assertEquals("agent", com.getAgent());
        assertEquals("", com.getComponent(false));
        assertEquals("", com.getComponent(true));
        assertEquals("command", com.getCommandName());
        assertEquals("", com.getArgumentsAsString());
        assertEquals(0, com.getN());

        // Options come first: long ones sorted as --name, then the short ones in one dash group;
        // "-1" is an argument, not an option.
        com = CommandUtil.parse("cam/ccd readTemp -xv --verbose -1 \"a b\" --all");
        assertEquals("readTemp", com.getCommandName());
        assertEquals("--all --verbose -vx -1 \"a b\"", com.getArgumentsAsString());
        assertEquals(2, com.getN());
    }

}
