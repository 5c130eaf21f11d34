/*
 * Posts to /ugc/save a body that holds bookID, version, userID, lastSyncedDateTime and the page
 * parsed back into a JSON array. On success it reads serverTime from the answer and passes the
 * page to updateSyncedUGCData. requestCompleted marks the ugcData given to the constructor as
 * synced, whatever page send received.
 */
package com.rentalio.service.request

import android.content.Context
import com.rentalio.epubreader.database.DatabaseManager
import com.rentalio.exoplayer3.util.Log
import com.rentalio.service.Interface.IServiceResponse
import com.rentalio.service.Interface.IServiceResponseListener
import com.rentalio.service.ServiceClient
import com.rentalio.service.exception.ServiceException
import com.rentalio.service.response.ToCTimeIndexResponse
import org.json.JSONArray
import org.json.JSONObject

/** Saves one page of the book's unsynced UGC on the cloud; once it is taken, the page counts as synced. */
class SaveUGCRequest(
    private val context: Context, private val bookID: Long, private val bookVersion: String, private val userId: Long,
    private val token: String, b: Boolean, lastSyncedDateTime: String, private val ugcData: String
) : IServiceResponseListener {
    fun send(bookID: Long, userId: Long, b: Boolean, lastSyncedDateTime: String, ugcData: String) {
        // ugc goes out as an array rather than a string; if ugcData is not a JSON array, JSONArray
        // throws JSONException.
        val body = JSONObject().put("bookID", bookID).put("version", bookVersion).put("userID", userId)
            .put("lastSyncedDateTime", lastSyncedDateTime).put("ugc", JSONArray(ugcData))
        ServiceClient.call(context, "POST", "/ugc/save", token, body.toString(), this)
    }

    /**
     * The cast holds because ServiceClient answers every success with ToCTimeIndexResponse, but
     * the body must carry serverTime or getString throws.
     */
    override fun requestCompleted(response: IServiceResponse) = DatabaseManager.getInstance(context)
        .updateSyncedUGCData(userId, bookID, ugcData, JSONObject((response as ToCTimeIndexResponse).data).getString("serverTime"))

    /**
     * Nothing is marked, so the page's rows keep their modes and go out again on the next upload.
     */
    override fun requestErrorOccured(exception: ServiceException) = Log.e("SaveUGCRequest", "" + exception.message)
}
