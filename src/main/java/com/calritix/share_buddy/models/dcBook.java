/*
 * Holds one book record with its request, location, user and count details as plain fields behind
 * getters and setters, with no checks and no derived values. Each accessor reads or writes its own
 * field directly, so values stay exactly as the caller set them. Fields never set keep Java
 * defaults: 0 for the ints, 0.0 for the coordinates, and null for the Strings, USER_DATA and
 * MEDIA. Implementing Serializable lets the whole object, including any user and media list it
 * holds, go through Java object serialization as one unit.
 */
package com.calritix.share_buddy.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Java derives the serialization id from the class shape because none is declared. Adding,
 * removing or retyping a field therefore changes it, and bytes written before the change then fail
 * to read back with InvalidClassException.
 */
public class dcBook implements Serializable {

    /**
     * Written along with this object when it is serialized, so its type must be Serializable too.
     * If it is not, a dcBook with a non-null USER_DATA throws NotSerializableException, while a
     * null value writes fine.
     */
    private mUser USER_DATA;
    /**
     * Stored as doubles, unlike USER_LATITUDE and USER_LONGITUDE below, which are Strings and must
     * be parsed before any arithmetic. Copying these into a float field, as dcRequest uses, drops
     * digits.
     */
    private double LATITUDE, LONGITUDE;
    private String ADDRESS, LANDMARK, MEETING_ON, MESSAGE, TIMESTAMP;
    /**
     * Plain ints with no range check. AVG_RATING keeps whole numbers only, so an average such as
     * 3.6 must be rounded or cut before it is set; a cast with (int) gives 3.
     */
    private int REQUEST_STATUS, COUNT_UPLOAD, COUNT_REQUEST, COUNT_RECEIVED, COUNT_RETURN, AVG_RATING;
    /**
     * Kept by reference: setMEDIA stores the caller's list and getMEDIA hands back that same list,
     * so changes made through either side show up in this object.
     */
    private ArrayList<String> MEDIA;
    /**
     * These ids and codes read 0 until set, and nothing here tells a real 0 apart from a field
     * that was never filled.
     */
    private int INDEX, BOOK_ID, BOOK_SUBJECT, BOOK_COST_TYPE, USER_ID;
    private String REQUEST_NUMBER, BOOK_NAME, BOOK_AUTHOR, BOOK_EDITION, BOOK_LANGUAGE_NAME,
            BOOK_PUBLISHER, USER_NICKNAME, LANGUAGE_NAME, COST_NAME, SUBJECT_TITLE;

    /**
     * Coordinates here are text, not numbers, and nothing checks that they parse. A caller
     * converting them must handle a null or non-numeric value itself.
     */
    private String USER_ADDRESS, USER_LANDMARK, USER_LOCATION, USER_LATITUDE, USER_LONGITUDE;

    /**
     * TIMESTAMP, like MEETING_ON, is a free String with no format enforced here, so any parsing
     * into a date or time has to happen in the caller.
     */
    public String getTIMESTAMP() {
        return TIMESTAMP;
    }

    public void setTIMESTAMP(String TIMESTAMP) {
        this.TIMESTAMP = TIMESTAMP;
    }

    public mUser getUSER_DATA() {
        return USER_DATA;
    }

    public void setUSER_DATA(mUser USER_DATA) {
        this.USER_DATA = USER_DATA;
    }

    public double getLATITUDE() {
        return LATITUDE;
    }

    public void setLATITUDE(double LATITUDE) {
        this.LATITUDE = LATITUDE;
    }

    public double getLONGITUDE() {
        return LONGITUDE;
    }

    public void setLONGITUDE(double LONGITUDE) {
        this.LONGITUDE = LONGITUDE;
    }

    public String getADDRESS() {
        return ADDRESS;
    }

    public void setADDRESS(String ADDRESS) {
        this.ADDRESS = ADDRESS;
    }

    public String getLANDMARK() {
        return LANDMARK;
    }

    public void setLANDMARK(String LANDMARK) {
        this.LANDMARK = LANDMARK;
    }

    public String getMEETING_ON() {
        return MEETING_ON;
    }

    public void setMEETING_ON(String MEETING_ON) {
        this.MEETING_ON = MEETING_ON;
    }

    public String getMESSAGE() {
        return MESSAGE;
    }

    public void setMESSAGE(String MESSAGE) {
        this.MESSAGE = MESSAGE;
    }

    public int getREQUEST_STATUS() {
        return REQUEST_STATUS;
    }

    public void setREQUEST_STATUS(int REQUEST_STATUS) {
        this.REQUEST_STATUS = REQUEST_STATUS;
    }

    public int getCOUNT_UPLOAD() {
        return COUNT_UPLOAD;
    }

    public void setCOUNT_UPLOAD(int COUNT_UPLOAD) {
        this.COUNT_UPLOAD = COUNT_UPLOAD;
    }

    public int getCOUNT_REQUEST() {
        return COUNT_REQUEST;
    }

    public void setCOUNT_REQUEST(int COUNT_REQUEST) {
        this.COUNT_REQUEST = COUNT_REQUEST;
    }

    public int getCOUNT_RECEIVED() {
        return COUNT_RECEIVED;
    }

