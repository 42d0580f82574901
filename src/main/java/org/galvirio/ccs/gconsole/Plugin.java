/*
 * Declares an annotation, kept at run time and placed on types, that gives a plugin's name, its id
 * and an optional description that is empty by default.
 */
package org.galvirio.ccs.gconsole;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a console plugin.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Plugin {

    String name();

    String id();

    String description() default "";
}
