/*
 * Shows an audiobook's bookmarks in a vertical RecyclerView and handles deleting them. The
 * bookmark list and popup theme both come from HDAudioTOCController. A tap on an item either plays
 * the bookmark through HDAudioTOCController or opens a bottom dialog that asks before deleting.
 * Confirming the delete marks the bookmark with mode "D", writes it through DatabaseManager, sends
 * the paged UGC data with SaveUGCRequest, and then tells HDAudioTOCController. The same RTL check
 * (RTL layout, or language "ar" or "hb") decides list mirroring, text direction, dialog layout
 * direction and digit conversion. The lateinit fields are set in onActivityCreated, so the dialog
 * must not open before that; updateBookMarks checks for this itself.
 */
package com.rentalio.bookreader.views.audiobook.views

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rentalio.bookreader.views.audiobook.adapter.AudioBookMarksAdapter
import com.rentalio.bookreader.views.audiobook.controllers.HDAudioTOCController
import com.rentalio.bookreader.views.audiobook.controllers.HDKitabooAudioBookController
import com.rentalio.bookreader.views.audiobook.theme.AllPopups
import com.rentalio.commons.sdkDatamodel.SDKManager
import com.rentalio.customui.datamodel.BookMarkVO
import com.rentalio.epubreader.R
import com.rentalio.epubreader.database.DatabaseManager
import com.rentalio.exoplayer3.util.Log
import com.rentalio.service.request.SaveUGCRequest
import java.util.Formatter
import java.util.Locale

class AudioBookMarkFragment : Fragment() {
    private lateinit var allPopupsTheme: AllPopups
    private lateinit var bookMarkAdapter: AudioBookMarksAdapter
    private lateinit var bookMarkList: ArrayList<BookMarkVO>
    /**
     * Passed as the chunk argument to getUGCDataPagenated. Each element that call returns goes out
     * as its own SaveUGCRequest.
     */
    private var chunkSize = 3

    /**
     * Reads book, user, version and token from HDKitabooAudioBookController, then sends every page
     * of UGC data. The delete click handler calls this after deleteORUpdateUGCData, so the paged
     * read happens after that write.
     */
    private fun deleteBookMark() {

        val hdKitabooAudioBookController = HDKitabooAudioBookController
        val bookID = hdKitabooAudioBookController.bookID
        val userId = hdKitabooAudioBookController.userId
        val bookVersion = hdKitabooAudioBookController.bookVersions
        val token = hdKitabooAudioBookController.userToken
        Log.e("bookid", "" + bookID)
        val lastSyncedDateTime = getLastSyncedDateTime(bookID, userId)
        // activity!! throws if the fragment is no longer attached when this runs.
        val databaseManager = DatabaseManager.getInstance(activity!!)
        val ugcDataPagenated =
            databaseManager.getUGCDataPagenated(userId, bookID, chunkSize)
        // An empty page list sends no request at all.
        for (i in 0 until ugcDataPagenated.size) {
            SaveUGCRequest(
                activity!!,
                bookID,
                bookVersion,
                userId,
                token,
                false,
                lastSyncedDateTime,
                ugcDataPagenated[i]
            ).send(
                bookID, userId, false, lastSyncedDateTime, ugcDataPagenated[i]
            )
        }
    }

    // Uses Arabic-Indic digits for RTL layouts and Arabic/Hebrew languages
    fun convertString(str: String): String {
        // Replaces each ASCII digit with its Arabic-Indic form and leaves colons and other
        // characters as they are. The new characters are not ASCII digits, so the order of the
        // replacements does not matter. For example, "05:30" keeps its colon and only its four
        // digits change.
        var result = str
        if (SDKManager.getInstance().isThisRTLLayout || SDKManager.getInstance().selectedLanguage.equals(
                "ar", ignoreCase = true
            )
            || SDKManager.getInstance().selectedLanguage.equals("hb", ignoreCase = true)
        ) {
            result = str
                .replace("1".toRegex(), "\u0661")
                .replace("2".toRegex(), "\u0662")
                .replace("3".toRegex(), "\u0663")
                .replace("4".toRegex(), "\u0664")
                .replace("5".toRegex(), "\u0665")
                .replace("6".toRegex(), "\u0666")
                .replace("7".toRegex(), "\u0667")
                .replace("8".toRegex(), "\u0668")
                .replace("9".toRegex(), "\u0669")
                .replace("0".toRegex(), "\u0660")
        }
        return result
    }

