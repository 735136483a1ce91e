/*
 * Declares a runtime-retained annotation that holds one string and may be placed on fields and
 * constructors.
 */
package org.torverio.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * カラムに別名を付与する
 * 
 */
@Target({ElementType.FIELD, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.RUNTIME)
public @interface Alias {

    // There is no default, so every use must give a value, as in @Alias("name").
    public String value();
}
