package com.rentalio.epubreader.Utility

object Utils {
    /** Escapes the text for a JSON string. */
    fun escapeString(text: String) = text.replace("\\", "\\\\").replace("\"", "\\\"")
}
