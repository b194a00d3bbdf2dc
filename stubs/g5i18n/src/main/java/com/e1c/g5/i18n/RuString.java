// Stand-in for the annotation of module com.e1c.g5i18n, which no registry serves.
package com.e1c.g5.i18n;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The Russian text a method of a {@link Localizable} interface returns.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RuString {
    String value();
}
