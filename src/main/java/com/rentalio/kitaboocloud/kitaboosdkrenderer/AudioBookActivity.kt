/*
 * Plays the signed-in user's selected book. onCreate copies the user and book into
 * HDKitabooAudioBookController, then loads the book's bookmarks from DatabaseManager into
 * HDAudioTOCController and shows them in AudioBookMarkFragment. Next it shows the progress bar and
 * fetches the book's toc.json through ServiceHandler. The answers go to TocTimeIndexListener,
 * which is given this activity. startMedia needs mAudioUrl and at least one time index already in
 * place. onDestroy releases the shared player.
 */
package com.rentalio.kitaboocloud.kitaboosdkrenderer

import android.app.AlertDialog
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.rentalio.bookreader.views.audiobook.controllers.HDAudioTOCController
import com.rentalio.bookreader.views.audiobook.controllers.HDKitabooAudioBookController
import com.rentalio.bookreader.views.audiobook.views.AudioBookMarkFragment
import com.rentalio.epubreader.database.DatabaseManager
import com.rentalio.kitaboocloud.R
import com.rentalio.kitaboocloud.controller.UserController
import com.rentalio.kitaboocloud.sdkRenderer.ServiceHandler
import com.rentalio.service.ServiceClient
import org.json.JSONObject

/** The player of the selected book, with its bookmarks. */
class AudioBookActivity : FragmentActivity() {
    class TocEntry(val url: String)

    /**
     * timeIndex holds seconds, because startMedia multiplies the first entry by 1000 for seekTo.
     */
    class HDAudioBookModel(val toc: ArrayList<TocEntry> = ArrayList(), val timeIndex: ArrayList<Int> = ArrayList())

    val hdAudioBookModel = HDAudioBookModel()
    var mAudioUrl = ""
    var contentServerUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.audio_book_activity)
        // Sign-in and the bookshelf must have set the user and book first. If either is null, the
        // reads below throw NullPointerException.
        val user = UserController.getInstance(this).userVO
        val book = UserController.getInstance(this).selectedBook
        with(HDKitabooAudioBookController) {
            bookID = book.bookID
            userId = user.userID
            bookVersions = book.updatedBookVersion
            userToken = user.token
        }
        // Read fresh from the database on each creation, so only rows not marked "D" are listed.
        HDAudioTOCController.bookMArkData = DatabaseManager.getInstance(this).getBookMarks(user.userID, book.bookID)
        // Kept in the controller so that deleteBookMark can reach the fragment to update it.
        HDAudioTOCController.fragment = AudioBookMarkFragment()
        // replace swaps out any fragment already in the container instead of stacking another on
        // top.
        supportFragmentManager.beginTransaction().replace(R.id.bookMarksContainer, HDAudioTOCController.fragment!!).commit()
        contentServerUrl = ServiceClient.serviceUrl(this) + "/content/" + book.bookID
        // The bar stays until startMedia's prepared listener hides it.
        updateProgressBar(true)
        // isToc true fetches tocUrl first; a call with isToc false fetches timeIndexUrl instead.
        fetchTocAndTimeIndex(true, "$contentServerUrl/toc.json", "$contentServerUrl/timeindex.json", true)
    }

    fun fetchTocAndTimeIndex(isAudio: Boolean, tocUrl: String, timeIndexUrl: String, isToc: Boolean) =
        ServiceHandler(this, getString(R.string.clientid))
            .fetchContent(if (isToc) tocUrl else timeIndexUrl, TocTimeIndexListener(isToc, this, isAudio, tocUrl, timeIndexUrl))

    /**
     * Appends to toc, so entries read earlier stay in it.
     */
    fun parseMediaBook(isAudio: Boolean, data: String) {
        val toc = JSONObject(data).getJSONArray("toc")
        for (i in 0 until toc.length()) hdAudioBookModel.toc.add(TocEntry(toc.getJSONObject(i).getString("url")))
    }

    /**
     * Appends each whole-second entry to timeIndex, after any entries already there.
     */
    fun parseTimeIndex(data: String) {
        val timeIndex = JSONObject(data).getJSONArray("timeIndex")
        for (i in 0 until timeIndex.length()) hdAudioBookModel.timeIndex.add(timeIndex.getInt(i))
    }

    /**
     * Each call makes a new player and publishes it in the controller, where playBookMark reaches
     * it. prepareAsync returns at once. The listener then seeks to the first time index, so an
     * index of 2 seeks to 2000 ms, and starts the audio, hides the bar and shows "playing". An
     * empty timeIndex throws inside the listener.
     */
    fun startMedia() {
        val mediaPlayer = MediaPlayer()
        HDKitabooAudioBookController.mediaPlayer = mediaPlayer
        mediaPlayer.setDataSource(mAudioUrl)
        mediaPlayer.setOnPreparedListener {
            it.seekTo(hdAudioBookModel.timeIndex[0] * 1000)
            it.start()
            updateProgressBar(false)
            findViewById<TextView>(R.id.statusTextView).setText(R.string.playing)
        }
        mediaPlayer.prepareAsync()
    }

    fun updateProgressBar(show: Boolean) {
        findViewById<View>(R.id.progressBar).visibility = if (show) View.VISIBLE else View.GONE
    }

    fun onApiError() = findViewById<TextView>(R.id.statusTextView).setText(R.string.api_error)

    fun showSessionExpiredAlert() = AlertDialog.Builder(this).setMessage(R.string.session_expired).show()

    /**
     * Releasing the player and clearing it means a later playBookMark does nothing instead of
     * touching a released player.
     */
    override fun onDestroy() {
        HDKitabooAudioBookController.mediaPlayer?.release()
        HDKitabooAudioBookController.mediaPlayer = null
        super.onDestroy()
    }
}
