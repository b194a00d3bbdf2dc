// Stand-in for the annotation of module com.e1c.jcip.annotations, which no registry serves.
package com.e1c.annotations;

import java.lang.annotation.Documented;

/**
 * The annotated element is never null.
 */
@Documented
public @interface Nonnull {
}
