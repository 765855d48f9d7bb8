/*
 * Keeps local copies of server data up to date while the service runs. A timer task runs every ten
 * seconds. When the device is online, it first downloads whichever of the Subject, LendingType,
 * Question and Language files is missing. Only when all four exist does it ask the server which
 * categories changed since the saved timestamp, and then it calls the matching getters. Reference
 * data is saved to files, while books, users and requests are written to the database. Between
 * runs, the task shares the timestamp stored under fetchTime and the isfetch flag.
 */
package com.calritix.share_buddy.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.calritix.share_buddy.helper.Api.Companion.ApiResponse
import com.calritix.share_buddy.helper.Api.Companion.apiPostFetch
import com.calritix.share_buddy.helper.DataFun.Companion.string2RequestFetch
import com.calritix.share_buddy.helper.Database
import com.calritix.share_buddy.helper.Utility
import com.calritix.share_buddy.helper.Utility.Companion.getNConstant
import com.calritix.share_buddy.helper.Utility.Companion.isExist
import com.calritix.share_buddy.helper.Utility.Companion.onNetwork
import com.calritix.share_buddy.helper.Utility.Companion.saveConstant
import com.calritix.share_buddy.helper.Utility.Companion.saveFile
import com.calritix.share_buddy.utility.Data.GetUserData
import com.calritix.share_buddy.utility.Data.isEmptyString
import com.calritix.share_buddy.utility.Data.to_mBook_list
import com.calritix.share_buddy.utility.Data.to_mHelper_fetch
import com.calritix.share_buddy.utility.dcApi
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

class FetchData : Service() {

    /**
     * The single Timer thread runs each DelayedTask run in turn, so one run never starts while the
     * previous run method is still executing.
     */
    private val timer = Timer()
    private var mContext:Context?=null
    private val fetchTime = "FetchDataTimestamp"
    /**
     * Set while a change poll is pending so that later ticks skip fetchNewData. Either callback of
     * that poll clears it.
     */
    private var isfetch = false

    override fun onCreate() {
        super.onCreate()
        mContext=applicationContext
        // The first run starts at once, and each later run starts about 10000 ms after the
        // previous one began. mContext is assigned just before this because every run reads it.
        timer.schedule(DelayedTask(), 0, TimeUnit.SECONDS.toMillis(10))
    }

