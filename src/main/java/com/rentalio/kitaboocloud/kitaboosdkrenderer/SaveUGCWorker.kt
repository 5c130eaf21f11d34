/*
 * Background WorkManager job that reads tracking JSON from its input data under "Trackingdata"
 * and, when the device is online, uploads it through ServiceHandler. The first entry of the
 * "trackings" array picks the call. A non-empty "pageTracking" array sends the whole payload as a
 * book-close request for the selected book. An entry holding only "lastPageFolio" instead saves
 * the last page accessed for that entry's "bookID". Malformed JSON is logged and dropped.
 */
package com.rentalio.kitaboocloud.kitaboosdkrenderer

import android.content.Context
import android.util.Log

import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.rentalio.kitaboo.constants.utils.Utils
import com.rentalio.kitaboocloud.R
import com.rentalio.kitaboocloud.controller.UserController

import org.json.JSONException
import org.json.JSONObject

class SaveUGCWorker(private val context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    /**
     * Success is returned whether or not anything was sent, so an offline run or unparsable data
     * does not make WorkManager retry the job.
     */
    override fun doWork(): ListenableWorker.Result {
        sendKitabooServiceRequest(context)
        return ListenableWorker.Result.success()
    }

    private fun sendKitabooServiceRequest(mContext: Context) {
        // When offline, nothing is sent.
        if (Utils.isOnline(mContext)) {
            var selectedBook = UserController.getInstance(mContext).getSelectedBook()
            val serviceHandler = com.rentalio.kitaboocloud.sdkRenderer.ServiceHandler(
                mContext, mContext.getResources().getString(R.string.clientid)
            )
            val tracking = inputData.getString("Trackingdata")
            try {
                val jsonObject = JSONObject(tracking)
                Log.e("TAG", "Tracking data : " + tracking)
                val trackings = jsonObject.getJSONArray("trackings")
                // An empty "trackings" array makes get(0) throw JSONException, which the catch
                // below handles.
                val firstTracking = trackings.get(0) as JSONObject
                if (firstTracking.has("pageTracking") && firstTracking.getJSONArray("pageTracking").length() > 0) {
                    Log.e(
                        "TAG",
                        "FetchBookLastVisitedFolioResponse set-save:  NoOfPage :" + firstTracking.optString(
                            "lastPageFolio"
                        )
                    )
                    // The raw tracking string, not the parsed object, is sent along with the
                    // selected book's ID and updated version.
                    serviceHandler.sendBackgroundServiceOnBookClose(
                        selectedBook.getBookID(),
                        UserController.getInstance(mContext).getUserVO().getUserID(),
                        selectedBook.getUpdatedBookVersion(),
                        tracking
                    )
                } else if (firstTracking.has("lastPageFolio")) {
                    var json: Any = try {
                        firstTracking.getString("lastPageFolio")
                    } catch (e: Exception) {
                        JSONObject(
                            "{ lastPageFolio :" + firstTracking.getString("lastPageFolio") + "}"
                        )
                    }
                    // The book ID comes from the tracking entry rather than the selected book, and
                    // the folio string is escaped before sending.
                    serviceHandler.saveLastPageAccessed(
                        UserController.getInstance(mContext).getUserVO().getToken(),
                        com.rentalio.epubreader.Utility.Utils.escapeString(json.toString()),
                        firstTracking.getLong("bookID"),
                        SaveUGCWorkerListener()
                    )
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

}
