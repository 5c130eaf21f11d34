/*
 * Wraps ServiceClient.call with a fixed client id and the signed-in user's token. A url that
 * starts with "/" goes under the service URL.
 */
package com.rentalio.kitaboocloud.sdkRenderer

import android.content.Context
import com.rentalio.kitaboocloud.controller.UserController
import com.rentalio.kitaboocloud.kitaboosdkrenderer.SaveUGCWorkerListener
import com.rentalio.service.Interface.IServiceResponseListener
import com.rentalio.service.ServiceClient

class ServiceHandler(private val context: Context, private val clientId: String) {
    /**
     * Read again on each call, so it always uses the current user. With no user set, the read
     * throws.
     */
    private val userToken get() = UserController.getInstance(context).userVO.token

    fun fetchContent(url: String, listener: IServiceResponseListener) = ServiceClient.call(context, "GET", url, userToken, null, listener, clientId)

    /**
     * For book 1001, user 7 and version "1", the path is
     * "/tracking/save?bookID=1001&userID=7&version=1". A null tracking value sends no body.
     */
    fun sendBackgroundServiceOnBookClose(bookID: Long, userID: Long, version: String, tracking: String?) = ServiceClient.call(
        context, "POST", "/tracking/save?bookID=$bookID&userID=$userID&version=$version", userToken, tracking, SaveUGCWorkerListener(), clientId
    )

    /** Saves the last page read; the folio comes escaped. */
    fun saveLastPageAccessed(token: String, folio: String, bookID: Long, listener: IServiceResponseListener) = ServiceClient.call(
        context, "POST", "/lastpage/save", token, "{\"bookID\":$bookID,\"lastPageFolio\":\"$folio\"}", listener, clientId
    )
}
