/*
 * Hands an mHelper to the implementer through Helper_Click.
 */
package com.calritix.share_buddy.Interface;

import com.calritix.share_buddy.models.mHelper;

public interface iHelper {
    void Helper_Click(mHelper mHelper);
}
