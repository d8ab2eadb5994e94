/*
 * Marks a screen class with its analytics page name, kept at runtime so Stat.pageNameOf can read
 * it by reflection.
 */
package com.draratro.android.stat;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PageName {

    String value();
}
