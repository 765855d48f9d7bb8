/*
 * Keeps a local SQLite copy of books, requests, users and media in a file named master_data, and
 * returns its contents to callers as JSON strings through a Callback. Writes are upserts:
 * updateBook, updateUser and updateRequest first check with an isX lookup on an id column and then
 * update or insert, and updateBook also replaces the book's MEDIA rows. One request number can own
 * several REQUEST rows. The read methods join BOOK, REQUEST and USER and collapse the result to
 * one row per request number. Each row then gets the newest row for its number (getRequestStatus),
 * its media (getMedia) and its step history (getRequestStep) before it is filtered by status.
 * Every method goes through the one SQLiteDatabase handle kept in the companion object and reports
 * its result synchronously through Callback.
 */
package com.calritix.share_buddy.helper

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.google.gson.Gson
import com.calritix.share_buddy.models.dcRequest
import com.calritix.share_buddy.models.dcmRequest
import com.calritix.share_buddy.models.mBook
import com.calritix.share_buddy.models.mUser

import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.dropTable
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import kotlin.jvm.internal.Ref

/**
 * Instances share state. Each constructor call writes its writable handle into the companion's
 * database field, so the instance built last supplies the handle that all instances use.
 */
class Database (mContext : Context) :
    ManagedSQLiteOpenHelper(mContext, "master_data") {

   companion object {
       const val TAG = "Anko Database"
       /**
        * Null until the first instance is built. Every query uses safe calls on it. With a null
        * handle the update methods do nothing but still report onSuccess, and the read methods
        * never call their callback at all.
        */
       var database : SQLiteDatabase? = null
   }

    init {
        // Asking for writableDatabase opens or creates the file, and runs onCreate or onUpgrade
        // first when they are needed. The assignment then stores that same open handle.
        database = writableDatabase
    }

    override fun onCreate(db: SQLiteDatabase?) {
        // The handle must be stored before buildTable, because buildTable reaches the database
        // only through the companion field. During the first open, init has not yet assigned that
        // field.
        database = db
        buildTable()
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Stored before dropTable for the same reason as in onCreate. The tables are dropped only
        // when the two version numbers are equal; for any other pair, the existing tables and rows
        // stay as they are.
        database = db
        if ( oldVersion == newVersion )
            dropTable()
    }

    /**
     * Creates the four tables with IF NOT EXISTS, so running it against an existing file leaves
     * current tables and rows untouched. Each table gets a DATA_ID INTEGER PRIMARY KEY that SQLite
     * fills in on insert. The ids the rest of the class matches on (BOOK_ID, USER_ID, REQUEST_ID)
     * are ordinary columns with no uniqueness constraint, so keeping them unique depends on the
     * isX check before each insert.
     */
    private fun buildTable() {

        //Create a table for Books
        database?.createTable("BOOK",true,
            "DATA_ID" to INTEGER + PRIMARY_KEY + UNIQUE,
            "BOOK_ID" to INTEGER,
            "USER_ID" to INTEGER,

            "NAME" to TEXT,
            "REGIONAL_NAME" to TEXT,
            "AUTHOR" to TEXT,
            "EDITION" to TEXT,
            "ISBN" to TEXT,
            "PAGES" to INTEGER,
            "LANGUAGE_ID" to INTEGER,
            "SUBJECT_ID" to INTEGER,

            "COST_TYPE" to INTEGER,
            "COST" to TEXT,

            "PUBLISHER" to TEXT,
            "PUBLISH_YEAR" to TEXT,

            "ABOUT" to TEXT,
            "IS_ADULT" to INTEGER,
            "IS_AGREED" to INTEGER,

            "PUBLISH_STATUS" to INTEGER,
            "REQUEST_STATUS" to INTEGER,

            "CREATED_ON" to TEXT,
            "UPDATED_ON" to TEXT)



        //Create a table for requests
        database?.createTable("REQUEST",true,
            "DATA_ID" to INTEGER + PRIMARY_KEY + UNIQUE,

            "REQUEST_ID" to INTEGER,
            "REQUEST_NUMBER" to TEXT,
            "BOOK_ID" to INTEGER,

            "BOOK_USER_ID" to INTEGER,
            "REQUESTED_USER_ID" to INTEGER,
            "UPDATED_USER_ID" to INTEGER,

            "BOOK_USER_STATUS" to INTEGER,
            "REQUESTED_USER_STATUS" to INTEGER,

            "LATITUDE" to TEXT,
            "LONGITUDE" to TEXT,
            "ADDRESS" to TEXT,
            "MESSAGE" to TEXT,

            "UPDATED_ON" to TEXT)



        //Create a table for users
        database?.createTable("USER",true,
            "DATA_ID" to INTEGER + PRIMARY_KEY + UNIQUE,
            "USER_ID" to INTEGER,
            "USER_NICKNAME" to TEXT,
            "USER_FIRST_NAME" to TEXT,
            "USER_LAST_NAME" to TEXT,
            "USER_AGE" to INTEGER,
            "USER_GENDER" to INTEGER,
            "USER_COUNTRY" to INTEGER,
            "USER_PHONE_NUMBER" to TEXT,
            "USER_ADDRESS" to TEXT,
            "USER_LOCATION" to TEXT,
            "USER_LANDMARK" to TEXT,
            "USER_LATITUDE" to TEXT,
            "USER_LONGITUDE" to TEXT,
            "USER_IMAGE" to TEXT,
            "CREATED_DATE" to TEXT,
            "UPDATED_DATE" to TEXT)


        //Create a table for media
        database?.createTable("MEDIA",true,
            "DATA_ID" to INTEGER + PRIMARY_KEY + UNIQUE,
            "BOOK_ID" to INTEGER,
            "FILENAME"  to TEXT)

    }


    /**
     * Uses IF EXISTS, so a missing table does not raise. All data in the four tables is lost, and
     * this method does not recreate them.
     */
    private fun dropTable() {
        database?.dropTable("BOOK",true)
        database?.dropTable("REQUEST",true)
        database?.dropTable("USER",true)
        database?.dropTable("MEDIA",true)
    }

    /**
     * Upserts one request row keyed by REQUEST_ID: a matching row is rewritten in place, otherwise
     * a new row is appended. Several REQUEST_IDs may share one REQUEST_NUMBER. Each call touches
     * only the row for its own REQUEST_ID, so rows written earlier under the same request number
     * stay in place.
     */
    fun updateRequest(mData:dcRequest, callback: Callback) {

        try {

            // If the lookup fails, isRequest returns false, and this call then takes the insert
            // path.
            if (isRequest(mData.REQUEST_ID)) {

                // REQUEST_ID is left out of the column list because it is the match key in the
                // WHERE clause. Every other column is overwritten with the incoming value,
                // including null values.
                database?.update("REQUEST",
                    "REQUEST_NUMBER" to mData.REQUEST_NUMBER,
                    "BOOK_ID" to mData.BOOK_ID,

                    "BOOK_USER_ID" to mData.BOOK_USER_ID,
                    "REQUESTED_USER_ID" to mData.REQUESTED_USER_ID,
                    "UPDATED_USER_ID" to mData.UPDATED_USER_ID,

                    "BOOK_USER_STATUS" to mData.BOOK_USER_STATUS,
                    "REQUESTED_USER_STATUS" to mData.REQUESTED_USER_STATUS,

                    "LATITUDE" to mData.LATITUDE,
                    "LONGITUDE" to mData.LONGITUDE,
                    "ADDRESS" to mData.ADDRESS,
                    "MESSAGE" to mData.MESSAGE,

                    "UPDATED_ON" to mData.UPDATED_ON)
                    ?.whereArgs("REQUEST_ID = {id}",
                        "id" to mData.REQUEST_ID)
                    ?.exec()
            }
            else {
                // REQUEST_ID is written only here, the first time that id is seen.
                database?.insert("REQUEST",
                    "REQUEST_ID" to mData.REQUEST_ID,
                    "REQUEST_NUMBER" to mData.REQUEST_NUMBER,
                    "BOOK_ID" to mData.BOOK_ID,

                    "BOOK_USER_ID" to mData.BOOK_USER_ID,
                    "REQUESTED_USER_ID" to mData.REQUESTED_USER_ID,
                    "UPDATED_USER_ID" to mData.UPDATED_USER_ID,

                    "BOOK_USER_STATUS" to mData.BOOK_USER_STATUS,
                    "REQUESTED_USER_STATUS" to mData.REQUESTED_USER_STATUS,

                    "LATITUDE" to mData.LATITUDE,
                    "LONGITUDE" to mData.LONGITUDE,
                    "ADDRESS" to mData.ADDRESS,
                    "MESSAGE" to mData.MESSAGE,

                    "UPDATED_ON" to mData.UPDATED_ON)
            }

            // Reached after either branch as long as nothing threw; write methods pass no data to
            // onSuccess. If onSuccess itself throws, the catch below also calls onFailed.
            callback.onSuccess(null)

        }
       catch (e : Exception) {
            Log.e(TAG,"${e.printStackTrace()}")
            callback.onFailed()
       }
   }

    /**
     * Same upsert pattern, keyed by USER_ID. Unlike updateRequest, the update branch also writes
     * USER_ID, which just replaces the matched value with itself.
     */
    fun updateUser(mData:mUser, callback: Callback) {

        try {

            if (isUser(mData.USER_ID)) {
                database?.update("USER",
                    "USER_ID" to mData.USER_ID,
                    "USER_NICKNAME" to mData.USER_NICKNAME,
                    "USER_FIRST_NAME" to mData.USER_FIRST_NAME,
                    "USER_LAST_NAME" to mData.USER_LAST_NAME,

                    "USER_AGE" to mData.USER_AGE,
                    "USER_GENDER" to mData.USER_GENDER,
                    "USER_COUNTRY" to mData.USER_COUNTRY,

                    "USER_PHONE_NUMBER" to mData.USER_PHONE_NUMBER,

                    "USER_ADDRESS" to mData.USER_ADDRESS,
                    "USER_LOCATION" to mData.USER_LOCATION,
                    "USER_LANDMARK" to mData.USER_LANDMARK,

                    "USER_LATITUDE" to mData.USER_LATITUDE,
                    "USER_LONGITUDE" to mData.USER_LONGITUDE,

                    "USER_IMAGE" to mData.USER_IMAGE,
                    "CREATED_DATE" to mData.CREATED_DATE,
                    "UPDATED_DATE" to mData.UPDATED_DATE)

                    ?.whereArgs("USER_ID = {id}",
                        "id" to mData.USER_ID)
                    ?.exec()
                }
                else {
                    database?.insert("USER",
                        "USER_ID" to mData.USER_ID,
                        "USER_NICKNAME" to mData.USER_NICKNAME,
                        "USER_FIRST_NAME" to mData.USER_FIRST_NAME,
                        "USER_LAST_NAME" to mData.USER_LAST_NAME,

                        "USER_AGE" to mData.USER_AGE,
                        "USER_GENDER" to mData.USER_GENDER,
                        "USER_COUNTRY" to mData.USER_COUNTRY,

                        "USER_PHONE_NUMBER" to mData.USER_PHONE_NUMBER,

                        "USER_ADDRESS" to mData.USER_ADDRESS,
                        "USER_LOCATION" to mData.USER_LOCATION,
                        "USER_LANDMARK" to mData.USER_LANDMARK,

                        "USER_LATITUDE" to mData.USER_LATITUDE,
                        "USER_LONGITUDE" to mData.USER_LONGITUDE,

                        "USER_IMAGE" to mData.USER_IMAGE,
                        "CREATED_DATE" to mData.CREATED_DATE,
                        "UPDATED_DATE" to mData.UPDATED_DATE)
                }

            callback.onSuccess(null)

        }
        catch (e : Exception) {
            Log.e(TAG,"${e.printStackTrace()}")
            callback.onFailed()
        }
    }

    fun updateBook(mData:mBook,callback: Callback) {

        try {

            if (isBook(mData.BOOK_ID)) {
                // IS_AGREED is written as 1 in both branches; no model field feeds it. Several
                // model fields are stored under different column names: BOOK_NAME in NAME,
                // BOOK_LANGUAGE_NAME in REGIONAL_NAME, BOOK_STATUS in PUBLISH_STATUS and
                // CREATED_DATE in CREATED_ON. getMyBooks reads NAME, AUTHOR and REGIONAL_NAME back
                // under the column names.
                database?.update("BOOK",
                    "USER_ID" to mData.USER_ID ,
                    "NAME" to mData.BOOK_NAME,
                    "REGIONAL_NAME" to  mData.BOOK_LANGUAGE_NAME ,

                    "AUTHOR" to  mData.BOOK_AUTHOR ,
                    "EDITION" to  mData.BOOK_EDITION ,
                    "ISBN" to  mData.BOOK_ISBN ,

                    "PAGES" to  mData.BOOK_NO_PAGES ,
                    "LANGUAGE_ID" to   mData.BOOK_LANGUAGE ,
                    "SUBJECT_ID" to  mData.BOOK_SUBJECT,

                    "COST_TYPE" to mData.BOOK_COST_TYPE ,
                    "COST"  to  mData.BOOK_COST  ,

                    "PUBLISHER" to  mData.BOOK_PUBLISHER,
                    "PUBLISH_YEAR" to  mData.BOOK_PUBLISH_YEAR ,

                    "ABOUT" to mData.BOOK_ABOUT ,
                    "IS_ADULT" to mData.IS_ADULT,
                    "IS_AGREED" to 1,

                    "PUBLISH_STATUS" to   mData.BOOK_STATUS ,
                    "REQUEST_STATUS" to mData.REQUEST_STATUS ,

                    "CREATED_ON" to  mData.CREATED_DATE,
                    "UPDATED_ON" to  mData.UPDATED_DATE)

                    ?.whereArgs("BOOK_ID = {id}",
                        "id" to mData.BOOK_ID)
                    ?.exec()
            }
            else {
                // BOOK_ID is set only on insert; the update branch matches on it instead.
                database?.insert("BOOK",
                    "BOOK_ID" to mData.BOOK_ID,
                    "USER_ID" to mData.USER_ID ,
                    "NAME" to mData.BOOK_NAME,
                    "REGIONAL_NAME" to  mData.BOOK_LANGUAGE_NAME ,

                    "AUTHOR" to  mData.BOOK_AUTHOR ,
                    "EDITION" to  mData.BOOK_EDITION ,
                    "ISBN" to  mData.BOOK_ISBN ,

                    "PAGES" to  mData.BOOK_NO_PAGES ,
                    "LANGUAGE_ID" to   mData.BOOK_LANGUAGE ,
                    "SUBJECT_ID" to  mData.BOOK_SUBJECT,

                    "COST_TYPE" to mData.BOOK_COST_TYPE ,
                    "COST"  to  mData.BOOK_COST  ,

                    "PUBLISHER" to  mData.BOOK_PUBLISHER,
                    "PUBLISH_YEAR" to  mData.BOOK_PUBLISH_YEAR ,

                    "ABOUT" to mData.BOOK_ABOUT ,
                    "IS_ADULT" to mData.IS_ADULT,
                    "IS_AGREED" to 1,

                    "PUBLISH_STATUS" to   mData.BOOK_STATUS ,
                    "REQUEST_STATUS" to mData.REQUEST_STATUS ,

                    "CREATED_ON" to  mData.CREATED_DATE,
                    "UPDATED_ON" to  mData.UPDATED_DATE)

            }

            // Media are written after the book row, with a callback that ignores both outcomes. A
            // media failure or a null files list therefore never turns this call into onFailed,
            // and updateMedia catches its own exceptions.
            updateMedia(mData.BOOK_ID,mData.files, object : Callback {
                override fun onSuccess(data: String?) {}
                override fun onFailed() {}
            })
            callback.onSuccess(null)
        }
        catch (e : Exception) {
            Log.e(TAG,"${e.printStackTrace()}")
            callback.onFailed()
        }

    }

    /**
     * Replaces, rather than merges, the filenames stored for bookId. Existing rows are deleted
     * first, then one row is inserted per entry in data, in list order. Example: a book holding
     * a.jpg and b.jpg that is given [c.jpg] ends with the single row c.jpg. Duplicate entries in
     * data become duplicate rows.
     */
    private fun updateMedia(bookId:Int,data: java.util.ArrayList<String>?,callback: Callback) {

        try {

            if (isMedia(bookId)) {
                database?.delete("MEDIA","BOOK_ID = {_id}","_id" to bookId )
            }

                // The delete above has already run. A null list therefore leaves the book with no
                // media and is reported through onFailed, while an empty list also leaves none but
                // reports onSuccess.
                if (data == null )  {
                    callback.onFailed()
                    return
                }

                for (filename in data) {
                    database?.insert("MEDIA",
                        "BOOK_ID" to bookId,
                        "FILENAME" to filename)
                }


            callback.onSuccess(null)

        }
        catch (e : Exception) {
            Log.e(TAG,"${e.printStackTrace()}")
            callback.onFailed()
        }
    }

    /**
     * True when at least one USER row carries userId. A null handle and a failed query both give
     * false, which the upsert callers treat as a reason to insert.
     */
    private fun  isUser(userId: Int) : Boolean {

        var result = false
        try {

            // Inside exec, count is the cursor's row count. The block runs only when the query
            // actually reached the database.
            database?.select("USER","USER_ID")
                    ?.whereArgs("USER_ID = {id}",
                            "id" to userId)?.exec { result = count > 0 }


        }
        catch (e : Exception) {
            Log.e(TAG,"${e.printStackTrace()}")

        }

        return result
    }

    /**
     * Duplicate BOOK_ID rows left by earlier inserts still give true. The update in updateBook
     * then rewrites all of them, because its WHERE matches every row with that BOOK_ID.
     */
    private fun  isBook(bookId: Int) : Boolean {

        var result = false
        try {

            database?.select("BOOK","BOOK_ID")
                ?.whereArgs("BOOK_ID = {id}",
                    "id" to bookId)?.exec { result = count > 0 }

        }
        catch (e : Exception) {
            Log.e(TAG,"${e.printStackTrace()}")
        }

        return result
    }

    /**
     * Used only by updateMedia to decide whether a delete is needed. It gives false both for a
     * book with no media and on error.
     */
    private fun  isMedia(bookId: Int) : Boolean {

        var result = false
        try {

            database?.select("MEDIA","BOOK_ID")
                    ?.whereArgs("BOOK_ID = {id}",
                            "id" to bookId)?.exec { result = count > 0 }

        }
        catch (e : Exception) {
            Log.e(TAG,"${e.printStackTrace()}")
        }

        return result
    }

    /**
     * Checks REQUEST_ID, not REQUEST_NUMBER. A new REQUEST_ID under an existing request number is
     * therefore inserted as a new row.
     */
    private fun  isRequest(requestId: Int) : Boolean {

        var result = false
        try {

            database?.select("REQUEST","REQUEST_ID")
                    ?.whereArgs("REQUEST_ID = {id}",
                            "id" to requestId)?.exec { result = count > 0 }

        }
        catch (e : Exception) {
            Log.e(TAG,"${e.printStackTrace()}")
        }

        return result
    }

    /**
     * Returns the newest whole row for the request number as one JSON object, not just a status.
     * Anko builds ORDER BY before LIMIT whatever the call order, so REQUEST_ID DESC with limit 1
     * picks the highest REQUEST_ID. Example: rows with ids 11, 12 and 15 under one number give row
     * 15. Callers read its REQUESTED_USER_STATUS, BOOK_USER_STATUS and location fields. It is null
     * when the handle is null or the query throws.
     */
    private fun getRequestStatus (requestNumber: String) : String? {

        var result:String? = null
        try {

            database?.select("REQUEST", "*")
                ?.whereArgs("REQUEST_NUMBER = {id}",
                    "id" to requestNumber)
                ?.limit(1)
                ?.orderBy("REQUEST_ID",SqlOrderDirection.DESC)
                ?.exec { result = Utility.cursor2JsonObject(this) }
        }
        catch (e : Exception) {
            Log.e(TAG,"${e.printStackTrace()}")
        }

        return result
    }

    /**
     * Returns every MEDIA row for the book as one JSON array string, sorted by FILENAME descending
     * as text. Callers parse it with DataFun.string2MediaList.
     */
    private fun getMedia (bookId: Int) : String? {

        var result:String? = null
        try {

            database?.select("MEDIA", "*")
                ?.whereArgs("BOOK_ID = {id}",
                "id" to bookId)
                ?.orderBy("FILENAME",SqlOrderDirection.DESC)
                ?.exec { result = Utility.cursor2Json(this) }
        }
        catch (e : Exception) {
            Log.e(TAG,"${e.printStackTrace()}")
        }

        return result
    }

    /**
     * Folds every row for the request number, oldest first by REQUEST_ID, into the dcReqSteps
     * JSON that callers store as the STEPS history.
     */
    private fun getRequestStep (requestNumber: String) : String? {

        // Ref.ObjectRef is Kotlin's mutable box: the cursor handler receives it and writes its
        // string into element. The value stays null if the handle is null or the query throws
        // before the handler sets it.
        val result = Ref.ObjectRef<String?>()
        try {

            database?.select("REQUEST", "*")
                ?.whereArgs("REQUEST_NUMBER = {reqNumber}",
                    "reqNumber" to requestNumber)
                ?.orderBy("REQUEST_ID",SqlOrderDirection.ASC)
                ?.exec(GetRequestStepCursorHandler(result))
        }
        catch (e : Exception) {
            Log.e(TAG,"${e.printStackTrace()}")
        }

        return result.element
    }

    /**
     * Lists, one page at a time, the requests made on books that userId owns. The inner join keeps
     * only books with at least one request. The LEFT JOIN on REQUESTED_USER_ID supplies the
     * requester's first name and nickname as USER_NAME and NICKNAME, which are null when that user
     * is not stored. GROUP BY REQUEST_NUMBER collapses all rows of one request number to a single
     * row.
     */
    fun getRecivedRequests(userId: Int, offset: Int,callback: Callback) {

        try {

            // REQUEST_NUMBER is a TEXT column, so descending order compares character by
            // character: "99" sorts ahead of "100". The offset passed to limit counts grouped rows
            // to skip, not pages.
            database?.select("BOOK B INNER JOIN REQUEST R ON R.BOOK_ID = B.BOOK_ID LEFT JOIN USER U ON R.REQUESTED_USER_ID = U.USER_ID", "B.*,R.REQUEST_NUMBER,U.USER_FIRST_NAME AS USER_NAME,U.USER_NICKNAME AS NICKNAME")
                    ?.whereArgs("B.USER_ID = {user}","user" to userId)
                    ?.groupBy("REQUEST_NUMBER")
                    ?.orderBy("REQUEST_NUMBER", SqlOrderDirection.DESC)
                    ?.limit(offset, Constant.LIMIT)
                    ?.exec {
                        // The page is turned into a list first. Each lookup below opens its own
                        // query while this cursor is still open inside exec.
                        val requests = DataFun.string2RequestList(Utility.cursor2Json(this))


                        val successData = ArrayList<dcmRequest>()
                        for (i in requests.indices) {

                            // The newest row for this request number, parsed as a dcRequest. The
                            // grouped row listed above may be an older row for the same number.
                            val result = DataFun.string2DRequest(getRequestStatus(requests[i].REQUEST_NUMBER))

                            requests[i].MEDIA = DataFun.string2MediaList(getMedia(requests[i].BOOK_ID))
                            // REQUEST_STATUS takes the requester's status and PUBLISH_STATUS the
                            // owner's status. This replaces the book's own PUBLISH_STATUS value
                            // that came in through B.*.
                            requests[i].REQUEST_STATUS = result.REQUESTED_USER_STATUS
                            requests[i].PUBLISH_STATUS = result.BOOK_USER_STATUS
                            requests[i].LATITUDE = result.LATITUDE
                            requests[i].LONGITUDE = result.LONGITUDE
                            requests[i].ADDRESS = result.ADDRESS

                            // STEPS is filled only when the newest row parsed with a
                            // REQUEST_NUMBER; otherwise this method leaves STEPS untouched.
                            if (result.REQUEST_NUMBER != null) {
                                requests[i].STEPS = DataFun.string2Steps(result.REQUEST_NUMBER.let { getRequestStep(it) })
                            }

                            // Here the owner's side decides removal: a row is dropped when its
                            // BOOK_USER_STATUS equals REQ_DELETE. The filter runs after LIMIT, so
                            // a page can hold fewer than Constant.LIMIT entries while later pages
                            // still exist.
                            if (requests[i].PUBLISH_STATUS != Constant.REQ_DELETE ) {
                                successData.add(requests[i])
                            }
                        }

                        // Sent from inside the cursor block, so the callback runs before this
                        // method returns. The payload is a JSON array, which may be empty.
                        callback.onSuccess(Gson().toJson(successData))
                    }

        }
        catch (e : Exception) {
            Log.print(e)
            callback.onFailed()
            // Besides reporting failure, this closes the helper's database. getSharedBooks does
            // the same; the other read methods do not.
            close()
        }
    }

    /**
     * Counts the set that getRecivedRequests lists, without paging. It applies the same REQ_DELETE
     * test to the BOOK_USER_STATUS of each request's newest row and passes the total as a decimal
     * string.
     */
    fun getRecivedRequestsCount(userId: Int, callback: Callback) {

        try {

            database?.select("BOOK B INNER JOIN REQUEST R ON R.BOOK_ID = B.BOOK_ID LEFT JOIN USER U ON R.REQUESTED_USER_ID = U.USER_ID", "B.*,R.REQUEST_NUMBER,U.USER_FIRST_NAME AS USER_NAME,U.USER_NICKNAME AS NICKNAME")
                    ?.whereArgs("B.USER_ID = {user}","user" to userId)
                    ?.groupBy("REQUEST_NUMBER")
                    ?.exec {
                        val requests = DataFun.string2RequestList(Utility.cursor2Json(this))
                        val successData = ArrayList<dcmRequest>()
                        for (i in requests.indices) {

                            val result = DataFun.string2DRequest(getRequestStatus(requests[i].REQUEST_NUMBER))
                            requests[i].PUBLISH_STATUS = result.BOOK_USER_STATUS

                            if (requests[i].PUBLISH_STATUS != Constant.REQ_DELETE) {
                                successData.add(requests[i])
                            }
                        }

                        callback.onSuccess(successData.size.toString())
                    }

        }
        catch (e : Exception) {
            Log.print(e)
            callback.onFailed()
        }
    }

    /**
     * Same owner-side query as getRecivedRequests, narrowed to requests in a handover state. LIMIT
     * is applied in SQL before the status test, so a page can come back short or empty even when
     * later pages have matches. Location and address are not copied here, unlike in the received
     * and sent lists.
     */
    fun getSharedBooks(userId: Int, offset: Int,callback: Callback) {

        try {

            database?.select("BOOK B INNER JOIN REQUEST R ON R.BOOK_ID = B.BOOK_ID LEFT JOIN USER U ON R.REQUESTED_USER_ID = U.USER_ID", "B.*,R.REQUEST_NUMBER,U.USER_FIRST_NAME AS USER_NAME,U.USER_NICKNAME AS NICKNAME")
                    ?.whereArgs("B.USER_ID = {user}","user" to userId)
                    ?.groupBy("REQUEST_NUMBER")
                    ?.limit(offset, Constant.LIMIT)
                    ?.orderBy("REQUEST_NUMBER", SqlOrderDirection.DESC)
                    ?.exec {
                        val requests = DataFun.string2RequestList(Utility.cursor2Json(this))
                        val successData = ArrayList<dcmRequest>()
                        for (i in requests.indices) {

                            val result = DataFun.string2DRequest(getRequestStatus(requests[i].REQUEST_NUMBER))

                            requests[i].MEDIA = DataFun.string2MediaList(getMedia(requests[i].BOOK_ID))
                            requests[i].REQUEST_STATUS = result.REQUESTED_USER_STATUS
                            requests[i].PUBLISH_STATUS = result.BOOK_USER_STATUS

                            if (result.REQUEST_NUMBER != null) {
                                requests[i].STEPS = DataFun.string2Steps(result.REQUEST_NUMBER.let { getRequestStep(it) })
                            }

                            if (requests[i].PUBLISH_STATUS != Constant.REQ_DELETE ) {
                                // A row is kept when the requester's status is REQ_COLLECTED or
                                // REQ_RETURNED, or the owner's status is REQ_COLLECT. Example: a
                                // newest row with REQUESTED_USER_STATUS equal to REQ_RETURNED
                                // passes whatever the owner's status is, as long as that status is
                                // not REQ_DELETE.
                                if (requests[i].REQUEST_STATUS == Constant.REQ_COLLECTED  ||
                                        requests[i].PUBLISH_STATUS == Constant.REQ_COLLECT  ||
                                        requests[i].REQUEST_STATUS == Constant.REQ_RETURNED )
                                successData.add(requests[i])
                            }
                        }

                        callback.onSuccess(Gson().toJson(successData))
                    }

        }
        catch (e : Exception) {
            Log.print(e)
            callback.onFailed()
            close()
        }
    }

    /**
     * Total behind getSharedBooks: the same delete and handover tests over every grouped row, with
     * no paging, reported as a decimal string.
     */
    fun getSharedBooksCount(userId: Int, callback: Callback) {

        try {

            database?.select("BOOK B INNER JOIN REQUEST R ON R.BOOK_ID = B.BOOK_ID LEFT JOIN USER U ON R.REQUESTED_USER_ID = U.USER_ID", "B.*,R.REQUEST_NUMBER,U.USER_FIRST_NAME AS USER_NAME,U.USER_NICKNAME AS NICKNAME")
                    ?.whereArgs("B.USER_ID = {user}","user" to userId)
                    ?.groupBy("REQUEST_NUMBER")
                    ?.exec {
                        val requests = DataFun.string2RequestList(Utility.cursor2Json(this))
                        val successData = ArrayList<dcmRequest>()
                        for (i in requests.indices) {

                            val result = DataFun.string2DRequest(getRequestStatus(requests[i].REQUEST_NUMBER))
                            requests[i].MEDIA = DataFun.string2MediaList(getMedia(requests[i].BOOK_ID))
                            requests[i].REQUEST_STATUS = result.REQUESTED_USER_STATUS
                            requests[i].PUBLISH_STATUS = result.BOOK_USER_STATUS

                            if (requests[i].PUBLISH_STATUS != Constant.REQ_DELETE ) {
                                if (requests[i].REQUEST_STATUS == Constant.REQ_COLLECTED  ||
                                        requests[i].PUBLISH_STATUS == Constant.REQ_COLLECT  ||
                                        requests[i].REQUEST_STATUS == Constant.REQ_RETURNED )
                                successData.add(requests[i])
                            }
                        }

                        callback.onSuccess(successData.size.toString())
                    }

        }
        catch (e : Exception) {
            Log.print(e)
            callback.onFailed()
        }
    }

    /**
     * Lists requests on books owned by anyone other than userId. Rows are selected by book owner
     * only, so every such request in the table is included, whether or not userId made it. The
     * LEFT JOIN here supplies the book owner's names as USER_NAME and NICKNAME.
     */
    fun getSendRequest(userId: Int, offset: Int,callback: Callback) {

        try {

            database?.select("REQUEST R INNER JOIN BOOK B ON R.BOOK_ID = B.BOOK_ID LEFT JOIN USER U ON B.USER_ID = U.USER_ID ", "B.*,R.REQUEST_NUMBER,U.USER_FIRST_NAME AS USER_NAME,U.USER_NICKNAME AS NICKNAME")
                    ?.whereArgs("B.USER_ID != {user} ","user" to userId)
                    ?.groupBy("REQUEST_NUMBER")
                    ?.orderBy("REQUEST_NUMBER", SqlOrderDirection.DESC)
                    ?.limit(offset, Constant.LIMIT)
                    ?.exec {
                        val requests = DataFun.string2RequestList(Utility.cursor2Json(this))
                        val successData = ArrayList<dcmRequest>()
                        for (i in requests.indices) {

                            val result = DataFun.string2DRequest(getRequestStatus(requests[i].REQUEST_NUMBER))

                            requests[i].MEDIA = DataFun.string2MediaList(getMedia(requests[i].BOOK_ID))
                            requests[i].REQUEST_STATUS = result.REQUESTED_USER_STATUS
                            requests[i].PUBLISH_STATUS = result.BOOK_USER_STATUS
                            requests[i].LATITUDE = result.LATITUDE
                            requests[i].LONGITUDE = result.LONGITUDE
                            requests[i].ADDRESS = result.ADDRESS

                            if (result.REQUEST_NUMBER != null) {
                                requests[i].STEPS = DataFun.string2Steps(result.REQUEST_NUMBER.let { getRequestStep(it) })
                            }

                            // On this side the requester's status decides removal
                            // (REQUESTED_USER_STATUS equal to REQ_DELETE), whereas the owner-side
                            // lists test BOOK_USER_STATUS.
                            if (requests[i].REQUEST_STATUS != Constant.REQ_DELETE ) {
                                successData.add(requests[i])
                            }
                        }

                        callback.onSuccess(Gson().toJson(successData))
                    }

        }
        catch (e : Exception) {
            Log.print(e)
            callback.onFailed()
        }
    }

    /**
     * Total for getSendRequest over all grouped rows. Only REQUESTED_USER_STATUS is copied, since
     * it is the only field the test reads.
     */
    fun getSendRequestCount(userId: Int, callback: Callback) {

        try {

            database?.select("REQUEST R INNER JOIN BOOK B ON R.BOOK_ID = B.BOOK_ID LEFT JOIN USER U ON B.USER_ID = U.USER_ID ", "B.*,R.REQUEST_NUMBER,U.USER_FIRST_NAME AS USER_NAME,U.USER_NICKNAME AS NICKNAME")
                    ?.whereArgs("B.USER_ID != {user} ","user" to userId)
                    ?.groupBy("REQUEST_NUMBER")
                    ?.exec {
                        val requests = DataFun.string2RequestList(Utility.cursor2Json(this))
                        val successData = ArrayList<dcmRequest>()
                        for (i in requests.indices) {

                            val result = DataFun.string2DRequest(getRequestStatus(requests[i].REQUEST_NUMBER))
                            requests[i].REQUEST_STATUS = result.REQUESTED_USER_STATUS

                            if (requests[i].REQUEST_STATUS != Constant.REQ_DELETE ) {
                                successData.add(requests[i])
                            }
                        }

                        callback.onSuccess(successData.size.toString())
                    }

        }
        catch (e : Exception) {
            Log.print(e)
            callback.onFailed()
        }
    }

    /**
     * Same requester-side query and paging as getSendRequest, narrowed to handover states. As in
     * the other paged lists, the status test runs after LIMIT.
     */
    fun getBorrowedBooks(userId: Int, offset: Int,callback: Callback) {

        try {

            database?.select("REQUEST R INNER JOIN BOOK B ON R.BOOK_ID = B.BOOK_ID LEFT JOIN USER U ON B.USER_ID = U.USER_ID ", "B.*,R.REQUEST_NUMBER,U.USER_FIRST_NAME AS USER_NAME,U.USER_NICKNAME AS NICKNAME")
                    ?.whereArgs("B.USER_ID != {user} ","user" to userId)
                    ?.groupBy("REQUEST_NUMBER")
                    ?.orderBy("REQUEST_NUMBER", SqlOrderDirection.DESC)
                    ?.limit(offset, Constant.LIMIT)
                    ?.exec {
                        val requests = DataFun.string2RequestList(Utility.cursor2Json(this))
                        val successData = ArrayList<dcmRequest>()
                        for (i in requests.indices) {

                            val result = DataFun.string2DRequest(getRequestStatus(requests[i].REQUEST_NUMBER))

                            requests[i].MEDIA = DataFun.string2MediaList(getMedia(requests[i].BOOK_ID))
                            requests[i].REQUEST_STATUS = result.REQUESTED_USER_STATUS
                            requests[i].PUBLISH_STATUS = result.BOOK_USER_STATUS
                            requests[i].LATITUDE = result.LATITUDE
                            requests[i].LONGITUDE = result.LONGITUDE
                            requests[i].ADDRESS = result.ADDRESS

                            if (result.REQUEST_NUMBER != null) {
                                requests[i].STEPS = DataFun.string2Steps(result.REQUEST_NUMBER.let { getRequestStep(it) })
                            }

                            if (requests[i].REQUEST_STATUS != Constant.REQ_DELETE ) {
                                // A row is kept when REQUESTED_USER_STATUS is REQ_COLLECTED, or
                                // BOOK_USER_STATUS is REQ_RETURNED or REQ_COLLECT. The returned
                                // check reads the owner's status here, but the requester's status
                                // in getSharedBooks.
                                if (requests[i].REQUEST_STATUS == Constant.REQ_COLLECTED  ||
                                        requests[i].PUBLISH_STATUS == Constant.REQ_RETURNED  ||
                                        requests[i].PUBLISH_STATUS == Constant.REQ_COLLECT )
                                    successData.add(requests[i])
                            }
                        }

                        callback.onSuccess(Gson().toJson(successData))
                    }

        }
        catch (e : Exception) {
            Log.print(e)
            callback.onFailed()
        }
    }

    /**
     * Passes the count as a decimal string. MEDIA, location and steps are not loaded, since the
     * test needs only the two statuses.
     */
    fun getBorrowedBooksCount(userId: Int, callback: Callback) {

        try {

            database?.select("REQUEST R INNER JOIN BOOK B ON R.BOOK_ID = B.BOOK_ID LEFT JOIN USER U ON B.USER_ID = U.USER_ID ", "B.*,R.REQUEST_NUMBER,U.USER_FIRST_NAME AS USER_NAME,U.USER_NICKNAME AS NICKNAME")
                    ?.whereArgs("B.USER_ID != {user} ","user" to userId)
                    ?.groupBy("REQUEST_NUMBER")
                    ?.exec {
                        val requests = DataFun.string2RequestList(Utility.cursor2Json(this))
                        val successData = ArrayList<dcmRequest>()
                        for (i in requests.indices) {

                            val result = DataFun.string2DRequest(getRequestStatus(requests[i].REQUEST_NUMBER))
                            requests[i].REQUEST_STATUS = result.REQUESTED_USER_STATUS
                            requests[i].PUBLISH_STATUS = result.BOOK_USER_STATUS


                            // The same test as getBorrowedBooks, applied to the unpaged
                            // result, so the count matches the list.
                            if (requests[i].REQUEST_STATUS != Constant.REQ_DELETE ) {
                                if (requests[i].REQUEST_STATUS == Constant.REQ_COLLECTED  ||
                                        requests[i].PUBLISH_STATUS == Constant.REQ_RETURNED  ||
                                        requests[i].PUBLISH_STATUS == Constant.REQ_COLLECT )
                                    successData.add(requests[i])
                            }
                        }

                        callback.onSuccess(successData.size.toString())
                    }

        }
        catch (e : Exception) {
            Log.print(e)
            callback.onFailed()
        }
    }

    /**
     * Pages through the books owned by userId whose PUBLISH_STATUS is not 4, highest BOOK_ID
     * first, and can filter them by hint. Rows come straight from BOOK, so no request data is
     * applied; only MEDIA is attached.
     */
    fun getMyBooks(userId: Int, offset: Int,hint: String?,callback: Callback) {

        try {

            database?.select("BOOK ", "*")
                    ?.whereArgs("USER_ID = {user} AND PUBLISH_STATUS != {status}",
                            "user" to userId,
                            "status" to 4)
                    ?.limit(offset, Constant.LIMIT)
                    ?.orderBy("BOOK_ID", SqlOrderDirection.DESC)
                    ?.exec {

                        val requests = DataFun.string2RequestList(Utility.cursor2Json(this))
                        val successData = ArrayList<dcmRequest>()
                        for (i in requests.indices) {

                            requests[i].MEDIA = DataFun.string2MediaList(getMedia(requests[i].BOOK_ID))

                            // The hint filter runs after paging, so it searches only the current
                            // page of up to Constant.LIMIT rows; a null hint keeps every row.
                            // Matching is a case-insensitive substring test on NAME, AUTHOR and
                            // REGIONAL_NAME. Example: the hint "Tol" becomes "tol" and keeps a row
                            // whose AUTHOR is "Leo Tolstoy".
                            if (hint != null) {

                                    var hintL = hint.toLowerCase()

                                    if (requests[i].NAME.toLowerCase().contains(hintL) ||
                                            requests[i].AUTHOR.toLowerCase().contains(hintL) ||
                                            requests[i].REGIONAL_NAME.toLowerCase().contains(hintL) ) {
                                        successData.add(requests[i])
                                    }

                            }
                            else {
                                successData.add(requests[i])
                            }

                        }

                        callback.onSuccess(Gson().toJson(successData))
                    }

        }
        catch (e : Exception) {
            Log.print(e)
            callback.onFailed()
        }
    }

    /**
     * Counts rows with the same WHERE as getMyBooks, directly from the cursor. It takes no hint,
     * so a hint-filtered list can be shorter than this count.
     */
    fun getMyBooksCount(userId: Int, callback: Callback) {

        try {

            database?.select("BOOK ", "*")
                    ?.whereArgs("USER_ID = {user} AND PUBLISH_STATUS != {status}",
                            "user" to userId,
                            "status" to 4)
                    ?.exec { callback.onSuccess(count.toString()) }

        }
        catch (e : Exception) {
            Log.print(e)
            callback.onFailed()
        }
    }

    /**
     * Builds one request detail for requestNumber. The LEFT JOIN uses R.BOOK_USER_ID, so USER_NAME
     * and NICKNAME are the book owner's. LIMIT 1 without ORDER BY returns whichever matching row
     * SQLite gives first. Statuses, location, media and steps are then taken from the request's
     * own rows.
     */
    fun getBookData(requestNumber:String,callback: Callback) {
        try {

            database?.select("REQUEST R INNER JOIN BOOK B ON R.BOOK_ID = B.BOOK_ID LEFT JOIN USER U ON R.BOOK_USER_ID = U.USER_ID ", "B.*,R.REQUEST_NUMBER,U.USER_FIRST_NAME AS USER_NAME,U.USER_NICKNAME AS NICKNAME")
                    ?.whereArgs("R.REQUEST_NUMBER = {reqNumber}", "reqNumber" to requestNumber)
                    ?.limit(1)
                    ?.exec {



                        // Parsed from that one row only. Any exception raised while parsing lands
                        // in the catch and is reported as onFailed.
                        var requests: dcmRequest = DataFun.string2Request(Utility.cursor2JsonObject(this))

                            val result = DataFun.string2DRequest(getRequestStatus(requestNumber))


                            requests.MEDIA = DataFun.string2MediaList(getMedia(requests.BOOK_ID))
                            requests.REQUEST_STATUS = result.REQUESTED_USER_STATUS
                        requests.PUBLISH_STATUS = result.BOOK_USER_STATUS
                        requests.LATITUDE = result.LATITUDE
                        requests.LONGITUDE = result.LONGITUDE
                        requests.ADDRESS = result.ADDRESS

                            // Unlike the list methods, STEPS is set without first checking the
                            // newest row's REQUEST_NUMBER.
                            requests.STEPS = DataFun.string2Steps(getRequestStep(requestNumber))

                        callback.onSuccess(Gson().toJson(requests))
                    }
        }
        catch (e : Exception) {
            Log.print(e)
            callback.onFailed()
        }
    }

    /**
     * Same detail as getBookData, except the LEFT JOIN uses R.REQUESTED_USER_ID, so USER_NAME and
     * NICKNAME are the requester's.
     */
    fun getShareData(requestNumber:String,callback: Callback) {
        try {

            database?.select("REQUEST R INNER JOIN BOOK B ON R.BOOK_ID = B.BOOK_ID LEFT JOIN USER U ON R.REQUESTED_USER_ID = U.USER_ID ", "B.*,R.REQUEST_NUMBER,U.USER_FIRST_NAME AS USER_NAME,U.USER_NICKNAME AS NICKNAME")
                    ?.whereArgs("R.REQUEST_NUMBER = {reqNumber}", "reqNumber" to requestNumber)
                    ?.limit(1)
                    ?.exec {

                        var requests: dcmRequest = DataFun.string2Request(Utility.cursor2JsonObject(this))

                        val result = DataFun.string2DRequest(getRequestStatus(requestNumber))

                        requests.MEDIA = DataFun.string2MediaList(getMedia(requests.BOOK_ID))
                        requests.REQUEST_STATUS = result.REQUESTED_USER_STATUS
                        requests.PUBLISH_STATUS = result.BOOK_USER_STATUS
                        requests.LATITUDE = result.LATITUDE
                        requests.LONGITUDE = result.LONGITUDE
                        requests.ADDRESS = result.ADDRESS
                        requests.STEPS = DataFun.string2Steps(getRequestStep(requestNumber))

                        callback.onSuccess(Gson().toJson(requests))
                    }
        }
        catch (e : Exception) {
            Log.print(e)
            callback.onFailed()
        }
    }

    /**
     * Outcome channel for every public method. Writes pass null to onSuccess, list and detail
     * reads pass a JSON string from Gson, and count reads pass the number as a decimal string.
     */
    interface Callback {
        fun onSuccess(data: String?)
        fun onFailed()
    }
}
