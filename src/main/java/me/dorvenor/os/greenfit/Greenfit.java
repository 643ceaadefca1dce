package me.dorvenor.os.greenfit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Retrofit service interface. At compile time GreenfitProcessor writes, in the same
 * package, a class named after the interface plus the file suffix, "Impl" by default.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface Greenfit {
}
