package com.rentalio.service.exception

/** A failed call: its message and the invalid fields' error codes. */
class ServiceException(message: String?, val invalidFields: Map<String, Int>?) : Exception(message)
