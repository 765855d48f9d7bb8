/*
 * Wraps server calls in static helpers. Each helper builds a URL or a parameter map, passes it to
 * Api with an anonymous listener, and turns the reply into calls on the caller's callback.
 * getLatLngAddress does a GET and reads the first formatted address from the geocoding JSON.
 * updateBook, uploadImage and updateRequest POST through Api.apiPostCall. updateRequest also
 * writes the returned data through Database and reports through the nested Callback.
 */
package com.calritix.share_buddy.helper

import android.content.Context
import android.net.Uri
import com.calritix.share_buddy.R
import com.calritix.share_buddy.models.dcRequest
import com.calritix.share_buddy.models.mBook
import com.calritix.share_buddy.models.mUser
import com.calritix.share_buddy.utility.Data
import com.calritix.share_buddy.utility.dcApi
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no instance state; every helper lives in the companion object and is called as
 * ApiFun.name.
 */
class ApiFun {
    companion object {

        private const val TAG = "ApiFun"
        fun getLatLngAddress(
            mContext: Context?, latitude: String, longitude: String,
            callback: Api.Companion.ApiGetResponse
        ) {

            val url = (Constant.GEOCODE_BASE + "maps/api/geocode/json?"
                    + "latlng=$latitude,$longitude&key=${mContext?.resources?.getString(R.string.google_maps_key)}")


            Api.apiGetCall(mContext, url, object : Api.Companion.ApiGetResponse {
                override fun onSuccess(responseData: String) {
                    try {
                        val mapData = JSONObject(responseData)

                        // A reply with no results, or an empty results array, counts as a server
                        // error: its error_message is logged and onFail gets null. If
                        // error_message is also missing, getString throws and the catch below
                        // still ends in onFail(null).
                        if (mapData.has("results")) {
                            val newData = mapData.getJSONArray("results")
                            if (newData.length() > 0) {
                                // Only the first result is used, and onSuccess receives its
                                // formatted_address string.
                                val newObject = newData.getJSONObject(0)
                                if (newObject.has("formatted_address")) {
                                    callback.onSuccess(newObject.getString("formatted_address"))
                                }
                            } else {
                                Log.e(TAG, mapData.getString("error_message"))
                                callback.onFail(null)
                            }

                        } else {
                            Log.e(TAG, mapData.getString("error_message"))
                            callback.onFail(null)
                        }

                    } catch (e: JSONException) {
                        Log.e(TAG, "$e")
                        callback.onFail(null)
                    }
                }

                override fun onFail(error: String?) {
                    // A null context throws NullPointerException here and never reaches the
                    // caller's onFail.
                    if (mContext == null) throw NullPointerException()
                    Utility.progress(mContext, false)
                    callback.onFail(error)
                }
            })
        }

        fun updateBook(mContext: Context?, book: mBook, callback: Api.Companion.ApiResponse) {
            if (mContext == null) throw NullPointerException()
            // Shows the progress indicator before the call, and both listener branches hide it
            // again before passing the result on.
            Utility.progress(mContext, true)
            val map = java.util.HashMap<String, Any?>()
            // The user id comes from the stored user data, not from the book, so the update is
            // sent as the current user.
            val user: mUser = Data.GetUserData(mContext)
            map["user_id"] = user.USER_ID
            map["Book_id"] = book.BOOK_ID
            map["book_name"] = book.BOOK_NAME
            map["book_author"] = book.BOOK_AUTHOR
            map["book_edition"] = book.BOOK_EDITION
            map["book_isbn"] = book.BOOK_ISBN
            map["book_no_pages"] = book.BOOK_NO_PAGES
            map["book_language"] = book.BOOK_LANGUAGE
            map["book_language_name"] = book.BOOK_LANGUAGE_NAME
            map["book_subject"] = book.BOOK_SUBJECT
            map["book_cost_type"] = book.BOOK_COST_TYPE
            map["book_cost"] = book.BOOK_COST
            map["is_adult"] = book.IS_ADULT
            // Always sent as 0, whatever the book holds.
            map["declaration"] = 0
            map["book_publisher"] = book.BOOK_PUBLISHER
            map["book_publish_year"] = book.BOOK_PUBLISH_YEAR
            map["book_about"] = book.BOOK_ABOUT
            // The book's files value goes into the map unchanged, and Api.apiPostCall decides how
            // it is sent.
            map["attach_files"] = book.files
            map["status"] = book.BOOK_STATUS
            Api.apiPostCall(mContext, Constant.API_BOOK, Constant.API_UPDATE, map, object : Api.Companion.ApiResponse {
                override fun onSuccess(response: dcApi) {
                    Utility.progress(mContext, false)
                    callback.onSuccess(response)
                }

                override fun onFail(error: String?) {
                    Utility.progress(mContext, false)
                    callback.onFail(error)
                }
            })
        }

        fun uploadImage(mContext: Context?, Cover_path: Uri, callback: Api.Companion.ApiResponse) {
            val map = java.util.HashMap<String, Any?>()
            // The payload is whatever Data.to_base64 returns for the Uri's path string, tagged
            // with MediaFor BOOK. No progress indicator is shown before this call.
            map["base64_str"] = Data.to_base64(mContext, Cover_path.path)
            map["MediaFor"] = "BOOK"
            Api.apiPostCall(mContext, Constant.API_SAVE_MEDIA, null, map, object : Api.Companion.ApiResponse {
                override fun onSuccess(response: dcApi) {
                    // Any status other than exactly Constant.SUCCESS counts as failure: the status
                    // and message are shown in a toast and the message goes to onFail.
                    if (Constant.SUCCESS == response.status) {
                        callback.onSuccess(response)
                    } else {
                        if (mContext == null) throw NullPointerException()
                        DataFun.showToast(mContext, response.status, response.message)
                        callback.onFail(response.message)
                    }
                }

                override fun onFail(error: String?) {
                    if (mContext == null) throw NullPointerException()
                    // Hides the progress indicator before forwarding the transport error.
                    Utility.progress(mContext, false)
                    callback.onFail(error)
                }
            })
        }

        /**
         * On Success, writes the returned book, user and request to the local Database. Only the
         * request write decides which callback the caller gets. Any other status gives onFailed.
         */
        fun updateRequest(
            mContext: Context,
            requestNumber: String?,
            bookId: Int,
            status: Int,
            response: Callback
        ) {
            // Sends the request number (may be null), the book id, the new status such as
            // Constant.REQ_CONFIRM (2), and the current user's id as updated_user.
            val map = java.util.HashMap<String, Any?>()
            map["request_number"] = requestNumber
            map["book_id"] = bookId
            val user: mUser = Data.GetUserData(mContext)
            map["updated_user"] = user.USER_ID
            map["status"] = status

            Api.apiPostCall(mContext, Constant.API_REQUEST, Constant.API_UPDATE, map, object : Api.Companion.ApiResponse {
                override fun onSuccess(data: dcApi) {
                    when (data.status) {
                        Constant.SUCCESS -> {
                            // Parses the reply's data into the book, user and request it carries.
                            // Each one is written through its own Database instance.
                            val dc: dcRequest.Fetch = Data.toRequestFetch(data.data)
                            val db = Database(mContext)
                            // The outcomes of the book and user writes are ignored, so a failure
                            // there does not stop the request write below.
                            db.updateBook(dc.boOk, object : Database.Callback {
                                override fun onSuccess(message: String?) {

                                }

                                override fun onFailed() {
                                }

                            })
                            Database(mContext).updateUser(dc.user, object : Database.Callback {
                                override fun onSuccess(message: String?) {
                                }

                                override fun onFailed() {
                                }
                            })
                            // Both branches pass on the unchanged server reply, so the argument
                            // alone does not show whether a local write failed or the server
                            // refused.
                            Database(mContext).updateRequest(dc.request, object : Database.Callback {
                                override fun onSuccess(message: String?) {
                                    response.onSuccess(data)
                                }

                                override fun onFailed() {
                                    response.onFailed(data)
                                }
                            })

                        }
                        else -> response.onFailed(data)
                    }
                }

                override fun onFail(error: String?) {
                    // Transport failures go to onError with Api's message and never touch the
                    // database.
                    response.onError(error)
                }
            })
        }
    }
    /**
     * onFailed means the server answered with a status other than Success, or the local request
     * write failed; either way it carries the server's reply. onError carries the transport error
     * message.
     */
    interface Callback {
        fun onSuccess(response: dcApi?)
        fun onFailed(response: dcApi?)
        fun onError(message:String?)
    }
}
