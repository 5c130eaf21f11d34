/*
 * Process-wide bookmark state of the audiobook screen: the in-memory list, the popup and text
 * themes, and the fragment that shows the list.
 */
package com.rentalio.bookreader.views.audiobook.controllers

import com.rentalio.bookreader.views.audiobook.theme.AllPopups
import com.rentalio.bookreader.views.audiobook.theme.AudioBookTheme
import com.rentalio.bookreader.views.audiobook.views.AudioBookMarkFragment
import com.rentalio.customui.datamodel.BookMarkVO

object HDAudioTOCController {
    var bookMArkData = ArrayList<BookMarkVO>()
    var allPopUpTheme = AllPopups()
    var theme = AudioBookTheme()
    var fragment: AudioBookMarkFragment? = null

    /**
     * Bookmark times are in seconds, while seekTo takes milliseconds, so 3725 s seeks to 3,725,000
     * ms. With no player set, nothing happens.
     */
    fun playBookMark(bookMark: BookMarkVO) {
        HDKitabooAudioBookController.mediaPlayer?.run {
            seekTo(bookMark.currentTime * 1000)
            start()
        }
    }

    /**
     * Removes the bookmark only from this list, and by identity, since BookMarkVO has no equals.
     * The fragment, if one is set, is then told to update.
     */
    fun deleteBookMark(bookMark: BookMarkVO) {
        bookMArkData.remove(bookMark)
        fragment?.updateBookMarks()
    }
}
