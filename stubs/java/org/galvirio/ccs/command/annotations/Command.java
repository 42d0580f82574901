/*
 * Stand-in for the agents' framework: the annotation that marks a subsystem method as a bus command.
 * The simulated subsystems build their command dictionaries from it.
 */
package org.galvirio.ccs.command.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {

    enum CommandType {
        QUERY, ACTION, CONFIGURATION
    }

    /** Commands of the SYSTEM category are framework utilities rather than subsystem operations. */
    enum CommandCategory {
        USER, SYSTEM
    }

    String name() default "";

    String description() default "";

    CommandType type() default CommandType.ACTION;

    CommandCategory category() default CommandCategory.USER;

    int level() default 0;

    /** Seconds the agent's ack asks the sender to wait for the result; 0 keeps the sender's own. */
    int timeout() default 0;
}
