/*
 * isOnline is true only when an active network exists and is connected. getMessageForError puts
 * the code into the service_error string.
 */
package com.rentalio.kitaboo.constants.utils

import android.content.Context
import android.net.ConnectivityManager
import com.rentalio.kitaboocloud.R

object Utils {
    fun isOnline(context: Context) =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    fun getMessageForError(context: Context, code: Int): String = context.getString(R.string.service_error, code)
}
