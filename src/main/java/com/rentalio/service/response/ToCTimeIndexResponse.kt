/*
 * Carries the raw body text of a successful answer; isSuccess is always true.
 */
package com.rentalio.service.response

import com.rentalio.service.Interface.IServiceResponse

class ToCTimeIndexResponse(val data: String) : IServiceResponse {
    override val isSuccess = true
}
