/*
 * Carries a call's result and the pair of callbacks that ServiceClient fires on the main thread.
 */
package com.rentalio.service.Interface

import com.rentalio.service.exception.ServiceException

interface IServiceResponse {
    val isSuccess: Boolean
}

interface IServiceResponseListener {
    fun requestCompleted(response: IServiceResponse)

    fun requestErrorOccured(exception: ServiceException)
}
