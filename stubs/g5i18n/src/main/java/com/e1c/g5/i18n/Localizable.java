// Stand-in for the annotation of module com.e1c.g5i18n, which no registry serves.
package com.e1c.g5.i18n;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an interface whose methods return localized texts; {@link LocalizableFactory} implements it.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Localizable {
}
