/*
 * Static helpers that parse JSON text into the app's model objects with Gson, open a screen chosen
 * by an integer code, and show styled toasts. Every string2 parser except string2MediaList takes
 * possibly-null JSON. On null input or a caught parse exception, it returns a newly built default
 * model or an empty list instead of throwing. The cursor handlers in this package feed these
 * parsers: GetRequestStepCursorHandler turns cursor rows into JSON text that string2DRequestList
 * reads back. None of the methods keep state between calls.
 */
package com.calritix.share_buddy.helper

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.valdesekamdem.library.mdtoast.MDToast
import com.calritix.share_buddy.account.Signin
import com.calritix.share_buddy.activity.Books
import com.calritix.share_buddy.activity.Home
import com.calritix.share_buddy.activity.Profile
import com.calritix.share_buddy.activity.Settings
import com.calritix.share_buddy.activity.Warning
import com.calritix.share_buddy.models.dcBook
import com.calritix.share_buddy.models.dcReqSteps
import com.calritix.share_buddy.models.dcRequest
import com.calritix.share_buddy.models.dcmRequest
import com.calritix.share_buddy.models.mUser
import com.calritix.share_buddy.newBook.NewBook1

import java.lang.reflect.Type

class DataFun{
    companion object{

        /**
         * Log tag used by the parse-failure logs in the string2 methods.
         */
        const val TAG = "Data Fun"
        /**
         * Parses a single dcBook. Null or malformed input both yield a default dcBook, so a caller
         * cannot tell missing data from bad data by the result alone.
         */
        fun string2Book(DataString: String?): dcBook{
            return if (DataString != null)
                try
                {
                    val gson = Gson()
                    // The anonymous TypeToken subclass records the target type at runtime so Gson
                    // knows what to build. The same pattern is repeated in each parser below.
                    val bookType: Type? = object : TypeToken<dcBook>() {}.type
                    return gson.fromJson(DataString, bookType)
                }catch (ee:Exception){
                    Log.e(TAG, ee.printStackTrace().toString())
                    return dcBook()
                }
            else
                dcBook()
        }
        /**
         * Parses a single dcRequest, falling back to a default dcRequest on null input or a parse
         * exception.
         */
        fun string2DRequest(DataString: String?): dcRequest {
            return if (DataString != null)
                try
                {
                    val gson = Gson()
                    val requestType: Type? = object : TypeToken<dcRequest>() {}.type
                    return gson.fromJson(DataString, requestType)
                }catch (ee:Exception){
                    Log.e(TAG, ee.printStackTrace().toString())
                    return dcRequest()
                }
            else
                dcRequest()
        }
        /**
         * Parses a JSON array of dcRequest rows, such as the text produced from a request-history
         * cursor. Null input or a failure gives an empty list.
         */
        fun string2DRequestList(DataString: String?): ArrayList<dcRequest> {
            return if (DataString != null)
                try
                {
                    val gson = Gson()
                    // Spelling out ArrayList<dcRequest> in the token keeps the element type, so
                    // the list holds dcRequest objects rather than Gson's generic maps.
                    val requestType: Type? = object : TypeToken<ArrayList<dcRequest>>() {}.type
                    return gson.fromJson(DataString, requestType)
                }catch (ee:Exception){
                    Log.e(TAG, ee.printStackTrace().toString())
                    return arrayListOf()
                }
            else
                arrayListOf()
        }
        /**
         * Rebuilds the dcReqSteps timeline that GetRequestStepCursorHandler serialises with Gson.
         * Null input or a failure gives an empty dcReqSteps.
         */
        fun string2Steps(DataString: String?): dcReqSteps {
            return if (DataString != null)
                try
                {
                    val gson = Gson()
                    val stepType: Type? = object : TypeToken<dcReqSteps>() {}.type
                    return gson.fromJson(DataString, stepType)
                }catch (ee:Exception){
                    Log.e(TAG, ee.printStackTrace().toString())
                    return dcReqSteps()
                }
            else
                dcReqSteps()
        }
        /**
         * Parses a JSON array into the Fetch type nested in dcRequest, with an empty list as the
         * fallback.
         */
        fun string2RequestFetch(DataString: String?):ArrayList<dcRequest.Fetch>{
            return if (DataString != null)
                try
                {
                    val gson = Gson()
                    val fetchType: Type? = object : TypeToken<ArrayList<dcRequest.Fetch>>() {}.type
                    return gson.fromJson(DataString, fetchType)
                }catch (ee:Exception){
                    Log.e(TAG, ee.printStackTrace().toString())
                    return arrayListOf()
                }
            else
                arrayListOf()
        }
        /**
         * Parses a user record into mUser. On failure it logs, prints the stack trace, and returns
         * a default mUser.
         */
        fun string2User(DataString: String?):mUser{
            return if (DataString != null)
                try
                {
                    val gson = Gson()
                    val userType: Type? = object : TypeToken<mUser?>() {}.type
                    return gson.fromJson(DataString, userType)
                }catch (ee:Exception){
                    Log.e(TAG, ee.printStackTrace().toString())
                    ee.printStackTrace()
                    return mUser()
                }
            else
                mUser()
        }
        /**
         * Same shape as string2DRequest, but it targets dcmRequest, a separate model. The parser
         * has to match the JSON being read.
         */
        fun string2Request(DataString: String?): dcmRequest {
            return if (DataString != null)
                try
                {
                    val gson = Gson()
                    val requestType: Type? = object : TypeToken<dcmRequest?>() {}.type
                    return gson.fromJson(DataString, requestType)
                }catch (ee:Exception){
                    Log.e(TAG, ee.printStackTrace().toString())
                    return dcmRequest()
                }
            else
                dcmRequest()
        }
        /**
         * List form of string2Request for dcmRequest rows, with an empty list on null input or
         * failure.
         */
        fun string2RequestList(DataString: String?): ArrayList<dcmRequest> {
            return if (DataString != null)
                try
                {
                    val gson = Gson()
                    val requestType: Type? = object : TypeToken<ArrayList<dcmRequest>>() {}.type
                    return gson.fromJson(DataString, requestType)
                }catch (ee:Exception){
                    Log.e(TAG, ee.printStackTrace().toString())
                    return arrayListOf()
                }
            else
                arrayListOf()
        }
        /**
         * Unlike the parsers above, this has no null check and no try/catch. The input must be a
         * JSON array of objects, otherwise the exception reaches the caller.
         */
        fun string2MediaList(DataString: String?): ArrayList<String> {
            val result  = arrayListOf<String>()
            val jsonArray  = JsonParser().parse(DataString).asJsonArray
            for (item in jsonArray){
                // Every element must be an object with a FILENAME string, and order is kept. For
                // example, [{"FILENAME":"a.jpg"},{"FILENAME":"b.jpg"}] gives ["a.jpg","b.jpg"].
                result.add(item.asJsonObject["FILENAME"].asString)
            }
            return result
        }
        // Activity type codes: 0 home, 1 profile, 2 books, 3 sign-in, 4 new book, 5-7 warning, 10 settings
        fun redirectPath(mContext: Context, mActivity: Activity, mActivityType:Int){
            // Stays null when the code matches no branch below, and then the method returns
            // without navigating or finishing anything.
            var intent: Intent?=null
            when (mActivityType) {
                Constant.HOME -> {
                    intent = Intent(mContext, Home::class.java)
                }
                Constant.PROFILE -> {
                    intent = Intent(mContext, Profile::class.java)
                }
                Constant.MY_BOOK -> {
                    intent = Intent(mContext, Books::class.java)
                }
                Constant.ADD_BOOK -> {
                    intent = Intent(mContext, NewBook1::class.java)
                }
                Constant.SIGN -> {
                    intent = Intent(mContext, Signin::class.java)
                }
                Constant.SETTINGS -> {
                    intent = Intent(mContext, Settings::class.java)
                }
                Constant.ABOUT, Constant.PRIVACY, Constant.CONDITIONS -> {
                    intent = Intent(mContext, Warning::class.java)
                    // The three informational codes share one screen, so the code placed under
                    // "Data" is the only thing that tells those cases apart.
                    intent.putExtra("Data",mActivityType)
                }
            }
            if (intent == null) {
                return
            }
            // The intent is started from mContext, while the screen closed afterwards is
            // mActivity.
            mContext.startActivity(intent)  //run the intent
            // Every target except the new-book flow replaces the current screen. For ADD_BOOK, the
            // calling activity stays open underneath, so back returns to it.
            if (mActivityType != Constant.ADD_BOOK){
                mActivity.finish()
            }
        }
        /**
         * Shows a short MDToast whose style is picked by Status.
         */
        fun showToast(mContext: Context, Status: String, Message: String) {
            // Any exception from building or showing the toast is swallowed, so a toast problem
            // never reaches the caller.
            try {
                // Status must be one of four exact, case-sensitive strings; any other value shows
                // nothing. "Failed" maps to the warning style, not the error style.
                when (Status) {
                    "Success" -> {
                        MDToast.makeText(mContext, Message, MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                    }
                    "Info" -> {
                        MDToast.makeText(mContext, Message, MDToast.LENGTH_SHORT, MDToast.TYPE_INFO).show()
                    }
                    "Error" -> {
                        MDToast.makeText(mContext, Message, MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR).show()
                    }
                    "Failed" -> {
                        MDToast.makeText(mContext, Message, MDToast.LENGTH_SHORT, MDToast.TYPE_WARNING).show()
                    }
                }
            } catch (e: Exception) {
            }
        }
    }
}
