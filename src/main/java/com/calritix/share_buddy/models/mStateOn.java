/*
 * Plain serializable holder of eleven String values, each exposed only through a matching getter
 * and setter pair. There is no logic, validation or parsing here, so every field stays null until
 * its setter is called and whatever string is passed in is returned unchanged by the getter.
 * Because the class implements Serializable without declaring a serialVersionUID, the JVM computes
 * one from the class shape, so changing its fields changes that identifier.
 */
package com.calritix.share_buddy.models;

import java.io.Serializable;

/**
 * Field names are upper case with underscores, so any reflection-based mapping such as Gson must
 * use exactly these spellings as keys.
 */
public class mStateOn implements Serializable {

    private String REQUEST_ON;

    private String CONFIRM_ON;

    private String REJECTED_ON;

    private String COLLECT_ON;

    private String COLLECTED_ON;

    private String RETURN_ON;

    private String RETURNED_ON;

    private String MEET_ON;

    private String MEET_CONFIRM_ON;

    private String MEET_REJECT_ON;

    /**
     * Unlike the other ten fields, this one has no _ON suffix; its getter and setter follow the
     * same pattern.
     */
    private String REQ_CANCELED;

    public String getREQUEST_ON() {
        return REQUEST_ON;
    }

    public void setREQUEST_ON(String REQUEST_ON) {
        this.REQUEST_ON = REQUEST_ON;
    }

    public String getCONFIRM_ON() {
        return CONFIRM_ON;
    }

    public void setCONFIRM_ON(String CONFIRM_ON) {
        this.CONFIRM_ON = CONFIRM_ON;
    }

    public String getREJECTED_ON() {
        return REJECTED_ON;
    }

    public void setREJECTED_ON(String REJECTED_ON) {
        this.REJECTED_ON = REJECTED_ON;
    }

    public String getCOLLECT_ON() {
        return COLLECT_ON;
    }

    public void setCOLLECT_ON(String COLLECT_ON) {
        this.COLLECT_ON = COLLECT_ON;
    }

    public String getCOLLECTED_ON() {
        return COLLECTED_ON;
    }

    public void setCOLLECTED_ON(String COLLECTED_ON) {
        this.COLLECTED_ON = COLLECTED_ON;
    }

    public String getRETURN_ON() {
        return RETURN_ON;
    }

    public void setRETURN_ON(String RETURN_ON) {
        this.RETURN_ON = RETURN_ON;
    }

    public String getRETURNED_ON() {
        return RETURNED_ON;
    }

    public void setRETURNED_ON(String RETURNED_ON) {
        this.RETURNED_ON = RETURNED_ON;
    }

    public String getMEET_ON() {
        return MEET_ON;
    }

    public void setMEET_ON(String MEET_ON) {
        this.MEET_ON = MEET_ON;
    }

    public String getMEET_CONFIRM_ON() {
        return MEET_CONFIRM_ON;
    }

    public void setMEET_CONFIRM_ON(String MEET_CONFIRM_ON) {
        this.MEET_CONFIRM_ON = MEET_CONFIRM_ON;
    }

    public String getMEET_REJECT_ON() {
        return MEET_REJECT_ON;
    }

    public void setMEET_REJECT_ON(String MEET_REJECT_ON) {
        this.MEET_REJECT_ON = MEET_REJECT_ON;
    }

    public String getREQ_CANCELED() {
        return REQ_CANCELED;
    }

    public void setREQ_CANCELED(String REQ_CANCELED) {
        this.REQ_CANCELED = REQ_CANCELED;
    }
}
