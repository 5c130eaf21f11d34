/*
 * Handles the response of either a ToC request or a time-index request for an AudioBookActivity,
 * as chosen by isToc at construction. In the ToC case it parses the media book, derives the audio
 * URL for audio books, and then calls activity.fetchTocAndTimeIndex again with false. In the
 * time-index case it parses the index and starts playback. On errors it hides the progress bar and
 * reports the first invalid-field code, either as a session-expiry alert or as a toast.
 */
package com.rentalio.kitaboocloud.kitaboosdkrenderer

import android.util.Log
import android.view.Gravity
import android.widget.Toast

import com.rentalio.kitaboo.constants.Constants
import com.rentalio.kitaboo.constants.dialog.DialogUtils
import com.rentalio.kitaboo.constants.utils.Utils
import com.rentalio.kitaboocloud.controller.UserController
import com.rentalio.service.Interface.IServiceResponse
import com.rentalio.service.Interface.IServiceResponseListener
import com.rentalio.service.exception.ServiceException
import com.rentalio.service.response.ToCTimeIndexResponse

class TocTimeIndexListener(isToc:Boolean, activity: AudioBookActivity, isAudio:Boolean, tocUrl:String, timeUrl:String) :
    IServiceResponseListener {

    val isToc = isToc
    val activity = activity
    val isAudio = isAudio
    val tocUrl = tocUrl
    val timeIndexUrl = timeUrl

    override fun requestCompleted(response: IServiceResponse) {
        val tocResponse = response as ToCTimeIndexResponse
        if (isToc) {
            activity.parseMediaBook(isAudio, tocResponse.data)
            if (isAudio) {
                // Only the first TOC entry is read, so toc must be non-empty after parseMediaBook;
                // e.g. url "audio/part1.mp3#t=30" gives contentServerUrl + "/audio/part1.mp3".
                val audioUrl: String =
                    activity.hdAudioBookModel.toc.get(0).url
                // Audio URL is the first TOC entry's URL without its "#" fragment
                activity.mAudioUrl = activity.contentServerUrl + "/" + audioUrl.substringBefore("#")
            }
            activity.fetchTocAndTimeIndex(isAudio, tocUrl, timeIndexUrl, false)
        } else {
            activity.parseTimeIndex(tocResponse.data)
            activity.startMedia()
        }
        Log.e("url", "response" + response.isSuccess)

    }

    override fun requestErrorOccured(exception: ServiceException) {
        // The progress bar is hidden before anything else, so it is cleared even if reporting the
        // error fails.
        activity.updateProgressBar(false)
        try {
            activity.onApiError()
            val errorFields = exception.invalidFields
            if (errorFields != null && !errorFields.isEmpty()) {
                // Only the first entry of invalidFields is examined, and its value is treated as
                // the error code.
                val entry = errorFields.entries.iterator().next()
                if (UserController.getInstance(activity.applicationContext).getUserSettings()
                        .getIsAutoLogOffEnabled() && entry.value == 103
                ) {
                    activity.showSessionExpiredAlert()
                } else if (entry.value != 103 && entry.value != 911) {
                    val message =
                        Utils.getMessageForError(activity.applicationContext, entry.value)
                    DialogUtils.displayToast(
                        activity.applicationContext,
                        message,
                        Toast.LENGTH_LONG,
                        Gravity.CENTER
                    )
                }
            } else {
                // Without field codes, the exception's own message is shown as a short toast.
                DialogUtils.displayToast(
                    activity.applicationContext,
                    exception.message,
                    Toast.LENGTH_SHORT,
                    Gravity.CENTER
                )
            }
        } catch (e: Exception) {
            // Any failure while reporting the error is swallowed so the callback never throws.
            if (Constants.IS_DEBUG_ENABLED) e.printStackTrace()
        }
    }
}
