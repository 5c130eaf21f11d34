/*
 * A plain bookmark holder that DatabaseManager fills from the ugc table and writes back to it. A
 * new object has localID 0, which deleteORUpdateUGCData treats as not yet stored, and mode "N".
 */
package com.rentalio.customui.datamodel;

/** currentTime is in seconds; mode is "N" new, "D" deleted or "" synced. */
public class BookMarkVO {
    private long localID;
    private String bookmarkTitle;
    private int currentTime;
    private String mode = "N";

    public long getLocalID() { return localID; }
    public void setLocalID(long localID) { this.localID = localID; }
    public String getBookmarkTitle() { return bookmarkTitle; }
    public void setBookmarkTitle(String bookmarkTitle) { this.bookmarkTitle = bookmarkTitle; }
    public int getCurrentTime() { return currentTime; }
    public void setCurrentTime(int currentTime) { this.currentTime = currentTime; }
    public String getMode() { return mode; }
    public void setMode(String mode) { this.mode = mode; }
}
