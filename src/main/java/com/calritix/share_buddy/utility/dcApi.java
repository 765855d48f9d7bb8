/*
 * Plain holder for five strings and an int count, each behind a getter and setter with no checks
 * or conversion, so unset strings stay null and Count stays 0.
 */
package com.calritix.share_buddy.utility;

public class dcApi {

    /**
     * Kept as raw text; any structured content must be parsed separately, for example with one of
     * the String-based converters in Data.
     */
    private String Data;

    private String Status;

    private String Message;

    private String Timestamp;

    private String ServerPath;

    private int Count;

    public String getData() {
        return Data;
    }

    public void setData(String data) {
        Data = data;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public String getTimestamp() {
        return Timestamp;
    }

    public void setTimestamp(String timestamp) {
        Timestamp = timestamp;
    }

    public String getServerPath() {
        return ServerPath;
    }

    public void setServerPath(String serverPath) {
        ServerPath = serverPath;
    }

    public int getCount() {
        return Count;
    }

    public void setCount(int count) {
        Count = count;
    }
}
