/*
 * Records, as Strings, when each stage of a request took place: requested, confirmed, rejected,
 * collection, return, meeting and cancel. Each accessor just reads or writes its field, so a stage
 * that was never set reads back as null.
 */
package com.calritix.share_buddy.models;

import java.io.Serializable;

/**
 * All fields are Strings, so serializing it needs nothing beyond this class.
 */
public class dcReqSteps implements Serializable {
    /**
     * Nothing here orders or links the stages; for example, returnedOn can be set with no
     * collectedOn. No format is checked either, so code comparing these times must parse and
     * validate them itself.
     */
    private String requestedOn, confirmOn, collectOn, collectedOn, returnOn, returnedOn,
            meetOn, meetConfirmOn, meetRejectOn, reqCanceledOn, rejectedOn;

    public String getRequestedOn() {
        return requestedOn;
    }

    public void setRequestedOn(String requestedOn) {
        this.requestedOn = requestedOn;
    }

    public String getConfirmOn() {
        return confirmOn;
    }

    public void setConfirmOn(String confirmOn) {
        this.confirmOn = confirmOn;
    }

    public String getRejectedOn() {
        return rejectedOn;
    }

    public void setRejectedOn(String rejectedOn) {
        this.rejectedOn = rejectedOn;
    }

    public String getCollectOn() {
        return collectOn;
    }

    public void setCollectOn(String collectOn) {
        this.collectOn = collectOn;
    }

    public String getCollectedOn() {
        return collectedOn;
    }

    public void setCollectedOn(String collectedOn) {
        this.collectedOn = collectedOn;
    }

    public String getReturnOn() {
        return returnOn;
    }

    public void setReturnOn(String returnOn) {
        this.returnOn = returnOn;
    }

    public String getReturnedOn() {
        return returnedOn;
    }

    public void setReturnedOn(String returnedOn) {
        this.returnedOn = returnedOn;
    }

    public String getMeetOn() {
        return meetOn;
    }

    public void setMeetOn(String meetOn) {
        this.meetOn = meetOn;
    }

    public String getMeetConfirmOn() {
        return meetConfirmOn;
    }

    public void setMeetConfirmOn(String meetConfirmOn) {
        this.meetConfirmOn = meetConfirmOn;
    }

    public String getMeetRejectOn() {
        return meetRejectOn;
    }

    public void setMeetRejectOn(String meetRejectOn) {
        this.meetRejectOn = meetRejectOn;
    }

    public String getReqCanceledOn() {
        return reqCanceledOn;
    }

    public void setReqCanceledOn(String reqCanceledOn) {
        this.reqCanceledOn = reqCanceledOn;
    }
}
