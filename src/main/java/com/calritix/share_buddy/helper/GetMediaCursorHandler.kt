/*
 * Converts a media query cursor into JSON text and stores it in the shared ref for the caller to
 * read.
 */
package com.calritix.share_buddy.helper

import android.database.Cursor

import kotlin.jvm.internal.Ref

/*return a book media files*/
internal class GetMediaCursorHandler(private val outData:Ref.ObjectRef<String?>):(Cursor)-> Unit{
    override fun invoke(cursor: Cursor) {
        outData.element = Utility.cursor2Json(cursor)
    }
}
