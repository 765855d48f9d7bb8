/*
 * Holds a general exchange record: numeric ids, an action and offset, status and message strings,
 * a row count, a rating, a selection flag, and either a list of mBook entries or a single mBook.
 * It also groups several small lookup holders as nested classes. Four are inner classes tied to an
 * mHelper instance, while language, fetch and Pager are static. Accessors only read or assign one
 * field each, with no checks or copying.
 */
package com.calritix.share_buddy.models;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Only the outer fields are serialized with an instance. The nested classes do not declare
 * Serializable and are not fields here, so they are not part of that state.
 */
public class mHelper implements Serializable {

    /**
     * Most fields are private and reached only through accessors. NAME and DATA_ID are public and
     * can also be written directly.
     */
    private int ACTION;
    private int OFFSET;
    private int USER_ID;
    private int REQUEST_ID;
    private int BOOK_ID;
    private int INDEX;
    private int DATA_STATUS;
    public String NAME;
    private String DATA;
    private String CODE;
    private String STATUS;
    private String TYPE;
    private int ROW_COUNT;
    public int DATA_ID;
    private String MESSAGE;
    /**
     * Keeps the list by reference and stays null until set; mBook is serializable, so its entries
     * can be written along with this object.
     */
    private ArrayList<mBook> BOOK_DATA;
    private mBook BOOK_DETAILS;
    private float RATING;
    /**
     * The getter for this flag is isSelect() and the setter is setSelect, following the boolean
     * naming pattern rather than the field name. It defaults to false.
     */
    private boolean isSelect;

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public float getRATING() {
        return RATING;
    }

    public void setRATING(float RATING) {
        this.RATING = RATING;
    }

    public String getMESSAGE() {
        return MESSAGE;
    }

    public void setMESSAGE(String MESSAGE) {
        this.MESSAGE = MESSAGE;
    }

    public int getDATA_ID() {
        return DATA_ID;
    }

    public void setDATA_ID(int DATA_ID) {
        this.DATA_ID = DATA_ID;
    }

    public int getINDEX() {
        return INDEX;
    }

    public void setINDEX(int INDEX) {
        this.INDEX = INDEX;
    }

    public int getACTION() {
        return ACTION;
    }

    public void setACTION(int ACTION) {
        this.ACTION = ACTION;
    }

    public int getOFFSET() {
        return OFFSET;
    }

    public void setOFFSET(int OFFSET) {
        this.OFFSET = OFFSET;
    }

    public int getUSER_ID() {
        return USER_ID;
    }

