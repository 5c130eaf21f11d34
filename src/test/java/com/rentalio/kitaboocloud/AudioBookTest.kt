/*
 * Runs AudioBookActivity end to end under Robolectric against a local ContentServer. startServer
 * points the service_url setting at a new server and signs user 7 in with a book. openBook stores
 * two bookmarks, registers the audio with ShadowMediaPlayer and pumps the main Looper until
 * loading ends. The tests cover playback, failed fetches, the bookmark list, deleting with sync,
 * Arabic layout and SaveUGCWorker's uploads on book close. Shared state survives between tests,
 * namely servers, the UserController instance, the shared player and the default Locale, so
 * tearDown stops every server and resets the Locale to US.
 */
package com.rentalio.kitaboocloud

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.*
import androidx.work.testing.*
import com.rentalio.bookreader.views.audiobook.controllers.HDKitabooAudioBookController
import com.rentalio.customui.datamodel.BookMarkVO
import com.rentalio.epubreader.database.DatabaseManager
import com.rentalio.kitaboocloud.controller.UserController
import com.rentalio.kitaboocloud.kitaboosdkrenderer.AudioBookActivity
import com.rentalio.kitaboocloud.kitaboosdkrenderer.SaveUGCWorker
import com.rentalio.stubs.ContentServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import java.nio.file.Paths
import java.util.Locale

// The host's part for the tests and the example: sign-in, the bookshelf, the server and the audio device.
const val TOKEN = "token-7"
/**
 * The folio is 1"2 with its quote already escaped; savesProgressOnBookClose expects it posted back
 * in that escaped form.
 */
const val TRACKING = """{"trackings":[{"bookID":1001,"lastPageFolio":"1\"2","pageTracking":[{"folio":"12"}]}]}"""
/**
 * Every server in start order, so tests can index them, as with servers[2], and stopServers can
 * stop them all.
 */
val servers = ArrayList<ContentServer>()

/** Starts the stub server, points the service URL setting at it, signs user 7 in and selects the book. */
fun startServer(serverToken: String = TOKEN, bookID: Long = 1001): ContentServer {
    // Port 0 lets the system pick a free port. A serverToken other than TOKEN makes every call
    // fail with 401.
    val server = ContentServer(Paths.get("stubs/content"), serverToken, 0).also { servers.add(it) }
    // commit writes synchronously, so ServiceClient.serviceUrl sees the new URL at once.
    getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("service_url", server.url()).commit()
    UserController.getInstance(null).userVO = UserController.UserVO(7, TOKEN)
    UserController.getInstance(null).selectedBook = UserController.BookVO(bookID, "1")
    return server
}

/** Stores two bookmarks, opens the player and waits until its progress bar is hidden. */
fun openBook(server: ContentServer): AudioBookActivity {
    // 75 s and 3725 s, which is 1:02:05. New objects have localID 0 and mode "N", so each call
    // inserts two more rows for user 7 and book 1001.
    for ((title, seconds) in listOf("Storm" to 75, "Harbour" to 3725)) {
        val bookMark = BookMarkVO().apply { bookmarkTitle = title; currentTime = seconds }
        DatabaseManager.getInstance(getApplication()).deleteORUpdateUGCData(bookMark, 7, 1001)
    }
    // Declares that the book's book.mp3 lasts 14,400,000 ms, which is 4 h, with 0 ms of
    // preparation, so prepareAsync can finish.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url() + "/content/${UserController.getInstance(null).selectedBook.bookID}/book.mp3"), MediaInfo(14_400_000, 0))
    // setup takes the activity through create, start and resume.
    val activity = Robolectric.buildActivity(AudioBookActivity::class.java).setup().get()
    // Fetches answer through posts to the main Looper, so they only arrive while waitFor pumps it.
    waitFor { activity.findViewById<View>(R.id.progressBar).visibility == View.GONE }
    return activity
}

