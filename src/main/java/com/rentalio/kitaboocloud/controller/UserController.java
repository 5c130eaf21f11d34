/*
 * Holds one shared instance with the signed-in user, the selected book and the settings. The user
 * and book stay null until setUserVO and setSelectedBook run. AudioBookActivity and ServiceHandler
 * dereference them, so those setters must come first. The nested holders are immutable and have no
 * setters.
 */
package com.rentalio.kitaboocloud.controller;

import android.content.Context;

/** The signed-in user, the selected book and the user's settings, set by sign-in and the bookshelf. */
public class UserController {
    private static final UserController instance = new UserController();
    private UserVO userVO;
    private BookVO selectedBook;
    /**
     * Fixed at creation with auto log-off enabled, because there is no setter.
     */
    private final UserSettings userSettings = new UserSettings(true);

    /**
     * The context is ignored: every caller gets the same instance, even with a null context.
     */
    public static UserController getInstance(Context context) { return instance; }
    public UserVO getUserVO() { return userVO; }
    public void setUserVO(UserVO userVO) { this.userVO = userVO; }
    public BookVO getSelectedBook() { return selectedBook; }
    public void setSelectedBook(BookVO selectedBook) { this.selectedBook = selectedBook; }
    public UserSettings getUserSettings() { return userSettings; }

    public static class UserVO {
        private final long userID;
        private final String token;
        public UserVO(long userID, String token) { this.userID = userID; this.token = token; }
        public long getUserID() { return userID; }
        public String getToken() { return token; }
    }

    public static class BookVO {
        private final long bookID;
        private final String updatedBookVersion;
        public BookVO(long bookID, String updatedBookVersion) { this.bookID = bookID; this.updatedBookVersion = updatedBookVersion; }
        public long getBookID() { return bookID; }
        public String getUpdatedBookVersion() { return updatedBookVersion; }
    }

    public static class UserSettings {
        private final boolean isAutoLogOffEnabled;
        public UserSettings(boolean isAutoLogOffEnabled) { this.isAutoLogOffEnabled = isAutoLogOffEnabled; }
        public boolean getIsAutoLogOffEnabled() { return isAutoLogOffEnabled; }
    }
}
