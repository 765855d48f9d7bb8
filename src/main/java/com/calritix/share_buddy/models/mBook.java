/*
 * Carries one book entry, together with request, meeting, contact and review data, as a
 * serializable value object. Most fields are public and paired with getters and setters. Files and
 * review are private and reachable only through accessors, while data and Expand are
 * package-private. Several facts are stored twice under two naming schemes, such as NAME and
 * BOOK_NAME or PAGES and BOOK_NO_PAGES. The two copies are separate fields: setting one never
 * updates the other. No accessor validates, converts or copies anything.
 */
package com.calritix.share_buddy.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializing an instance writes the Files and review lists too, so every element in them must be
 * serializable, and an unserializable dcReview element makes the write fail. With no declared
 * serialVersionUID, any change to the field list changes the derived id and breaks reading older
 * serialized copies.
 */
public class mBook implements Serializable {

    /**
     * Identifier ints default to 0 when never set. Nothing here checks that BOOK_ID, INDEX or the
     * user ids agree with each other.
     */
    public int BOOK_ID;
    public int INDEX;
    public int USER_ID;
    /**
     * USER_ID, BOOK_USER_ID and REQUEST_USER_ID are three unrelated slots, and no method in the
     * class fills one from another.
     */
    public int BOOK_USER_ID;
    public int REQUEST_ID;
    public int REQUEST_USER_ID;

    /**
     * Text descriptors in this group parallel the BOOK_ set declared further down. For example,
     * setNAME("X") leaves BOOK_NAME unchanged, so readers must know which of the two the data
     * source filled.
     */
    public String NAME;
    public String REGIONAL_NAME;
    public String AUTHOR;
    public String EDITION;
    public String ISBN;
    /**
     * PAGES holds text while BOOK_NO_PAGES holds an int. Storing "320" in PAGES leaves
     * BOOK_NO_PAGES at 0 unless it is also set to 320 separately.
     */
    public String PAGES;

    /**
     * COST is text and BOOK_COST is an int, and no conversion runs between them in either
     * direction.
     */
    public String COST;
    public String PUBLISHER;
    /**
     * PUBLISH_YEAR is text and BOOK_PUBLISH_YEAR is an int; the two are assigned independently.
     */
    public String PUBLISH_YEAR;
    public String ABOUT;
    public String CREATED_ON;
    public String REQUEST_NUMBER;



    /**
     * Integer book attributes default to 0 until assigned, and none has a range check.
     */
    public int BOOK_NO_PAGES;
    public int BOOK_SUBJECT;
    public int BOOK_COST_TYPE;
    public int BOOK_COST;
    public int BOOK_PUBLISH_YEAR;
    public int REQUEST_STATUS;
    public int BOOK_STATUS;
    public int BOOK_LANGUAGE;
    /**
     * IS_ADULT and IS_AGREED are ints rather than booleans, so any int is accepted and returned
     * unchanged, not only 0 and 1.
     */
    public int IS_ADULT;
    public int IS_AGREED;
    public int PUBLISH_STATUS;

    /**
     * These overlap with BOOK_LANGUAGE, BOOK_SUBJECT and BOOK_COST_TYPE above, yet they are
     * distinct fields that each keep their own value.
     */
    public int LANGUAGE_ID;
    public int SUBJECT_ID;
    public int COST_TYPE;

    /**
     * Second set of descriptive strings, all null until assigned and independent of NAME, AUTHOR,
     * EDITION, ISBN, PUBLISHER and ABOUT.
     */
    public String BOOK_NAME;
    public String BOOK_AUTHOR;
    public String BOOK_EDITION;
    public String BOOK_ISBN;
    public String BOOK_LANGUAGE_NAME;
    public String BOOK_PUBLISHER;
    public String BOOK_ABOUT;
    /**
     * Date and time values are plain strings, never parsed. Comparing them with compareTo orders
     * them letter by letter, which matches time order only if every value uses the same
     * fixed-width layout.
     */
    public String CREATED_DATE;
    public String UPDATED_DATE;

    public String REQUEST_ON;
    public String USER_NICKNAME;
    public String LANGUAGE_NAME;
    public String COST_NAME;
    public String SUBJECT_TITLE;

    public String ADDRESS;
    public String LANDMARK;
    public String MEETING_ON;
    public String MESSAGE;
    public String USER_PHONE_NUMBER;
    public String USER_EMAIL_ID;
    /**
     * ISSUED_ON, COLLECTED_ON, RETURNED_ON and RECEIVED_ON are set independently, and nothing
     * enforces any order among them.
     */
    public String ISSUED_ON;
    public String COLLECTED_ON;
    public String RETURNED_ON;
    public String RECEIVED_ON;

    /**
     * Stored as double, unlike the float coordinates in dcmRequest, so a value copied from there
     * keeps its float rounding.
     */
    public double LATITUDE;
    public double LONGITUDE;
    /**
     * Private, unlike most fields, so it is reached only through getFiles and setFiles. It stays
     * null until set.
     */
    private ArrayList<String> Files;
    /**
     * Private list of reviews, null until setReview is called.
     */
    private  ArrayList<dcReview> review;

