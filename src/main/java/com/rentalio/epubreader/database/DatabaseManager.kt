/*
 * Keeps bookmarks in the SQLite ugc table, one row per bookmark tagged with its user and book. The
 * last sync time of each user and book goes in the sync table. deleteORUpdateUGCData writes a
 * bookmark, getBookMarks lists the bookmarks without their "D" rows, and getUGCDataPagenated pages
 * out every row not yet synced as JSON for upload. Once the server takes a page,
 * updateSyncedUGCData drops that page's "D" rows, marks the rest synced and stores the server's
 * time.
 */
package com.rentalio.epubreader.database

import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.rentalio.customui.datamodel.BookMarkVO
import org.json.JSONArray
import org.json.JSONObject

/** The user's bookmarks (UGC) with their sync mode, and each book's last sync time. */
class DatabaseManager private constructor(private val context: Context) : SQLiteOpenHelper(context, "epubreader.db", null, 1) {
    companion object {
        private var instance: DatabaseManager? = null

        /**
         * Reuses the helper while the application context is the same; for any other one it closes
         * the old helper and opens a new one. A null context throws at the !!.
         */
        @Synchronized
        fun getInstance(context: Context?) = instance?.takeIf { it.context == context!!.applicationContext }
            ?: DatabaseManager(context!!.applicationContext).also { instance?.close(); instance = it }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // localID INTEGER PRIMARY KEY is the rowid alias, so binding null to it makes SQLite
        // assign a fresh id.
        db.execSQL("CREATE TABLE ugc(localID INTEGER PRIMARY KEY, userID INTEGER, bookID INTEGER, title TEXT, currentTime INTEGER, mode TEXT)")
        // The composite key keeps one sync row per user and book, which INSERT OR REPLACE then
        // overwrites.
        db.execSQL("CREATE TABLE sync(userID INTEGER, bookID INTEGER, lastSyncedDateTime TEXT, PRIMARY KEY(userID, bookID))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Binds userID and bookID to the two ? marks in that order. use closes the cursor when read
     * returns, so read must finish with the cursor first.
     */
    private fun <T> query(sql: String, userID: Long, bookID: Long, read: (Cursor) -> T) =
        readableDatabase.rawQuery(sql, arrayOf("$userID", "$bookID")).use(read)

    /**
     * modeCondition is pasted into the SQL as text. Ordering by localID keeps insertion order:
     * "Storm", stored first, comes before "Harbour".
     */
    private fun ugc(userID: Long, bookID: Long, modeCondition: String) = query(
        "SELECT localID, title, currentTime, mode FROM ugc WHERE userID = ? AND bookID = ? AND $modeCondition ORDER BY localID",
        userID, bookID
    ) { cursor ->
        generateSequence {
            // A null ends the sequence once the cursor has no next row. toList then reads every
            // row while the cursor is still open.
            if (!cursor.moveToNext()) null else BookMarkVO().apply {
                localID = cursor.getLong(0)
                bookmarkTitle = cursor.getString(1)
                currentTime = cursor.getInt(2)
                mode = cursor.getString(3)
            }
        }.toList()
    }

    /**
     * Leaves out rows marked deleted, so the list holds new and synced bookmarks.
     */
    fun getBookMarks(userID: Long, bookID: Long) = ArrayList(ugc(userID, bookID, "mode != 'D'"))

    /** Updates the bookmark's row, or inserts it when it has no localID yet. */
    fun deleteORUpdateUGCData(bookMark: BookMarkVO, userID: Long, bookID: Long) {
        // A localID of 0 or less binds null, which inserts a new row. Any other id replaces that
        // row's columns.
        writableDatabase.execSQL(
            "INSERT OR REPLACE INTO ugc VALUES (?, ?, ?, ?, ?, ?)",
            arrayOf(bookMark.localID.takeIf { it > 0 }, userID, bookID, bookMark.bookmarkTitle, bookMark.currentTime, bookMark.mode)
        )
        // Stores the id of the row just written on the bookmark. The next call then replaces that
        // row instead of inserting again, and the first bookmark in an empty table gets 1.
        bookMark.localID = DatabaseUtils.longForQuery(writableDatabase, "SELECT last_insert_rowid()", null)
    }

    /** The book's unsynced UGC, as JSON arrays of at most chunkSize rows. */
    fun getUGCDataPagenated(userID: Long, bookID: Long, chunkSize: Int) = ugc(userID, bookID, "mode != ''").chunked(chunkSize).map { page ->
        JSONArray(page.map {
            // The keys localID and mode are the ones updateSyncedUGCData reads back from the same
            // page.
            JSONObject().put("localID", it.localID).put("title", it.bookmarkTitle).put("currentTime", it.currentTime).put("mode", it.mode)
        }).toString()
    }

    /**
     * Null when the user has never synced this book.
     */
    fun getLastSyncedDateTime(userID: Long, bookID: Long) =
        query("SELECT lastSyncedDateTime FROM sync WHERE userID = ? AND bookID = ?", userID, bookID) { if (it.moveToFirst()) it.getString(0) else null }

    /** A page the server took: its "D" rows go, the others are synced as of serverTime. */
    fun updateSyncedUGCData(userID: Long, bookID: Long, page: String, serverTime: String) {
        val rows = JSONArray(page)
        for (i in 0 until rows.length()) {
            val localID = arrayOf(rows.getJSONObject(i).getString("localID"))
            // A "D" row goes for good once the server has the deletion. Any other row gets mode
            // '', so getUGCDataPagenated stops sending it.
            if (rows.getJSONObject(i).getString("mode") == "D") writableDatabase.delete("ugc", "localID = ?", localID)
            else writableDatabase.execSQL("UPDATE ugc SET mode = '' WHERE localID = ?", localID)
        }
        // Replaces any earlier time for this user and book with serverTime.
        writableDatabase.execSQL("INSERT OR REPLACE INTO sync VALUES (?, ?, ?)", arrayOf(userID, bookID, serverTime))
    }
}
