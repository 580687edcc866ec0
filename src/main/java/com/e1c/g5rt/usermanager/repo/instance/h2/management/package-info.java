/**
 * Declares method parameters in this package as non-null by default.
 */
@ParametersAreNonnullByDefault
package com.e1c.g5rt.usermanager.repo.instance.h2.management;

import com.e1c.annotations.ParametersAreNonnullByDefault;
