/*
 * Holds one request on a book: ids for the request, the book, the book's user, the requesting user
 * and the last updating user, status codes for both sides and overall, plus a message, an update
 * time, an address and coordinates. The nested Fetch groups a request with its book and user
 * objects.
 */
package com.calritix.share_buddy.models;

import java.io.Serializable;

public class dcRequest implements Serializable {
    /**
     * These fields are public as well as having setters, so any code can change them directly. The
     * setters add no checks, so both paths leave the object in the same state.
     */
    public int REQUEST_ID, BOOK_ID, BOOK_USER_ID, REQUESTED_USER_ID, UPDATED_USER_ID;
    public int BOOK_USER_STATUS, REQUESTED_USER_STATUS, STATUS;
    public String REQUEST_NUMBER, MESSAGE, UPDATED_ON;
    public String ADDRESS;
    /**
     * Floats keep about 7 significant digits. Near 23 degrees the spacing between floats is 2^-19,
     * about 0.0000019 degrees or roughly 0.2 m, so a double from dcBook loses digits when stored
     * here.
     */
    public float LATITUDE, LONGITUDE;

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

    public String getADDRESS() {
        return ADDRESS;
    }

    public void setADDRESS(String ADDRESS) {
        this.ADDRESS = ADDRESS;
    }

    public int getREQUEST_ID() {
        return REQUEST_ID;
    }

    public void setREQUEST_ID(int REQUEST_ID) {
        this.REQUEST_ID = REQUEST_ID;
    }

    public int getBOOK_ID() {
        return BOOK_ID;
    }

    public void setBOOK_ID(int BOOK_ID) {
        this.BOOK_ID = BOOK_ID;
    }

    public int getBOOK_USER_ID() {
        return BOOK_USER_ID;
    }

    public void setBOOK_USER_ID(int BOOK_USER_ID) {
        this.BOOK_USER_ID = BOOK_USER_ID;
    }

    public int getREQUESTED_USER_ID() {
        return REQUESTED_USER_ID;
    }

    public void setREQUESTED_USER_ID(int REQUESTED_USER_ID) {
        this.REQUESTED_USER_ID = REQUESTED_USER_ID;
    }

    public int getUPDATED_USER_ID() {
        return UPDATED_USER_ID;
    }

    public void setUPDATED_USER_ID(int UPDATED_USER_ID) {
        this.UPDATED_USER_ID = UPDATED_USER_ID;
    }

    public int getBOOK_USER_STATUS() {
        return BOOK_USER_STATUS;
    }

    public void setBOOK_USER_STATUS(int BOOK_USER_STATUS) {
        this.BOOK_USER_STATUS = BOOK_USER_STATUS;
    }

    public int getREQUESTED_USER_STATUS() {
        return REQUESTED_USER_STATUS;
    }

    public void setREQUESTED_USER_STATUS(int REQUESTED_USER_STATUS) {
        this.REQUESTED_USER_STATUS = REQUESTED_USER_STATUS;
    }

    public int getSTATUS() {
        return STATUS;
    }

    public void setSTATUS(int STATUS) {
        this.STATUS = STATUS;
    }

    public String getREQUEST_NUMBER() {
        return REQUEST_NUMBER;
    }

    public void setREQUEST_NUMBER(String REQUEST_NUMBER) {
        this.REQUEST_NUMBER = REQUEST_NUMBER;
    }

    public String getMESSAGE() {
        return MESSAGE;
    }

    public void setMESSAGE(String MESSAGE) {
        this.MESSAGE = MESSAGE;
    }

    public String getUPDATED_ON() {
        return UPDATED_ON;
    }

    public void setUPDATED_ON(String UPDATED_ON) {
        this.UPDATED_ON = UPDATED_ON;
    }

    /**
     * Static nested, so a Fetch needs no dcRequest instance. It does not inherit the outer class's
     * Serializable, so writing a Fetch with ObjectOutputStream throws NotSerializableException.
     * Its fields are package-private, so only code in this package can reach them without the
     * accessors.
     */
    public static class Fetch {
        dcRequest REQUEST;
        mBook BOOk;
        mUser USER;

        public mBook getBOOk() {
            return BOOk;
        }

        public void setBOOk(mBook BOOk) {
            this.BOOk = BOOk;
        }

        public dcRequest getREQUEST() {
            return REQUEST;
        }

        public void setREQUEST(dcRequest REQUEST) {
            this.REQUEST = REQUEST;
        }

        public mUser getUSER() {
            return USER;
        }

        public void setUSER(mUser USER) {
            this.USER = USER;
        }
    }
}
