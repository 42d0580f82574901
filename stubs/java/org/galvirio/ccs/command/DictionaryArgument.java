/*
 * Stand-in for the agents' framework: description of one argument of a dictionary command.
 */
package org.galvirio.ccs.command;

import java.util.List;

public interface DictionaryArgument {

    String getDescription();

    String getName();

    /** Short type name such as "int", "double", "boolean", "String", "List". */
    String getSimpleType();

    /** Fully qualified type name. */
    String getType();

    List<String> getAllowedValues();

    String getDefaultValue();

    boolean hasDefaultValue();

    boolean isVararg();
}
