package org.galvirio.ccs.gconsole.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class the console offers to the user by path, such as a monitoring filter; the
 * constructor's parameters are asked as optional parameters.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConsoleLookup {

    /** Name of the type the class is offered as. */
    String id();

    String name();

    String path();

    String description() default "";
}