fun bookMarkTitles(activity: AudioBookActivity): List<String> {
    // Counts only the rows laid out as children of the list.
    val list = activity.findViewById<RecyclerView>(R.id.chaptersRecyclerView)
    return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.bookMarkTitleTextView).text.toString() }
}

/** Runs SaveUGCWorker through WorkManager with the tracking data given; answers its final state. */
fun saveOnBookClose(tracking: String): String {
    // SynchronousExecutor runs the worker inside enqueue, so its state is already final when
    // getWorkInfoById reads it.
    WorkManagerTestInitHelper.initializeTestWorkManager(getApplication(), Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    val request = OneTimeWorkRequest.Builder(SaveUGCWorker::class.java).setInputData(workDataOf("Trackingdata" to tracking)).build()
    WorkManager.getInstance(getApplication()).enqueue(request)
    // The worker's HTTP calls still run on ServiceClient threads, so callers wait for posts
    // separately.
    return WorkManager.getInstance(getApplication()).getWorkInfoById(request.id).get()!!.state.name
}

fun stopServers() {
    servers.forEach { it.stop() }
    servers.clear()
    // Undoes the Arabic default that mirrorsTheListAndDigitsForArabic sets, so later tests see US
    // English.
    Locale.setDefault(Locale.US)
}

/** Runs the main Looper at least once, and until the condition holds (10 s at most). */
fun waitFor(condition: () -> Boolean) {
    // Up to 1000 rounds with a 10 ms sleep each. The condition is checked after each idle, so
    // waitFor { true } runs the pending main-thread work exactly once.
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    error("timed out")
}

@RunWith(RobolectricTestRunner::class)
class AudioBookTest {
    /**
     * Throws when no player has been created.
     */
    private val player get() = HDKitabooAudioBookController.mediaPlayer!!

    @After
    fun tearDown() = stopServers()

    /**
     * Children come in list order, so row 1 is "Harbour".
     */
    private fun row(activity: AudioBookActivity, index: Int) = activity.findViewById<RecyclerView>(R.id.chaptersRecyclerView).getChildAt(index)

    /**
     * The newest dialog, such as the delete confirmation.
     */
    private fun dialogView(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id)

    @Test
    fun opensTheBookAndPlaysFromTheFirstTimeIndex() {
        val activity = openBook(startServer())
        assertEquals(servers[0].url() + "/content/1001/book.mp3", activity.mAudioUrl)
        assertTrue(player.isPlaying)
        // The player is expected at 2 s, the book's first time index, as startMedia seeks there.
        assertEquals(2, player.currentPosition / 1000)
        assertTrue(openBook(startServer(bookID = 1002)).mAudioUrl.endsWith("/content/1002/book.mp3"))
    }

    @Test
    fun reportsFailedFetches() {
        // A token mismatch makes the server answer 401, which is expected to bring up the
        // session-expired alert.
        openBook(startServer("another token"))
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // Book 2002 has no content, so the fetch gets 404, which is expected to show as a toast
        // and as the api_error status.
        val activity = openBook(startServer(bookID = 2002))
        assertEquals("The service answered with error 404.", ShadowToast.getTextOfLatestToast())
        assertEquals(activity.getString(R.string.api_error), activity.findViewById<TextView>(R.id.statusTextView).text)
        // The third server is stopped at once, so its port refuses connections and ServiceClient's
        // catch reports the exception message.
        startServer().stop()
        openBook(servers[2])
        assertEquals("Connection refused", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun listsTheBookMarksAndPlaysOne() {
        val activity = openBook(startServer())
        assertEquals(listOf("Storm", "Harbour"), bookMarkTitles(activity))
        // Tapping row 1 should seek to Harbour's 3725 s, that is 3,725,000 ms; waitFor { true }
        // runs the posted work.
        row(activity, 1).performClick()
        waitFor { true }
        assertEquals(3725, player.currentPosition / 1000)
    }

    @Test
    fun deletesABookMarkAndSyncsTheDeletion() {
        val activity = openBook(startServer())
        row(activity, 1).findViewById<View>(R.id.bookMarkDeleteButton).performClick()
        // Cancelling must leave both rows in place.
        dialogView(R.id.deleteCancelButton).performClick()
        waitFor { true }
        assertEquals(2, bookMarkTitles(activity).size)
        row(activity, 1).findViewById<View>(R.id.bookMarkDeleteButton).performClick()
        assertEquals("Harbour", dialogView(R.id.audioBookMarkTextView).text)
        // 3725 s is shown as hours, minutes and seconds.
        assertEquals("1:02:05", dialogView(R.id.audioBookMarkDurationTextView).text)
        dialogView(R.id.deleteBookMarkButton).performClick()
        val database = DatabaseManager.getInstance(activity)
        // The sync time appears only after updateSyncedUGCData has run for the uploaded page.
        waitFor { database.getLastSyncedDateTime(7, 1001) != null }
        assertEquals(listOf("Storm"), bookMarkTitles(activity))
        assertTrue(servers[0].posts[0].contains("\"title\":\"Harbour\",\"currentTime\":3725,\"mode\":\"D\""))
        // No page is left, so the kept row was synced along with the deleted one.
        assertEquals(0, database.getUGCDataPagenated(7, 1001, 3).size)
    }

    @Test
    fun mirrorsTheListAndDigitsForArabic() {
        // With Arabic as the default, SDKManager reports right to left, and the list is expected
        // to be mirrored and the duration shown in Arabic-Indic digits.
        Locale.setDefault(Locale("ar"))
        val activity = openBook(startServer())
        assertEquals(180f, activity.findViewById<View>(R.id.chaptersRecyclerView).rotationY)
        row(activity, 1).findViewById<View>(R.id.bookMarkDeleteButton).performClick()
        assertEquals("١:٠٢:٠٥", dialogView(R.id.audioBookMarkDurationTextView).text)
    }

    @Test
    fun savesProgressOnBookClose() {
        val posts = startServer().posts
        // With pageTracking present, the worker is expected to post the tracking data to
        // /tracking/save with the book, user and version in the query.
        assertEquals("SUCCEEDED", saveOnBookClose(TRACKING))
        waitFor { posts.size == 1 }
        assertTrue(posts[0].startsWith("POST /tracking/save?bookID=1001&userID=7&version=1 {\"trackings\""))
        // Without pageTracking, the expected post is the last page instead.
        assertEquals("SUCCEEDED", saveOnBookClose(TRACKING.replace("pageTracking", "other")))
        waitFor { posts.size == 2 }
        assertEquals("""POST /lastpage/save {"bookID":1001,"lastPageFolio":"1\"2"}""", posts[1])
        // A null active network makes Utils.isOnline false, so no third post should come even
        // though the worker succeeds.
        shadowOf(getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals("SUCCEEDED", saveOnBookClose(TRACKING))
        // Gives any late post time to arrive before the count is checked.
        Thread.sleep(200)
        assertEquals(2, posts.size)
    }
}

/** The start: opens the sample book and prints its screen, then saves progress as on closing it. */
@RunWith(RobolectricTestRunner::class)
class AudioBookExample {
    @After
    fun tearDown() = stopServers()

    @Test
    fun openBook() {
        // Prints the status text, the audio URL and play position, and the bookmark titles.
        val activity = openBook(startServer())
        println("Status: " + activity.findViewById<TextView>(R.id.statusTextView).text)
        println("Playing: " + activity.mAudioUrl + " at " + HDKitabooAudioBookController.mediaPlayer!!.currentPosition / 1000 + " s")
        println("Bookmarks: " + bookMarkTitles(activity))
    }

    @Test
    fun saveOnBookClose() {
        val posts = startServer().posts
        println("SaveUGCWorker: " + saveOnBookClose(TRACKING))
        // Waits for the post so the server's printed POST line appears before the test ends.
        waitFor { posts.isNotEmpty() }
    }
}
