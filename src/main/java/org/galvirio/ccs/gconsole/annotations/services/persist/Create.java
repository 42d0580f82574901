package org.galvirio.ccs.gconsole.annotations.services.persist;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static method that creates a Persistable object of a category; PersistenceService offers
 * it to the user under its path.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Create {

    String name();

    /** Where the factory is offered, such as "Built-In/Core/Default". */
    String path();

    String category();

    String description() default "";
}
