/*
 * Database.Callback whose success and failure handlers both do nothing, so the update's outcome is
 * ignored.
 */
package com.calritix.share_buddy.helper

class UpdateBookCallback:Database.Callback{
    override fun onSuccess(data: String?) {

    }

    override fun onFailed() {

    }

}