    public void setCOUNT_RECEIVED(int COUNT_RECEIVED) {
        this.COUNT_RECEIVED = COUNT_RECEIVED;
    }

    public int getCOUNT_RETURN() {
        return COUNT_RETURN;
    }

    public void setCOUNT_RETURN(int COUNT_RETURN) {
        this.COUNT_RETURN = COUNT_RETURN;
    }

    public int getAVG_RATING() {
        return AVG_RATING;
    }

    public void setAVG_RATING(int AVG_RATING) {
        this.AVG_RATING = AVG_RATING;
    }

    public int getINDEX() {
        return INDEX;
    }

    public void setINDEX(int INDEX) {
        this.INDEX = INDEX;
    }

    public int getBOOK_ID() {
        return BOOK_ID;
    }

    public void setBOOK_ID(int BOOK_ID) {
        this.BOOK_ID = BOOK_ID;
    }

    public int getBOOK_SUBJECT() {
        return BOOK_SUBJECT;
    }

    public void setBOOK_SUBJECT(int BOOK_SUBJECT) {
        this.BOOK_SUBJECT = BOOK_SUBJECT;
    }

    public int getBOOK_COST_TYPE() {
        return BOOK_COST_TYPE;
    }

    public void setBOOK_COST_TYPE(int BOOK_COST_TYPE) {
        this.BOOK_COST_TYPE = BOOK_COST_TYPE;
    }

    public int getUSER_ID() {
        return USER_ID;
    }

    public void setUSER_ID(int USER_ID) {
        this.USER_ID = USER_ID;
    }

    public String getREQUEST_NUMBER() {
        return REQUEST_NUMBER;
    }

    public void setREQUEST_NUMBER(String REQUEST_NUMBER) {
        this.REQUEST_NUMBER = REQUEST_NUMBER;
    }

    public String getBOOK_NAME() {
        return BOOK_NAME;
    }

    public void setBOOK_NAME(String BOOK_NAME) {
        this.BOOK_NAME = BOOK_NAME;
    }

    public String getBOOK_AUTHOR() {
        return BOOK_AUTHOR;
    }

    public void setBOOK_AUTHOR(String BOOK_AUTHOR) {
        this.BOOK_AUTHOR = BOOK_AUTHOR;
    }

    public String getBOOK_EDITION() {
        return BOOK_EDITION;
    }

    public void setBOOK_EDITION(String BOOK_EDITION) {
        this.BOOK_EDITION = BOOK_EDITION;
    }

    public String getBOOK_LANGUAGE_NAME() {
        return BOOK_LANGUAGE_NAME;
    }

    public void setBOOK_LANGUAGE_NAME(String BOOK_LANGUAGE_NAME) {
        this.BOOK_LANGUAGE_NAME = BOOK_LANGUAGE_NAME;
    }

    public String getBOOK_PUBLISHER() {
        return BOOK_PUBLISHER;
    }

    public void setBOOK_PUBLISHER(String BOOK_PUBLISHER) {
        this.BOOK_PUBLISHER = BOOK_PUBLISHER;
    }

    public String getUSER_NICKNAME() {
        return USER_NICKNAME;
    }

    public void setUSER_NICKNAME(String USER_NICKNAME) {
        this.USER_NICKNAME = USER_NICKNAME;
    }

    public String getLANGUAGE_NAME() {
        return LANGUAGE_NAME;
    }

    public void setLANGUAGE_NAME(String LANGUAGE_NAME) {
        this.LANGUAGE_NAME = LANGUAGE_NAME;
    }

    public String getCOST_NAME() {
        return COST_NAME;
    }

    public void setCOST_NAME(String COST_NAME) {
        this.COST_NAME = COST_NAME;
    }

    public String getSUBJECT_TITLE() {
        return SUBJECT_TITLE;
    }

    public void setSUBJECT_TITLE(String SUBJECT_TITLE) {
        this.SUBJECT_TITLE = SUBJECT_TITLE;
    }

    public ArrayList<String> getMEDIA() {
        return MEDIA;
    }

    public void setMEDIA(ArrayList<String> MEDIA) {
        this.MEDIA = MEDIA;
    }

    public String getUSER_ADDRESS() {
        return USER_ADDRESS;
    }

    public void setUSER_ADDRESS(String USER_ADDRESS) {
        this.USER_ADDRESS = USER_ADDRESS;
    }

    public String getUSER_LANDMARK() {
        return USER_LANDMARK;
    }

    public void setUSER_LANDMARK(String USER_LANDMARK) {
        this.USER_LANDMARK = USER_LANDMARK;
    }

    public String getUSER_LOCATION() {
        return USER_LOCATION;
    }

    public void setUSER_LOCATION(String USER_LOCATION) {
        this.USER_LOCATION = USER_LOCATION;
    }

    public String getUSER_LATITUDE() {
        return USER_LATITUDE;
    }

    public void setUSER_LATITUDE(String USER_LATITUDE) {
        this.USER_LATITUDE = USER_LATITUDE;
    }

    public String getUSER_LONGITUDE() {
        return USER_LONGITUDE;
    }

    public void setUSER_LONGITUDE(String USER_LONGITUDE) {
        this.USER_LONGITUDE = USER_LONGITUDE;
    }
}
