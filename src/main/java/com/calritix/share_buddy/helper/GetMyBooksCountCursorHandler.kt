/*
 * Reports the cursor's row count to the callback as a decimal string through onSuccess.
 */
package com.calritix.share_buddy.helper

import android.database.Cursor

internal class GetMyBooksCountCursorHandler(private val callback:Database.Callback):(Cursor)->Unit{
    override fun invoke(cursor: Cursor) {
        callback.onSuccess(cursor.count.toString())
    }

}
