/*
 * Process-wide ids, version, token and player of the open audiobook.
 */
package com.rentalio.bookreader.views.audiobook.controllers

import android.media.MediaPlayer

object HDKitabooAudioBookController {
    var bookID = 0L
    var userId = 0L
    var bookVersions = ""
    var userToken = ""
    var mediaPlayer: MediaPlayer? = null
}
