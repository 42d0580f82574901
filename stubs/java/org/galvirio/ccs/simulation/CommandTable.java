/*
 * Stand-in for the hardware: the commands of a simulated component, read by reflection from its
 * @Command methods, with the argument checks and conversions the framework would make.
 */
package org.galvirio.ccs.simulation;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.command.Dictionary;
import org.galvirio.ccs.command.DictionaryArgument;
import org.galvirio.ccs.command.DictionaryCommand;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.services.AgentCommandDictionaryService;

class CommandTable {

    record Entry(Object target, Method method, Command annotation, DictionaryCommand command) {
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final Dictionary dictionary;

    CommandTable(Object target) {
        List<DictionaryCommand> commands = new ArrayList<>();
        for (Method m : target.getClass().getMethods()) {
            Command a = m.getAnnotation(Command.class);
            if (a == null) {
                continue;
            }
            String name = a.name().isEmpty() ? m.getName() : a.name();
            DictionaryArgument[] args = Arrays.stream(m.getParameters()).map(Argument::new).toArray(DictionaryArgument[]::new);
            DictionaryCommand c = new DictionaryCommand(name, a.description(), a.type(), a.category(), a.level(),
                    m.isVarArgs(), args, a.level() > 0 ? List.of(AgentCommandDictionaryService.withLockOption) : List.of());
            commands.add(c);
            entries.put(name, new Entry(target, m, a, c));
        }
        commands.sort((x, y) -> x.getCommandName().compareTo(y.getCommandName()));
        dictionary = new Dictionary(commands);
    }

    Dictionary getDictionary() {
        return dictionary;
    }

    Entry get(String name) {
        return entries.get(name);
    }

    /**
     * Converts the text arguments to the method's parameter types.
     *
     * @throws IllegalArgumentException with the reason the command is refused
     */
    static Object[] convert(Method m, List<String> args) {
        Class<?>[] types = m.getParameterTypes();
        int fixed = m.isVarArgs() ? types.length - 1 : types.length;
        if (args.size() < fixed || (!m.isVarArgs() && args.size() > fixed)) {
            throw new IllegalArgumentException("Wrong number of arguments for " + m.getName() + ": expected "
                    + (m.isVarArgs() ? "at least " : "") + fixed + ", got " + args.size());
        }
        Object[] out = new Object[types.length];
        for (int i = 0; i < fixed; i++) {
            out[i] = convert(args.get(i), types[i]);
        }
        if (m.isVarArgs()) {
            Class<?> c = types[fixed].getComponentType();
            Object array = Array.newInstance(c, args.size() - fixed);
            for (int i = fixed; i < args.size(); i++) {
                Array.set(array, i - fixed, convert(args.get(i), c));
            }
            out[fixed] = array;
        }
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(String s, Class<?> type) {
        try {
            if (type == int.class) {
                return Integer.decode(s);
            } else if (type == long.class) {
                return Long.decode(s);
            } else if (type == double.class) {
                return Double.parseDouble(s);
            } else if (type == boolean.class) {
                if (!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false")) {
                    throw new IllegalArgumentException(s);
                }
                return Boolean.parseBoolean(s);
            } else if (type == List.class) {
                String inner = s.startsWith("[") && s.endsWith("]") ? s.substring(1, s.length() - 1) : s;
                List<String> list = new ArrayList<>();
                for (String e : inner.split(",")) {
                    if (!e.isBlank()) {
                        list.add(e.strip());
                    }
                }
                return list;
            } else if (type.isEnum()) {
                return Enum.valueOf((Class<Enum>) type, s);
            }
            return s;
        } catch (IllegalArgumentException x) {
            throw new IllegalArgumentException("Bad value \"" + s + "\" for an argument of type " + type.getSimpleName());
        }
    }

    static class Argument implements DictionaryArgument, Serializable {

        private static final long serialVersionUID = 1L;
        private final String name;
        private final String type;
        private final String simpleType;
        private final List<String> allowed;

        Argument(Parameter p) {
            Class<?> c = p.isVarArgs() ? p.getType().getComponentType() : p.getType();
            name = p.getName();
            type = c.getName();
            simpleType = c.isEnum() ? "String" : c.getSimpleName();
            allowed = c.isEnum() ? Arrays.stream(c.getEnumConstants()).map(String::valueOf).toList() : null;
        }

        @Override
        public String getDescription() {
            return name + " (" + simpleType + ")";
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
            return allowed;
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
            return false;
        }
    }

    /** A command result must cross the bus; anything else travels as its text. */
    static Serializable toSerializable(Object o) {
        return o == null || o instanceof Serializable ? (Serializable) o : String.valueOf(o);
    }
}
