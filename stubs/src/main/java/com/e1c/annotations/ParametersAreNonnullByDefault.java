package com.e1c.annotations;

import java.lang.annotation.Documented;

/**
 * Stand-in for the maker's annotation library: a plain marker annotation.
 */
@Documented
public @interface ParametersAreNonnullByDefault {
}
