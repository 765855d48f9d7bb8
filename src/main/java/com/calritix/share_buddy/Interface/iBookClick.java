/*
 * Callbacks for actions on an mBook at a list position: data change, view more, view media URIs,
 * send request.
 */
package com.calritix.share_buddy.Interface;

import com.calritix.share_buddy.models.mBook;

import java.util.ArrayList;

public interface iBookClick {
    void OnChangeData(int position, int colorCode, int actionCode);
    void OnViewMore(int position, mBook Data);
    void OnViewMedia(int position, ArrayList<String> uris);
    void OnSendRequest(int position, mBook Data, int actionCode);
}