    public void setUSER_ID(int USER_ID) {
        this.USER_ID = USER_ID;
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

    public String getDATA() {
        return DATA;
    }

    public void setDATA(String DATA) {
        this.DATA = DATA;
    }

    public String getCODE() {
        return CODE;
    }

    public void setCODE(String CODE) {
        this.CODE = CODE;
    }

    public String getSTATUS() {
        return STATUS;
    }

    public void setSTATUS(String STATUS) {
        this.STATUS = STATUS;
    }

    public String getTYPE() {
        return TYPE;
    }

    public void setTYPE(String TYPE) {
        this.TYPE = TYPE;
    }

    public String getNAME() {
        return NAME;
    }

    public int getROW_COUNT() {
        return ROW_COUNT;
    }

    public void setROW_COUNT(int ROW_COUNT) {
        this.ROW_COUNT = ROW_COUNT;
    }

    public void setNAME(String NAME) {
        this.NAME = NAME;
    }

    public ArrayList<mBook> getBOOK_DATA() {
        return BOOK_DATA;
    }

    public void setBOOK_DATA(ArrayList<mBook> BOOK_DATA) {
        this.BOOK_DATA = BOOK_DATA;
    }

    public int getDATA_STATUS() {
        return DATA_STATUS;
    }

    public void setDATA_STATUS(int DATA_STATUS) {
        this.DATA_STATUS = DATA_STATUS;
    }

    public mBook getBOOK_DETAILS() {
        return BOOK_DETAILS;
    }

    public void setBOOK_DETAILS(mBook BOOK_DETAILS) {
        this.BOOK_DETAILS = BOOK_DETAILS;
    }

    /**
     * A non-static inner class: creating one needs an enclosing instance, as in helper.new
     * subject(), and each instance keeps a hidden reference to that mHelper.
     */
    public class subject {
        private int SUBJECT_ID;
        private String SUBJECT_TITLE;

        public String getSUBJECT_TITLE() {
            return SUBJECT_TITLE;
        }

        public void setSUBJECT_TITLE(String SUBJECT_TITLE) {
            this.SUBJECT_TITLE = SUBJECT_TITLE;
        }

        public int getSUBJECT_ID() {
            return SUBJECT_ID;
        }

        public void setSUBJECT_ID(int SUBJECT_ID) {
            this.SUBJECT_ID = SUBJECT_ID;
        }
    }
    /**
     * Inner class like subject, so it also needs an enclosing mHelper to be created. Its three
     * fields default to 0 and null.
     */
    public class Question {
        private int QUESTION_ID;
        private String QUESTION;
        private int QUESTION_TYPE;

        public String getQUESTION() {
            return QUESTION;
        }

        public void setQUESTION(String QUESTION) {
            this.QUESTION = QUESTION;
        }

        public int getQUESTION_TYPE() {
            return QUESTION_TYPE;
        }

        public void setQUESTION_TYPE(int QUESTION_TYPE) {
            this.QUESTION_TYPE = QUESTION_TYPE;
        }

        public int getQUESTION_ID() {
            return QUESTION_ID;
        }

        public void setQUESTION_ID(int QUESTION_ID) {
            this.QUESTION_ID = QUESTION_ID;
        }
    }

    /**
     * Inner class with the same enclosing-instance rule; COST_ID defaults to 0 and COST_NAME to
     * null.
     */
    public class cost {
        private int COST_ID;
        private String COST_NAME;

        public String getCOST_NAME() {
            return COST_NAME;
        }

        public void setCOST_NAME(String COST_NAME) {
            this.COST_NAME = COST_NAME;
        }

        public int getCOST_ID() {
            return COST_ID;
        }

        public void setCOST_ID(int COST_ID) {
            this.COST_ID = COST_ID;
        }
    }

    /**
     * Inner class tied to an enclosing mHelper, holding an id and a name with setters for both.
     */
    public class gender {
        private int GENDER_ID;
        private String GENDER_NAME;

        public String getGENDER_NAME() {
            return GENDER_NAME;
        }

        public void setGENDER_NAME(String GENDER_NAME) {
            this.GENDER_NAME = GENDER_NAME;
        }

        public int getGENDER_ID() {
            return GENDER_ID;
        }

        public void setGENDER_ID(int GENDER_ID) {
            this.GENDER_ID = GENDER_ID;
        }
    }

    /**
     * Static, so it can be created without an mHelper. It has getters only, with no setters or
     * constructor, so through this class's own API a new instance always reports 0 and two nulls.
     */
    public static class language {

        private int LANGUAGE_ID;
        private String LANGUAGE_NAME;
        private String LANGUAGE_CODE;

        public String getLANGUAGE_NAME() {
            return LANGUAGE_NAME;
        }

        public String getLANGUAGE_CODE() {
            return LANGUAGE_CODE;
        }

        public int getLANGUAGE_ID() {
            return LANGUAGE_ID;
        }
    }

    /**
     * Static holder of six independent ints, each 0 until its setter runs; no method relates one
     * to another.
     */
    public static class fetch {


        private int language;
        private int cost;
        private int subject;
        private int question;
        private int request;
        private int book;

        public int getLanguage() {
            return language;
        }

        public void setLanguage(int language) {
            this.language = language;
        }

        public int getSubject() {
            return subject;
        }

        public void setSubject(int subject) {
            this.subject = subject;
        }

        public int getCost() {
            return cost;
        }

        public void setCost(int cost) {
            this.cost = cost;
        }

        public int getQuestion() {
            return question;
        }

        public void setQuestion(int question) {
            this.question = question;
        }

        public int getRequest() {
            return request;
        }

        public void setRequest(int request) {
            this.request = request;
        }

        public int getBook() {
            return book;
        }

        public void setBook(int book) {
            this.book = book;
        }
    }

    /**
     * Static holder pairing a count and a title with a Fragment. It does not implement
     * Serializable, so it cannot go through Java serialization.
     */
    public static class Pager {
        private int count;
        private String title;
        /**
         * Holds the Fragment object by reference; getFragment returns that same instance, not a
         * new one.
         */
        private Fragment fragment;


        public int getCount() {
            return count;
        }
        public void setCount(int count) {
            this.count = count;
        }

        public String getTitle() {
            return title;
        }
        public void setTitle(String title) {
            this.title = title;
        }


        public Fragment getFragment() {
            return fragment;
        }
        public void setFragment(Fragment fragment) {
            this.fragment = fragment;
        }
    }
}
