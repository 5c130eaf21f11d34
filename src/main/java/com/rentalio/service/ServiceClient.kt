/*
 * Each call runs on its own new thread. It sends the method, the usertoken and clientid headers
 * and any body, then reads the success or error body as text. A 2xx status reaches
 * requestCompleted as a ToCTimeIndexResponse holding the raw text. Any other status has its JSON
 * body parsed into a ServiceException, and any thrown exception also becomes one carrying its
 * message. The base URL is the "settings" preference service_url, or the service_url resource when
 * that preference is unset.
 */
package com.rentalio.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.rentalio.kitaboocloud.R
import com.rentalio.service.Interface.IServiceResponseListener
import com.rentalio.service.exception.ServiceException
import com.rentalio.service.response.ToCTimeIndexResponse
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** The service's HTTP call: it runs off the main thread and answers the listener on the main Looper. */
object ServiceClient {
    fun serviceUrl(context: Context) = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        .getString("service_url", context.getString(R.string.service_url))

    /** Calls url (a path under the service URL when it starts with "/") with the user's token and the client id. */
    fun call(
        context: Context, method: String, url: String, token: String, body: String?, listener: IServiceResponseListener,
        clientId: String = context.getString(R.string.clientid)
    ) {
        // Bound to the main Looper whatever thread makes the call, so the listener always runs on
        // the main thread.
        val main = Handler(Looper.getMainLooper())
        // "/lastpage/save" becomes the service URL plus that path; a full URL, such as one ending
        // in toc.json, is used as is.
        val address = if (url.startsWith("/")) serviceUrl(context) + url else url
        thread {
            try {
                val connection = URL(address).openConnection() as HttpURLConnection
                connection.requestMethod = method
                connection.setRequestProperty("usertoken", token)
                connection.setRequestProperty("clientid", clientId)
                // doOutput must be set before the body is written; GET calls pass a null body and
                // send none.
                if (body != null) connection.apply { doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
                // A 404 or 401 fails this check and takes the error branch.
                val ok = connection.responseCode in 200..299
                val answer = (if (ok) connection.inputStream else connection.errorStream).bufferedReader().use { it.readText() }
                if (ok) main.post { listener.requestCompleted(ToCTimeIndexResponse(answer)) } else {
                    val json = JSONObject(answer)
                    val fields = json.optJSONObject("invalidFields")
                    // {"message":"Session expired","invalidFields":{"usertoken":103}} gives the
                    // message "Session expired" and the map usertoken → 103. Without invalidFields
                    // the map is null.
                    val exception = ServiceException(json.optString("message"), fields?.keys()?.asSequence()?.associateWith(fields::getInt))
                    main.post { listener.requestErrorOccured(exception) }
                }
            } catch (e: Exception) {
                // Covers refused connections, whose message is then "Connection refused", and
                // error bodies that are not JSON.
                main.post { listener.requestErrorOccured(ServiceException(e.message, null)) }
            }
        }
    }
}
