/*
 * Holds one review as a user nickname and its text; both are Strings that read null until set, and
 * neither is checked.
 */
package com.calritix.share_buddy.models;

import java.io.Serializable;

public class dcReview implements Serializable {
    private String USER_NICKNAME, REVIEW_TEXT;

    public String getUSER_NICKNAME() {
        return USER_NICKNAME;
    }

    public void setUSER_NICKNAME(String USER_NICKNAME) {
        this.USER_NICKNAME = USER_NICKNAME;
    }

    public String getREVIEW_TEXT() {
        return REVIEW_TEXT;
    }

    public void setREVIEW_TEXT(String REVIEW_TEXT) {
        this.REVIEW_TEXT = REVIEW_TEXT;
    }
}
