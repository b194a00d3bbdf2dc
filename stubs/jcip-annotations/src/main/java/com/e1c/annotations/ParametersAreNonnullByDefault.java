// Stand-in for the annotation of module com.e1c.jcip.annotations, which no registry serves.
package com.e1c.annotations;

import java.lang.annotation.Documented;

/**
 * Parameters in the annotated package or type are non-null unless annotated otherwise.
 */
@Documented
public @interface ParametersAreNonnullByDefault {
}
