/*
 * Binds each BookMarkVO of the list to an audio_book_mark_item row and shows its title in the
 * theme's text color. Both taps go to the single AudioBookMarkClick listener set through
 * setBookMarkDeleteClick, with the row's position and bookmark. Until a listener is set, taps do
 * nothing. updateBookMark swaps in a new list and redraws every row.
 */
package com.rentalio.bookreader.views.audiobook.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rentalio.bookreader.views.audiobook.theme.AudioBookTheme
import com.rentalio.customui.datamodel.BookMarkVO
import com.rentalio.epubreader.R

/** The bookmark rows: a tap plays the bookmark, Delete asks to delete it. */
class AudioBookMarksAdapter(private val context: Context, private var bookMarks: ArrayList<BookMarkVO>, private val theme: AudioBookTheme) :
    RecyclerView.Adapter<AudioBookMarksAdapter.BookMarkViewHolder>() {
    /**
     * The callback the host implements; it gets the tapped row's position and that row's bookmark.
     */
    interface AudioBookMarkClick {
        fun onBookMarkDeleteClick(position: Int, bookMark: BookMarkVO)

        fun playBookMark(position: Int, bookMark: BookMarkVO)
    }

    class BookMarkViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private var bookMarkClick: AudioBookMarkClick? = null

    fun setBookMarkDeleteClick(click: AudioBookMarkClick) {
        bookMarkClick = click
    }

    /**
     * Keeps the caller's list object itself rather than a copy, and notifyDataSetChanged rebinds
     * every row.
     */
    fun updateBookMark(bookMarks: ArrayList<BookMarkVO>) {
        this.bookMarks = bookMarks
        notifyDataSetChanged()
    }

    override fun getItemCount() = bookMarks.size

    /**
     * The row is inflated with attachToRoot false, because the RecyclerView adds the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BookMarkViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_book_mark_item, parent, false))

    override fun onBindViewHolder(holder: BookMarkViewHolder, position: Int) {
        val title = holder.itemView.findViewById<TextView>(R.id.bookMarkTitleTextView)
        title.text = bookMarks[position].bookmarkTitle
        // parseColor accepts strings such as "#212121" and throws IllegalArgumentException on a
        // color string it cannot read.
        title.setTextColor(Color.parseColor(theme.textColor))
        holder.itemView.setOnClickListener { bookMarkClick?.playBookMark(position, bookMarks[position]) }
        holder.itemView.findViewById<View>(R.id.bookMarkDeleteButton)
            .setOnClickListener { bookMarkClick?.onBookMarkDeleteClick(position, bookMarks[position]) }
    }
}
