/*
 * Holds one notification: numeric ids for the notification, book, request, sender, receiver and
 * parent, and text for the title, message, book name, request number, creation time, media name
 * and parent message. Each accessor reads or writes its field with no checks. Unset ints stay 0
 * and unset Strings stay null.
 */
package com.calritix.share_buddy.models;

import java.io.Serializable;

/**
 * The serialization id is derived from the fields because none is declared. Changing a field
 * breaks reading bytes written earlier, which fails with InvalidClassException.
 */
public class dcNotify implements Serializable {
    /**
     * PARENT_ID, like the other ints, reads 0 until set, so this class alone cannot tell an unset
     * parent from a stored 0.
     */
    private int NOTIFICATION_ID, BOOK_ID, REQUEST_ID, REQUEST_STATUS, RECEIVED_BY, SEND_BY, TYPE, PARENT_ID;
    private String TITLE, MESSAGE, BOOK_NAME, REQUEST_NUMBER;
    private String CREATED_ON, MEDIA_NAME, PARENT_MESSAGE;

    public int getPARENT_ID() {
        return PARENT_ID;
    }

    public void setPARENT_ID(int PARENT_ID) {
        this.PARENT_ID = PARENT_ID;
    }

    public String getPARENT_MESSAGE() {
        return PARENT_MESSAGE;
    }

    public void setPARENT_MESSAGE(String PARENT_MESSAGE) {
        this.PARENT_MESSAGE = PARENT_MESSAGE;
    }

    /**
     * An int rather than a boolean, so any value can be stored; nothing here limits it to 0 or 1.
     */
    private int IS_REPLAY;

    public String getMEDIA_NAME() {
        return MEDIA_NAME;
    }

    public int getIS_REPLAY() {
        return IS_REPLAY;
    }

    public void setIS_REPLAY(int IS_REPLAY) {
        this.IS_REPLAY = IS_REPLAY;
    }

    public int getNOTIFICATION_ID() {
        return NOTIFICATION_ID;
    }

    public void setNOTIFICATION_ID(int NOTIFICATION_ID) {
        this.NOTIFICATION_ID = NOTIFICATION_ID;
    }

    public int getBOOK_ID() {
        return BOOK_ID;
    }

    public void setBOOK_ID(int BOOK_ID) {
        this.BOOK_ID = BOOK_ID;
    }

    public int getREQUEST_ID() {
        return REQUEST_ID;
    }

    public void setREQUEST_ID(int REQUEST_ID) {
        this.REQUEST_ID = REQUEST_ID;
    }

    public int getREQUEST_STATUS() {
        return REQUEST_STATUS;
    }

    public void setREQUEST_STATUS(int REQUEST_STATUS) {
        this.REQUEST_STATUS = REQUEST_STATUS;
    }

    public int getRECEIVED_BY() {
        return RECEIVED_BY;
    }

    public void setRECEIVED_BY(int RECEIVED_BY) {
        this.RECEIVED_BY = RECEIVED_BY;
    }

    public int getSEND_BY() {
        return SEND_BY;
    }

    public void setSEND_BY(int SEND_BY) {
        this.SEND_BY = SEND_BY;
    }

    public int getTYPE() {
        return TYPE;
    }

    public void setTYPE(int TYPE) {
        this.TYPE = TYPE;
    }

    public String getTITLE() {
        return TITLE;
    }

    public void setTITLE(String TITLE) {
        this.TITLE = TITLE;
    }

    public String getMESSAGE() {
        return MESSAGE;
    }

    public void setMESSAGE(String MESSAGE) {
        this.MESSAGE = MESSAGE;
    }

    public String getBOOK_NAME() {
        return BOOK_NAME;
    }

    public void setBOOK_NAME(String BOOK_NAME) {
        this.BOOK_NAME = BOOK_NAME;
    }

    public String getREQUEST_NUMBER() {
        return REQUEST_NUMBER;
    }

    public void setREQUEST_NUMBER(String REQUEST_NUMBER) {
        this.REQUEST_NUMBER = REQUEST_NUMBER;
    }

    public String getCREATED_ON() {
        return CREATED_ON;
    }

    public void setCREATED_ON(String CREATED_ON) {
        this.CREATED_ON = CREATED_ON;
    }

    public void setMEDIA_NAME(String MEDIA_NAME) {
        this.MEDIA_NAME = MEDIA_NAME;
    }


}
