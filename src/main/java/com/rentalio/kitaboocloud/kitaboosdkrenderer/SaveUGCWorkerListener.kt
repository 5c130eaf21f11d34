/*
 * Handles the answer to the tracking upload made when the book closes. It only logs, at error
 * level, whether the call succeeded or the failure's message, and changes no state.
 */
package com.rentalio.kitaboocloud.kitaboosdkrenderer

import android.util.Log
import com.rentalio.service.Interface.IServiceResponse
import com.rentalio.service.Interface.IServiceResponseListener
import com.rentalio.service.exception.ServiceException

class SaveUGCWorkerListener : IServiceResponseListener {
    override fun requestCompleted(response: IServiceResponse) {
        Log.e("SaveUGCWorker", "saved: " + response.isSuccess)
    }

    override fun requestErrorOccured(exception: ServiceException) {
        Log.e("SaveUGCWorker", "" + exception.message)
    }
}