    override fun onDestroy() {
        // Stops further ticks. A cancelled Timer cannot be scheduled again, so each new service
        // instance creates its own Timer in onCreate.
        timer.cancel()
        super.onDestroy()
    }


    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    @SuppressLint("StaticFieldLeak")
    private inner class DelayedTask : TimerTask() {

        // Downloads any missing reference file; once all exist, polls for changes since the last fetch.
        override fun run() {

            // An offline tick does nothing, and the next tick checks again.
            if(onNetwork(mContext!!)){

                val sub = Utility.getPath(
                    mContext!!, "data",
                    "Subject"
                )
                val cost = Utility.getPath(mContext!!, "data", "LendingType")
                val ques = Utility.getPath(
                    mContext!!, "data",
                    "Question"
                )
                val lang = Utility.getPath(
                    mContext!!, "data",
                    "Language"
                )
                // Example: if only Question is missing, this tick requests that file and skips the
                // change poll. Each later tick requests it again until the file exists.
                if (!Utility.isExist(sub) || !Utility.isExist(cost) || !Utility.isExist(ques) || !Utility.isExist(
                        lang
                    )
                ) {

                    if(!isExist(sub)) getSubject()
                    if(!isExist(cost)) getCost()
                    if(!isExist(ques)) getQuestion()
                    if(!isExist(lang)) getLanguage()

                } else{
                    if(!isfetch) fetchNewData()
                }

            }

        }

        private fun fetchNewData(){

            // Set before the request is made, so ticks that arrive while it is pending do not
            // start a second poll.
            isfetch = true

            val dat = HashMap<String,Any>()

            // The timestamp saved by the last successful poll, so the server reports only changes
            // made after it.
            dat["Timestamp"] = getNConstant(mContext,fetchTime)
            val u = GetUserData(mContext)
            dat["user"] = u.USER_ID.toString()

            apiPostFetch(mContext,"fetch",null,dat,object:ApiResponse{

                override fun onSuccess(data: dcApi) {

                    // Each count is checked on its own. Example: language 0, book 3 and request 1
                    // calls only getBooks and getRequest.
                    val fetchData = to_mHelper_fetch(data.data)

                    if(fetchData.language > 0) getLanguage()
                    if(fetchData.subject > 0) getSubject()
                    if(fetchData.cost > 0) getCost()
                    if(fetchData.question > 0) getQuestion()
                    if(fetchData.book > 0) getBooks()
                    if(fetchData.request > 0) getRequest()

                    // This must stay after the get calls. getBooks and getRequest read fetchTime
                    // when called, so they still ask for changes since the previous timestamp,
                    // and put that timestamp back if their call fails.
                    saveConstant(mContext,fetchTime,data.timestamp)

                    // Cleared only after the new timestamp is stored, so the next poll sends that
                    // timestamp.
                    isfetch = false

                }

                override fun onFail(message: String?) {

                    // The timestamp is left unchanged, so the next tick asks for the same changes
                    // again.
                    isfetch = false

                }

            })

        }

        /**
         * getLanguage, getSubject, getCost and getQuestion each send an empty body and replace
         * their file with the whole reply. Their failures are dropped. They are retried only by
         * run while the file is missing, or when a later poll reports a change in that category.
         */
        fun getLanguage(){

            val data = HashMap<String,Any>()

            apiPostFetch(mContext,"fetch","get_language",data,object:ApiResponse{

                override fun onSuccess(data: dcApi) {

                    // An empty reply leaves the existing file untouched. If the file was missing,
                    // it stays missing and run requests it again.
                    if(!isEmptyString(data.data)){

                        saveFile(mContext!!,data.data,"Language")

                    }

                }

                override fun onFail(message: String?) {


                }

            })

        }

        fun getSubject(){

            val data = HashMap<String,Any>()

            // Same pattern as getLanguage, writing the Subject file.
            apiPostFetch(mContext,"fetch","get_subject",data,object:ApiResponse{

                override fun onSuccess(data: dcApi) {

                    if(!isEmptyString(data.data)){

                        saveFile(mContext!!,data.data,"Subject")

                    }

                }

                override fun onFail(message: String?) {


                }

            })

        }

        fun getCost(){

            val data = HashMap<String,Any>()

            // Stored under the file name LendingType, which is the name run checks for the cost
            // data.
            apiPostFetch(mContext,"fetch","get_cost",data,object:ApiResponse{

                override fun onSuccess(data: dcApi) {

                    if(!isEmptyString(data.data)){

                        saveFile(mContext!!,data.data,"LendingType")

                    }

                }

                override fun onFail(message: String?) {


                }

            })

        }

        fun getQuestion(){

            val data = HashMap<String,Any>()

            // Same pattern as getLanguage, writing the Question file.
            apiPostFetch(mContext,"fetch","get_question",data,object:ApiResponse{

                override fun onSuccess(data: dcApi) {

                    if(!isEmptyString(data.data)){

                        saveFile(mContext!!,data.data,"Question")

                    }

                }

                override fun onFail(message: String?) {


                }

            })

        }

        fun getBooks(){

            val data = HashMap<String,Any>()
            // Kept in the request map so that onFail can restore exactly the value that was sent.
            data["Timestamp"] = getNConstant(mContext,fetchTime)
            val u = GetUserData(mContext)
            data["user"] = u.USER_ID.toString()

            apiPostFetch(mContext,"fetch","get_books",data,object:ApiResponse{

                override fun onSuccess(data: dcApi) {

                    if(!isEmptyString(data.data)){

                        // Each book in the reply is written on its own. The callback results are
                        // ignored, and nothing is retried per book.
                        for (b in to_mBook_list(data.data)){

                            // A connection is opened and closed for each book instead of once for
                            // the whole loop.
                            val db = Database(mContext!!)

                            db.updateBook(b,object:Database.Callback{
                                override fun onSuccess(message: String?) {


                                }

                                override fun onFailed() {


                                }

                            })

                            db.close()

                        }

                    }

                }

                // Inside this method the name data refers to the request map, because only
                // onSuccess shadows it with its parameter.
                override fun onFail(message: String?) {

                    // The next fetch then reports these books again.
                    saveConstant(mContext,fetchTime,data["Timestamp"] as String)

                }

            })

        }

        /**
         * Each pack in the reply can carry a book, a user and a request. Only the non-null parts
         * are written, each with its own update call, through one Database per pack.
         */
        fun getRequest(){

            val fetchData = HashMap<String,Any>()

            // The map is named fetchData so that onFail can read this timestamp back without a
            // clash with the callback's requestResp parameter.
            fetchData["Timestamp"] = getNConstant(mContext,fetchTime)
            val u = GetUserData(mContext)
            fetchData["user"] = u.USER_ID.toString()

            apiPostFetch(mContext,"fetch","get_request_data",fetchData,object:ApiResponse{

                override fun onSuccess(requestResp: dcApi) {

                    if(!isEmptyString(requestResp.data)){

                        for (fetchPack in string2RequestFetch(requestResp.data)){

                            val db = Database(mContext!!)

                            if(fetchPack.boOk != null){
                                db.updateBook(fetchPack.boOk,object:Database.Callback{
                                    override fun onSuccess(message: String?) {


                                    }

                                    override fun onFailed() {


                                    }

                                })
                            }

                            if(fetchPack.user != null){
                                db.updateUser(fetchPack.user,object:Database.Callback{
                                    override fun onSuccess(message: String?) {


                                    }

                                    override fun onFailed() {


                                    }

                                })
                            }

                            if(fetchPack.request != null){
                                db.updateRequest(fetchPack.request,object:Database.Callback{
                                    override fun onSuccess(message: String?) {


                                    }

                                    override fun onFailed() {


                                    }

                                })
                            }

                            // Closed after all parts of the pack have been passed to their update
                            // calls.
                            db.close()

                        }

                    }

                }

                override fun onFail(message: String?) {

                    // The next fetch then reports these requests again.
                    saveConstant(mContext,fetchTime,fetchData["Timestamp"] as String)

                }

            })

        }

    }

}
