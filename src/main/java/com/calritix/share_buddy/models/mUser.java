/*
 * Serializable user record whose public fields hold identity, contact, address, location, image
 * and timestamp data, with getters and setters that mirror each field one to one. Data.GetUserData
 * builds it with Gson from the JSON stored under the "USER" constant, so JSON keys must match
 * these field names exactly, such as "USER_ID" or "USER_NICKNAME", for values to be filled in. A
 * field missing from that JSON keeps its Java default: 0 for the int fields, 0.0 for the two
 * doubles and null for the Strings. Since the fields are public, code can read and write them
 * directly as well as through the accessors, and both reach the same value.
 */
package com.calritix.share_buddy.models;

import java.io.Serializable;

/**
 * Renaming a field here silently stops Gson from filling it from previously stored JSON, because
 * the old key no longer matches anything.
 */
public class mUser implements Serializable {

    /**
     * Stays 0 when absent from the parsed JSON, and also on the blank instance GetUserData returns
     * when nothing is stored.
     */
    public int USER_ID;

    public int USER_AGE;

    public int USER_GENDER;

    public int USER_COUNTRY;

    /**
     * Held as an int like the other numeric fields, so a missing key reads as 0 rather than as an
     * absent value.
     */
    public int IS_EXIST;

    public int STATUS;

    /**
     * Data.isHaveName treats this as missing when it is null, blank or the text "null" in any
     * case, via isEmptyString.
     */
    public String USER_NICKNAME;

    public String USER_FIRST_NAME;

    public String USER_LAST_NAME;

    public String USER_PHONE_NUMBER;

    public String USER_EMAIL_ID;

    public String USER_ADDRESS;

    public String USER_LANDMARK;

    public String USER_IMAGE;

    public String PATH;

    /**
     * Both dates are kept as raw strings; nothing in this class parses or checks their format.
     */
    public String CREATED_DATE;

    public String UPDATED_DATE;

    public String USER_LOCATION;

    /**
     * With no coordinates supplied, latitude and longitude both read 0.0, which cannot be told
     * apart from a real position at 0,0.
     */
    public double USER_LATITUDE;

    public double USER_LONGITUDE;

    public String PWD; // password

    public int getUSER_ID() {
        return USER_ID;
    }

    public void setUSER_ID(int USER_ID) {
        this.USER_ID = USER_ID;
    }

    public int getUSER_AGE() {
        return USER_AGE;
    }

    public void setUSER_AGE(int USER_AGE) {
        this.USER_AGE = USER_AGE;
    }

    public int getUSER_GENDER() {
        return USER_GENDER;
    }

    public void setUSER_GENDER(int USER_GENDER) {
        this.USER_GENDER = USER_GENDER;
    }

    public int getUSER_COUNTRY() {
        return USER_COUNTRY;
    }

    public void setUSER_COUNTRY(int USER_COUNTRY) {
        this.USER_COUNTRY = USER_COUNTRY;
    }

    public int getIS_EXIST() {
        return IS_EXIST;
    }

    public void setIS_EXIST(int IS_EXIST) {
        this.IS_EXIST = IS_EXIST;
    }

    public int getSTATUS() {
        return STATUS;
    }

    public void setSTATUS(int STATUS) {
        this.STATUS = STATUS;
    }

    public String getUSER_NICKNAME() {
        return USER_NICKNAME;
    }

    public void setUSER_NICKNAME(String USER_NICKNAME) {
        this.USER_NICKNAME = USER_NICKNAME;
    }

    public String getUSER_FIRST_NAME() {
        return USER_FIRST_NAME;
    }

    public void setUSER_FIRST_NAME(String USER_FIRST_NAME) {
        this.USER_FIRST_NAME = USER_FIRST_NAME;
    }

    public String getUSER_LAST_NAME() {
        return USER_LAST_NAME;
    }

    public void setUSER_LAST_NAME(String USER_LAST_NAME) {
        this.USER_LAST_NAME = USER_LAST_NAME;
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

    public String getUSER_IMAGE() {
        return USER_IMAGE;
    }

    public void setUSER_IMAGE(String USER_IMAGE) {
        this.USER_IMAGE = USER_IMAGE;
    }

    public String getPATH() {
        return PATH;
    }

    public void setPATH(String PATH) {
        this.PATH = PATH;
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

    public String getUSER_LOCATION() {
        return USER_LOCATION;
    }

    public void setUSER_LOCATION(String USER_LOCATION) {
        this.USER_LOCATION = USER_LOCATION;
    }

    public double getUSER_LATITUDE() {
        return USER_LATITUDE;
    }

    public void setUSER_LATITUDE(double USER_LATITUDE) {
        this.USER_LATITUDE = USER_LATITUDE;
    }

    public double getUSER_LONGITUDE() {
        return USER_LONGITUDE;
    }

    public void setUSER_LONGITUDE(double USER_LONGITUDE) {
        this.USER_LONGITUDE = USER_LONGITUDE;
    }

    public String getPWD() {
        return PWD;
    }

    public void setPWD(String PWD) {
        this.PWD = PWD;
    }
}
