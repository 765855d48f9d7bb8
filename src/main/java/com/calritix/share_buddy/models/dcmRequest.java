/*
 * Holds one request record as a flat, serializable set of values: the user's identity and
 * location, descriptive book fields, integer status codes, a media list and a steps object. Every
 * field is public and also has a getter and setter. Callers can use either path, and both reach
 * the same storage. No method validates, converts or derives anything; each accessor only returns
 * or assigns its one field.
 */
package com.calritix.share_buddy.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Java serialization writes every non-transient field, so serializing an instance needs STEPS to
 * be null or of a serializable type. No serialVersionUID is declared, so Java derives one from the
 * class shape. Adding, removing or retyping a field changes that id, and instances serialized
 * before the change then fail to deserialize.
 */
public class dcmRequest implements Serializable {

    /**
     * Unset int fields read as 0, so a stored 0 cannot be told apart from a value that was never
     * assigned.
     */
    public int USER_ID;
    public String ADDRESS;
    public String NICKNAME;
    public String USER_NAME;
    public int BOOK_ID;
    public int INDEX;
    /**
     * These status and flag values are plain ints with no range check: any int, including
     * negatives, is accepted and returned unchanged.
     */
    public int REQUEST_STATUS;
    public String REQUEST_NUMBER;
    public int IS_AGREED;
    public int PUBLISH_STATUS;
    public int LANGUAGE_ID;
    public int SUBJECT_ID;
    public int COST_TYPE;
    public String NAME;
    public String REGIONAL_NAME;
    public String AUTHOR;
    public String EDITION;
    public String ISBN;
    /**
     * PAGES, COST and PUBLISH_YEAR are kept as text and never parsed here, so a value like "abc"
     * is stored as is. A caller that needs a number must parse it, and Integer.parseInt throws
     * NumberFormatException on such text.
     */
    public String PAGES;
    public String COST;
    public String PUBLISHER;
    public String PUBLISH_YEAR;
    public String ABOUT;
    public String CREATED_ON;
    /**
     * Coordinates are floats, which hold about seven significant digits. Near 12.97 the gap
     * between neighbouring floats is about 0.00000095 degrees, so 12.9715987 comes back slightly
     * rounded. Copying into a double field later does not restore the lost digits.
     */
    public float LATITUDE;
    public float LONGITUDE;


    /**
     * Null until setMEDIA is called; getMEDIA then returns that same list object.
     */
    public ArrayList<String> MEDIA;
    public dcReqSteps STEPS;

    public String getUSER_NAME() {
        return USER_NAME;
    }

    public void setUSER_NAME(String USER_NAME) {
        this.USER_NAME = USER_NAME;
    }

    public String getADDRESS() {
        return ADDRESS;
    }

    public String getNICKNAME() {
        return NICKNAME;
    }

    public void setNICKNAME(String NICKNAME) {
        this.NICKNAME = NICKNAME;
    }

    public String getREQUEST_NUMBER() {
        return REQUEST_NUMBER;
    }

    public void setREQUEST_NUMBER(String REQUEST_NUMBER) {
        this.REQUEST_NUMBER = REQUEST_NUMBER;
    }

    public void setADDRESS(String ADDRESS) {
        this.ADDRESS = ADDRESS;
    }
    public int getREQUEST_STATUS() {
        return REQUEST_STATUS;
    }

    public void setREQUEST_STATUS(int REQUEST_STATUS) {
        this.REQUEST_STATUS = REQUEST_STATUS;
    }
    public float getLATITUDE() {
        return LATITUDE;
    }

    public void setLATITUDE(float LATITUDE) {
        this.LATITUDE = LATITUDE;
    }

    public float getLONGITUDE() {
        return LONGITUDE;
    }

    public void setLONGITUDE(float LONGITUDE) {
        this.LONGITUDE = LONGITUDE;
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

    public String getCREATED_ON() {
        return CREATED_ON;
    }

    public void setCREATED_ON(String CREATED_ON) {
        this.CREATED_ON = CREATED_ON;
    }

    public ArrayList<String> getMEDIA() {
        return MEDIA;
    }

    /**
     * Stores the caller's list reference itself, so later changes the caller makes to that list
     * show through getMEDIA, and the reverse also holds.
     */
    public void setMEDIA(ArrayList<String> MEDIA) {
        this.MEDIA = MEDIA;
    }

    public dcReqSteps getSTEPS() {
        return STEPS;
    }

    /**
     * Keeps the given object by reference; null is accepted and later returned by getSTEPS.
     */
    public void setSTEPS(dcReqSteps STEPS) {
        this.STEPS = STEPS;
    }
}
