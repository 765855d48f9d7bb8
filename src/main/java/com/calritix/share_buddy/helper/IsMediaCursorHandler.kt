package com.calritix.share_buddy.helper

import android.database.Cursor

import kotlin.jvm.internal.Ref

/**
 * Sets the flag true when the media query returned any row, and closes the cursor afterwards.
 */
internal class IsMediaCursorHandler(private val status:Ref.BooleanRef):(Cursor)-> Unit{
    override fun invoke(cursor: Cursor) {
        status.element = cursor.count > 0
        cursor.close()
    }
}
