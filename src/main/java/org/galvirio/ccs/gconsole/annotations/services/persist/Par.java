package org.galvirio.ccs.gconsole.annotations.services.persist;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a parameter of a @Create method; "_null_" as the default means null.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Par {

    String NULL = "_null_";

    String desc() default "";

    String def() default NULL;
}
