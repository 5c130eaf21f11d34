/*
 * Shows a toast with the message and duration given, placed by gravity with no x or y offset.
 */
package com.rentalio.kitaboo.constants.dialog

import android.content.Context
import android.widget.Toast

object DialogUtils {
    fun displayToast(context: Context, message: String?, duration: Int, gravity: Int) =
        Toast.makeText(context, message, duration).apply { setGravity(gravity, 0, 0) }.show()
}
