/*
 * Holds IS_DEBUG_ENABLED, a compile-time constant fixed at false.
 */
package com.rentalio.kitaboo.constants

object Constants {
    const val IS_DEBUG_ENABLED = false
}