    /**
     * No access modifier, so code in the same package can use these fields directly as well as
     * through the accessors. data defaults to 0 and Expand to false.
     */
    int data;
    boolean Expand;

    public int getData() {
        return data;
    }

    public void setData(int data) {
        this.data = data;
    }

    public boolean isExpand() {
        return Expand;
    }

    /**
     * The field is Expand and the parameter is expand; the case difference is what makes this bare
     * assignment hit the field. Naming the parameter Expand would assign it to itself and leave
     * the field unchanged.
     */
    public void setExpand(boolean expand) {
        Expand = expand;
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

    public String getBOOK_ISBN() {
        return BOOK_ISBN;
    }

    public void setBOOK_ISBN(String BOOK_ISBN) {
        this.BOOK_ISBN = BOOK_ISBN;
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

    public String getBOOK_ABOUT() {
        return BOOK_ABOUT;
    }

    public void setBOOK_ABOUT(String BOOK_ABOUT) {
        this.BOOK_ABOUT = BOOK_ABOUT;
    }

    public String getCREATED_DATE() {
        return CREATED_DATE;
    }

    public void setCREATED_DATE(String CREATED_DATE) {
        this.CREATED_DATE = CREATED_DATE;
    }

    public String getUPDATED_DATE() {
        return UPDATED_DATE;
    }

    public void setUPDATED_DATE(String UPDATED_DATE) {
        this.UPDATED_DATE = UPDATED_DATE;
    }

    public String getREQUEST_ON() {
        return REQUEST_ON;
    }

    public void setREQUEST_ON(String REQUEST_ON) {
        this.REQUEST_ON = REQUEST_ON;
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

    public String getUSER_PHONE_NUMBER() {
        return USER_PHONE_NUMBER;
    }

    public void setUSER_PHONE_NUMBER(String USER_PHONE_NUMBER) {
        this.USER_PHONE_NUMBER = USER_PHONE_NUMBER;
    }

    public String getUSER_EMAIL_ID() {
        return USER_EMAIL_ID;
    }

    public void setUSER_EMAIL_ID(String USER_EMAIL_ID) {
        this.USER_EMAIL_ID = USER_EMAIL_ID;
    }

    public String getISSUED_ON() {
        return ISSUED_ON;
    }

    public void setISSUED_ON(String ISSUED_ON) {
        this.ISSUED_ON = ISSUED_ON;
    }

    public String getCOLLECTED_ON() {
        return COLLECTED_ON;
    }

    public void setCOLLECTED_ON(String COLLECTED_ON) {
        this.COLLECTED_ON = COLLECTED_ON;
    }

    public String getRETURNED_ON() {
        return RETURNED_ON;
    }

    public void setRETURNED_ON(String RETURNED_ON) {
        this.RETURNED_ON = RETURNED_ON;
    }

    public String getRECEIVED_ON() {
        return RECEIVED_ON;
    }

    public void setRECEIVED_ON(String RECEIVED_ON) {
        this.RECEIVED_ON = RECEIVED_ON;
    }

    public String getNAME() {
        return NAME;
    }

    public void setNAME(String NAME) {
        this.NAME = NAME;
    }

    public String getREGIONAL_NAME() {
        return REGIONAL_NAME;
    }

    public void setREGIONAL_NAME(String REGIONAL_NAME) {
        this.REGIONAL_NAME = REGIONAL_NAME;
    }

    public String getAUTHOR() {
        return AUTHOR;
    }

    public void setAUTHOR(String AUTHOR) {
        this.AUTHOR = AUTHOR;
    }

    public String getEDITION() {
        return EDITION;
    }

    public void setEDITION(String EDITION) {
        this.EDITION = EDITION;
    }

    public String getISBN() {
        return ISBN;
    }

    public void setISBN(String ISBN) {
        this.ISBN = ISBN;
    }

    public String getPAGES() {
        return PAGES;
    }

    public void setPAGES(String PAGES) {
        this.PAGES = PAGES;
    }

    public int getLANGUAGE_ID() {
        return LANGUAGE_ID;
    }

    public void setLANGUAGE_ID(int LANGUAGE_ID) {
        this.LANGUAGE_ID = LANGUAGE_ID;
    }

    public int getSUBJECT_ID() {
        return SUBJECT_ID;
    }

    public void setSUBJECT_ID(int SUBJECT_ID) {
        this.SUBJECT_ID = SUBJECT_ID;
    }

    public int getCOST_TYPE() {
        return COST_TYPE;
    }

    public void setCOST_TYPE(int COST_TYPE) {
        this.COST_TYPE = COST_TYPE;
    }

    public String getCOST() {
        return COST;
    }

    public void setCOST(String COST) {
        this.COST = COST;
    }

    public String getPUBLISHER() {
        return PUBLISHER;
    }

    public void setPUBLISHER(String PUBLISHER) {
        this.PUBLISHER = PUBLISHER;
    }

    public String getPUBLISH_YEAR() {
        return PUBLISH_YEAR;
    }

    public void setPUBLISH_YEAR(String PUBLISH_YEAR) {
        this.PUBLISH_YEAR = PUBLISH_YEAR;
    }

    public String getABOUT() {
        return ABOUT;
    }

    public void setABOUT(String ABOUT) {
        this.ABOUT = ABOUT;
    }

    public int getIS_AGREED() {
        return IS_AGREED;
    }

    public void setIS_AGREED(int IS_AGREED) {
        this.IS_AGREED = IS_AGREED;
    }

    public int getPUBLISH_STATUS() {
        return PUBLISH_STATUS;
    }

    public void setPUBLISH_STATUS(int PUBLISH_STATUS) {
        this.PUBLISH_STATUS = PUBLISH_STATUS;
    }

    public String getCREATED_ON() {
        return CREATED_ON;
    }

    public void setCREATED_ON(String CREATED_ON) {
        this.CREATED_ON = CREATED_ON;
    }

    public String getREQUEST_NUMBER() {
        return REQUEST_NUMBER;
    }

    public void setREQUEST_NUMBER(String REQUEST_NUMBER) {
        this.REQUEST_NUMBER = REQUEST_NUMBER;
    }


    /**
     * Returns the stored list itself, or null if none was set, so changes made through the result
     * change this object's state.
     */
    public ArrayList<String> getFiles() {
        return Files;
    }

    /**
     * Same case-difference pattern as setExpand: the parameter files is distinct from the field
     * Files, so the bare assignment stores into the field. The list is kept by reference, not
     * copied.
     */
    public void setFiles(ArrayList<String> files) {
        Files = files;
    }

    public int getBOOK_ID() {
        return BOOK_ID;
    }

    public void setBOOK_ID(int BOOK_ID) {
        this.BOOK_ID = BOOK_ID;
    }

    public int getINDEX() {
        return INDEX;
    }

    public void setINDEX(int INDEX) {
        this.INDEX = INDEX;
    }

    public int getUSER_ID() {
        return USER_ID;
    }

    public void setUSER_ID(int USER_ID) {
        this.USER_ID = USER_ID;
    }

    public int getBOOK_USER_ID() {
        return BOOK_USER_ID;
    }

    public void setBOOK_USER_ID(int BOOK_USER_ID) {
        this.BOOK_USER_ID = BOOK_USER_ID;
    }

    public int getREQUEST_ID() {
        return REQUEST_ID;
    }

    public void setREQUEST_ID(int REQUEST_ID) {
        this.REQUEST_ID = REQUEST_ID;
    }

    public int getREQUEST_USER_ID() {
        return REQUEST_USER_ID;
    }

    public void setREQUEST_USER_ID(int REQUEST_USER_ID) {
        this.REQUEST_USER_ID = REQUEST_USER_ID;
    }

    public int getBOOK_NO_PAGES() {
        return BOOK_NO_PAGES;
    }

    public void setBOOK_NO_PAGES(int BOOK_NO_PAGES) {
        this.BOOK_NO_PAGES = BOOK_NO_PAGES;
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

    public int getBOOK_COST() {
        return BOOK_COST;
    }

    public void setBOOK_COST(int BOOK_COST) {
        this.BOOK_COST = BOOK_COST;
    }

    public int getBOOK_PUBLISH_YEAR() {
        return BOOK_PUBLISH_YEAR;
    }

    public void setBOOK_PUBLISH_YEAR(int BOOK_PUBLISH_YEAR) {
        this.BOOK_PUBLISH_YEAR = BOOK_PUBLISH_YEAR;
    }

    public int getREQUEST_STATUS() {
        return REQUEST_STATUS;
    }

    public void setREQUEST_STATUS(int REQUEST_STATUS) {
        this.REQUEST_STATUS = REQUEST_STATUS;
    }

    public int getBOOK_STATUS() {
        return BOOK_STATUS;
    }

    public void setBOOK_STATUS(int BOOK_STATUS) {
        this.BOOK_STATUS = BOOK_STATUS;
    }

    public int getBOOK_LANGUAGE() {
        return BOOK_LANGUAGE;
    }

    public void setBOOK_LANGUAGE(int BOOK_LANGUAGE) {
        this.BOOK_LANGUAGE = BOOK_LANGUAGE;
    }

    public int getIS_ADULT() {
        return IS_ADULT;
    }

    public void setIS_ADULT(int IS_ADULT) {
        this.IS_ADULT = IS_ADULT;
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

    /**
     * Returns the live list, or null if never set.
     */
    public ArrayList<dcReview> getReview() {
        return review;
    }

    /**
     * Stores the caller's list reference, so later additions to it are seen by getReview.
     */
    public void setReview(ArrayList<dcReview> review) {
        this.review = review;
    }

}