    /**
     * Called on an instance, but returns a new fragment that shares no state with the caller.
     */
    fun newInstance(): AudioBookMarkFragment {
        return AudioBookMarkFragment()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Keeps the controller's list reference itself, and the adapter below receives that same
        // object.
        bookMarkList = HDAudioTOCController.bookMArkData
        allPopupsTheme = HDAudioTOCController.allPopUpTheme
        // The view exists here because onCreateView runs before onActivityCreated.
        val recyclerView = getView()!!.findViewById<RecyclerView>(R.id.chaptersRecyclerView)

        recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        if (SDKManager.getInstance().isThisRTLLayout || SDKManager.getInstance().selectedLanguage.equals(
                "ar", ignoreCase = true
            )
            || SDKManager.getInstance().selectedLanguage.equals("hb", ignoreCase = true)
        ) {
            // Setting rotationY to 180 mirrors the whole list horizontally for RTL. The else
            // branch resets it to 0 so a reused view is not left mirrored.
            requireView().findViewById<RecyclerView>(R.id.chaptersRecyclerView).rotationY = 180f
        } else {
            requireView().findViewById<RecyclerView>(R.id.chaptersRecyclerView).rotationY = 0f

        }
        bookMarkAdapter = AudioBookMarksAdapter(activity!!, bookMarkList, HDAudioTOCController.theme)
        requireView().findViewById<RecyclerView>(R.id.chaptersRecyclerView).adapter =
            bookMarkAdapter
        // Delete taps open the confirmation dialog; play taps go straight to the controller.
        bookMarkAdapter.setBookMarkDeleteClick(object : AudioBookMarksAdapter.AudioBookMarkClick {
            override fun onBookMarkDeleteClick(position: Int, bookMark: BookMarkVO) {
                showDeleteBookMarkPopUp(position, bookMark)
            }

            override fun playBookMark(position: Int, bookMark: BookMarkVO) {
                HDAudioTOCController.playBookMark(bookMark)
            }

        })
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout must contain chaptersRecyclerView, which onActivityCreated looks up by id.
        val view = inflater.inflate(R.layout.audio_book_chapter, container, false)
        return view
    }
    /**
     * LTR uses start gravity. RTL uses any-RTL direction with view-start alignment and END
     * gravity, so both cases apply the same RTL test as the rest of the class.
     */
    fun setTextDirection(textView: TextView){
        if (!SDKManager.getInstance().isThisRTLLayout && !SDKManager.getInstance().selectedLanguage.equals(
                "ar", ignoreCase = true) &&
            !SDKManager.getInstance().selectedLanguage.equals("hb", ignoreCase = true)) {
            textView.setTextDirection(View.TEXT_DIRECTION_LTR)
            textView.setGravity(Gravity.START);
        } else {
            textView.setTextDirection(View.TEXT_DIRECTION_ANY_RTL)
            textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START)
            textView.setGravity(Gravity.END);
        }
    }
    /**
     * Builds a themed bottom dialog that shows the bookmark title and time and offers delete and
     * cancel.
     */
    fun showDeleteBookMarkPopUp(position: Int, bookMark: BookMarkVO) {
        val deleteBookMarkDialog = Dialog(activity!!, com.rentalio.epubreader.R.style.Theme_Dialog)
        // FEATURE_NO_TITLE has to be requested before setContentView, which comes
        // later in this method.
        deleteBookMarkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val mInflater = LayoutInflater.from(activity)
        val mView = mInflater.inflate(com.rentalio.epubreader.R.layout.delete_bookmark_dialog_layout, null, false)
        val colorDrawable = ColorDrawable(
            Color.TRANSPARENT
        )
        // Wraps the transparent background in a 20-pixel inset, which leaves a transparent margin
        // around the content.
        val inset = InsetDrawable(colorDrawable, 20)
        val window = deleteBookMarkDialog.window
        window?.setBackgroundDrawable(inset)
        deleteBookMarkDialog.setContentView(mView)
        deleteBookMarkDialog.setCanceledOnTouchOutside(true)
        val deleteContentTextView: Button =
            mView.findViewById(com.rentalio.epubreader.R.id.deleteBookMarkButton)
        // Color.parseColor throws IllegalArgumentException if a theme colour string cannot be
        // parsed; the same holds for every parseColor call below.
        deleteContentTextView.setBackgroundColor(Color.parseColor(allPopupsTheme.popup.background))

        val bookmarkDeleteTextView: TextView =
            mView.findViewById(com.rentalio.epubreader.R.id.bookMarkTextView)
        bookmarkDeleteTextView.setTextColor(Color.parseColor(allPopupsTheme.popup.titleTextColor))

        val deleteTextButton: Button =
            mView.findViewById(com.rentalio.epubreader.R.id.deleteBookMarkButton)
        deleteTextButton.setTextColor(Color.parseColor(allPopupsTheme.popup.deleteButton.textColor))
        deleteTextButton.setBackgroundResource(R.drawable.red_rounded_square)
        // The cast only works while red_rounded_square inflates to a GradientDrawable. Any other
        // drawable type throws ClassCastException here, and the same applies to
        // roundedwhitebuttons below.
        val bgShape = deleteTextButton.background as GradientDrawable
        bgShape.setColor(Color.parseColor(allPopupsTheme.popup.deleteButton.background))

        val cancelTextButton: Button =
            mView.findViewById(com.rentalio.epubreader.R.id.deleteCancelButton)
        cancelTextButton.setTextColor(Color.parseColor(allPopupsTheme.popup.actionButton.cancel.textColor))
        cancelTextButton.setBackgroundResource(com.rentalio.epubreader.R.drawable.roundedwhitebuttons)
        val cancelBgShape = cancelTextButton.background as GradientDrawable
        cancelBgShape.setStroke(3,
            Color.parseColor(allPopupsTheme.popup.actionButton.cancel.borderColor))

        val bookMarkTextView = mView.findViewById<TextView>(com.rentalio.epubreader.R.id.bookMarkTextView)
        setTextDirection(bookMarkTextView)
        val audioBookMarkTextView: TextView = mView.findViewById(
            com.rentalio.epubreader.R.id.audioBookMarkTextView
        )
        setTextDirection(audioBookMarkTextView)
        val audioBookMarkTimeTextView: TextView = mView.findViewById(
            com.rentalio.epubreader.R.id.audioBookMarkDurationTextView
        )
        audioBookMarkTextView.setText(bookMark.bookmarkTitle)
        // The talk-back text is the delete label with the bookmark title appended directly after
        // it.
        deleteTextButton.setContentDescription(
            resources.getString(R.string.delete_book_bookshelf_talk_back) + audioBookMarkTextView.getText()
        )
        cancelTextButton.setContentDescription(
            resources.getString(R.string.cancel_talk_back)
        )
        // currentTime is multiplied by 1000 into milliseconds because stringForTime divides by
        // 1000. For example, 3725 becomes 3725000 and is shown as "1:02:05". A currentTime above
        // 2,147,483 overflows Int.
        audioBookMarkTimeTextView.setText(
            stringForTime(
                (bookMark.currentTime * 1000)
            )
        );
        audioBookMarkTimeTextView.setTextColor(Color.parseColor(allPopupsTheme.popup.titleTextColor))
        audioBookMarkTextView.setTextColor(Color.parseColor(allPopupsTheme.popup.titleTextColor))

        // Order of steps: mark "D", refresh the list, write to the database, sync, refresh again,
        // close the dialog, then remove the bookmark through the controller.
        deleteTextButton.setOnClickListener {
            bookMark.setMode("D")
            bookMarkAdapter.notifyDataSetChanged()
            DatabaseManager.getInstance(activity).deleteORUpdateUGCData(
                bookMark,
                HDKitabooAudioBookController.userId,
                HDKitabooAudioBookController.bookID
            )
            deleteBookMark()
            Log.e("local id", "" + bookMark.getLocalID())
            bookMarkAdapter.notifyDataSetChanged()
            deleteBookMarkDialog.dismiss()
            HDAudioTOCController.deleteBookMark(bookMark)
        }

        cancelTextButton.setOnClickListener {
            deleteBookMarkDialog.dismiss()
        }
        // window!! throws if the dialog has no window. Gravity BOTTOM pins the dialog to the
        // bottom of the screen.
        val lps: WindowManager.LayoutParams = deleteBookMarkDialog.window!!.attributes
        lps.gravity = Gravity.BOTTOM

        // Sets the decor view's direction so the dialog's buttons follow the same RTL rule as the
        // text.
        if (!SDKManager.getInstance().isThisRTLLayout && !SDKManager.getInstance().getSelectedLanguage().equals("ar",ignoreCase = true)
            && !SDKManager.getInstance().getSelectedLanguage().equals("hb",ignoreCase = true)) {
            deleteBookMarkDialog.window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_LTR
        } else {
            deleteBookMarkDialog.window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        deleteBookMarkDialog.show()
    }
    /**
     * Splits milliseconds into hours, minutes and seconds. With no hours it gives "mm:ss", so
     * 65000 gives "01:05". With hours it adds an unpadded hour field, so 3725000 gives "1:02:05".
     * The Formatter uses the default locale, and the result then goes through convertString.
     */
    fun stringForTime(timeMs: Int): String {
        val mFormatBuilder = StringBuilder()
        val mFormatter = Formatter(mFormatBuilder, Locale.getDefault())
        val totalSeconds = timeMs / 1000
        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600
        mFormatBuilder.setLength(0)
        var audioTime = if (hours > 0) {
            mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
        } else {
            mFormatter.format("%02d:%02d", minutes, seconds).toString()
        }
        audioTime = convertString(audioTime)
        return audioTime
    }
    /**
     * May run before onActivityCreated. The list is always replaced, but the adapter is only
     * updated once it exists.
     */
    fun updateBookMarks() {
        bookMarkList = HDAudioTOCController.bookMArkData
        if (this::bookMarkAdapter.isInitialized)
        bookMarkAdapter.updateBookMark(bookMarkList)
    }
    /**
     * A null value, or one of at most one character, is replaced by a fixed default timestamp, so
     * the sync request always gets a full date-time string.
     */
    private fun getLastSyncedDateTime(bookID: Long, userId: Long): String {
        var lastSyncedDateTime: String? =
            DatabaseManager.getInstance(activity)
                .getLastSyncedDateTime(userId, bookID)
        if (lastSyncedDateTime == null || lastSyncedDateTime.length <= 1) {
            lastSyncedDateTime = "1970-01-01 00:00:01"
        }
        return lastSyncedDateTime
    }
}
