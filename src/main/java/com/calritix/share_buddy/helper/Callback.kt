/*
 * Groups OnAction, a listener that reports actions on the list item at a given index.
 */
package com.calritix.share_buddy.helper

object Callback {
    interface OnAction {
        fun onViewMedia(index: Int)
        fun onSendRequest(index: Int, request_type: Int)
        fun onViewMore(index: Int)
        fun onChangeData(index: Int, change: Int)
    }
}
