/*
 * Forwards error-level messages to Android's Log.e under the same tag.
 */
package com.rentalio.exoplayer3.util

object Log {
    fun e(tag: String, message: String) {
        android.util.Log.e(tag, message)
    }
}
