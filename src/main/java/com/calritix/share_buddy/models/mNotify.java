/*
 * Holds one push message's request fields (status, ids, type and number) with its title and text.
 * The fields are private, with getters and no setters.
 */
package com.calritix.share_buddy.models;

import java.io.Serializable;

/**
 * Serializable payload of one push message, filled by Gson from its "notify_data" JSON.
 */
public class mNotify implements Serializable {
    /**
     * When the JSON lacks one of these keys, the int keeps its default, so a missing id reads as 0
     * rather than null.
     */
    private int request_status, request_user_id, notification_id, request_id;
    /**
     * A string whose key is absent stays null.
     */
    private String request_type, request_number, message, title;

    public String getRequest_type() {
        return request_type;
    }

    public int getRequest_status() {
        return request_status;
    }

    public String getRequest_number() {
        return request_number;
    }

    public int getRequest_user_id() {
        return request_user_id;
    }

    public String getMessage() {
        return message;
    }

    public int getNotification_id() {
        return notification_id;
    }

    public String getTitle() {
        return title;
    }

    public int getRequest_id() {
        return request_id;
    }
}
