/*
 * Turns a status query cursor into a single object with cursor2JsonObject and leaves it in the
 * caller's ref.
 */
package com.calritix.share_buddy.helper

import android.database.Cursor

import kotlin.jvm.internal.Ref

internal class GetRequestStatusCursorHandler(private val outData:Ref.ObjectRef<Any?>):(Cursor)->Unit{
    override fun invoke(cursor: Cursor) {
        outData.element = Utility.cursor2JsonObject(cursor)
    }
}
