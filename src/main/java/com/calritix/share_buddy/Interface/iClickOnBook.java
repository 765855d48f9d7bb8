/*
 * Same four callbacks as iBookClick, but they carry a dcBook instead of an mBook for view-more and
 * send-request.
 */
package com.calritix.share_buddy.Interface;

import com.calritix.share_buddy.models.dcBook;

import java.util.ArrayList;

public interface iClickOnBook {
    void OnChangeData(int position, int colorCode, int actionCode);
    void OnViewMore(int position, dcBook Data);
    void OnViewMedia(int position, ArrayList<String> uris);
    void OnSendRequest(int position, dcBook Data, int actionCode);
}
