/*
 * Annotation read at runtime by UIUtils to fill view fields; it keeps the view id and whether a
 * missing view may leave the field null.
 */
package com.welviro.sdk.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a field to the view with the given id when {@link UIUtils#connectUIOutlets} runs. A
 * required outlet whose view is missing is an error.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface UIOutlet {
    int value();

    boolean required() default true;
}
