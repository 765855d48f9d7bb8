/*
 * ShareDialog casts its context to this and passes it the successful update's API result.
 */
package com.calritix.share_buddy.Interface;

import com.calritix.share_buddy.utility.dcApi;

public interface iDialogAlert {
    void OnDialogResponse(dcApi Api);
}
