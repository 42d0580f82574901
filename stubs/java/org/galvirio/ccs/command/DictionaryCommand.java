/*
 * Stand-in for the agents' framework: one command of an agent's command dictionary.
 */
package org.galvirio.ccs.command;

import java.io.Serializable;
import java.util.List;

import org.galvirio.ccs.command.annotations.Command;

public class DictionaryCommand implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String name;
    private final String description;
    private final Command.CommandType type;
    private final Command.CommandCategory category;
    private final int level;
    private final boolean varArgs;
    private final DictionaryArgument[] arguments;
    private final List<SupportedOption> options;

    public DictionaryCommand(String name, String description, Command.CommandType type,
            Command.CommandCategory category, int level, boolean varArgs,
            DictionaryArgument[] arguments, List<SupportedOption> options) {
        this.name = name;
        this.description = description;
        this.type = type;
        this.category = category;
        this.level = level;
        this.varArgs = varArgs;
        this.arguments = arguments;
        this.options = List.copyOf(options);
    }

    public String getCommandName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Command.CommandType getType() {
        return type;
    }

    public Command.CommandCategory getCategory() {
        return category;
    }

    public int getLevel() {
        return level;
    }

    public boolean isVarArgs() {
        return varArgs;
    }

    /** A copy: callers may change the array. */
    public DictionaryArgument[] getArguments() {
        return arguments.clone();
    }

    public List<SupportedOption> getSupportedOptions() {
        return options;
    }

    @Override
    public String toString() {
        return name;
    }
}
