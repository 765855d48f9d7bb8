/*
 * Gathers the app's fixed values in one object: endpoint names appended to the API base, the
 * Success status that replies are compared with, asset and store URLs, preference and intent keys,
 * limits, and integer codes. The integer codes cover tabs, menu options, book options, request
 * states and activity requests. Only API_BASE and GEOCODE_BASE are computed, read from system
 * properties on each access, and everything else is a compile-time constant. Integer codes are
 * unique only within their own group, so values from different groups must not be compared.
 */
package com.calritix.share_buddy.helper

object Constant {
    const val API_BASE_PATH = "https://backend.example/demo/bookshare/apiv5/"
    /**
     * The base in use: the system property "share_buddy.api_base" when it is set, else API_BASE_PATH.
     * "share_buddy.geocode_base" likewise replaces the geocoding host.
     */
    val API_BASE: String get() = System.getProperty("share_buddy.api_base", API_BASE_PATH)
    /**
     * Because both bases are getters, they read the system property on every access, so setting it
     * later still affects the next URL built. Each value must end with a slash because paths are
     * appended to it directly.
     */
    val GEOCODE_BASE: String get() = System.getProperty("share_buddy.geocode_base", "https://maps.googleapis.com/")
    const val API_SEND_OTP = "send_otp"
    const val API_VERIFY_OTP = "verify_otp"
    const val API_SIGN_IN = "sign_in"
    const val API_CHANGE_PSW = "change_pass"
    const val API_RESET_PSW = "reset_pass"
    const val API_FETCH_NOTIFICATION = "get_notification"
    const val API_FETCH_LANGUAGE = "get_language"
    const val API_FETCH_SUBJECT = "get_subject"
    const val API_FETCH_QUESTION = "get_question"
    const val API_USER = "user"
    const val API_BOOK = "book"
    const val API_REQUEST = "request"
    const val API_LOCATION = "location"
    const val API_FETCH_REQUEST = "get_request_data"
    const val API_FETCH_REQUEST_BOOK = "get_book_data"
    const val API_SAVE_MEDIA = "saveBase64"
    const val API_SEND_MESSAGE = "send_message"
    const val API_FETCH_BOOKS = "get_books"
    const val API_GET_BOOK = "get_book"
    const val API_FETCH_COST = "get_cost"
    const val API_UPDATE_STATUS = "update_status"


    /**
     * ApiFun matches this exactly, case included, against a reply's status, and treats any other
     * status as failure.
     */
    const val SUCCESS = "Success"
    const val PLAY_URL = "market://details?id=com.calritix.share_buddy"
    const val TERMS_URL = "file:///android_asset/terms.html"
    const val PRIVACY_URL = "file:///android_asset/privacy.html"
    const val ABOUT_URL = "file:///android_asset/about.html"

    /**
     * Passed to Api.apiPostCall as the second path argument, alongside API_BOOK or API_REQUEST, in
     * ApiFun.
     */
    const val API_UPDATE = "update"
    const val API_FETCH = "fetch"
    const val FETCH_DATA = "FetchData"
    const val FETCH_UPDATE = "FetchUpdate"
    const val FETCH_NOTIFY = "Notify"
    const val DEVICE_OS = 0
    const val ERROR = "Error"
    const val FAILED = "Failed"

    const val NO = "NO"
    const val YES = "YES"

    const val READER = "reader"
    const val UPDATE = "update"
    const val ID = "id"
    const val INDEX = "index"
    const val SIGNED = "SIGN"
    const val COST = "LendingType"

    const val SERVER_PATH = "ServerPath"
    const val APP_FOLDER = "Data"
    const val APP_DATA = "data"
    const val APP_DP = "pic"
    const val APP_IMAGE = "images"
    const val APP_ASEF = ".asef"
    const val APP_TMP = ".tmp"
    const val APP_TEMP = ".temp"


    const val USER = "USER"
    const val DATA = "Data"
    const val GENDER = "Gender"
    const val QUESTION = "Question"
    const val SUBJECT = "Subject"
    const val LIMIT = 50
    const val NOTIFY_LIMIT = 15
    const val NOTIFY_SCROLL_LIMIT = 10
    const val SCROLL_LIMIT = 35

    //GPS
    const val GPS_RADIUS_DIF = 100
    /**
     * The bounds are 50 and 1000 with a step of 100, and DEF_GPS_RADIUS of 0 lies outside these
     * bounds.
     */
    const val MAX_GPS_RADIUS = 1000
    const val MIN_GPS_RADIUS = 50
    const val DEF_GPS_RADIUS = 0

    //Notify
    const val notifyMessage = "notifyMessage"
    const val notifyUserId = "notifyUserId"
    const val notifyRequestNumber = "notifyRequestNumber"

    const val notify_id = "notify_id"

    //Preference
    const val HOME_BOOK_GRID = "HOME_BOOK_GRID"
    const val MY_BOOK_GRID = "MY_BOOK_GRID"

    //Tabs
    const val TAB1 = 0
    const val TAB2 = 1
    const val TAB3 = 2

    const val DATA_HOME_BOOK = "HomeBook"


    //Settings Options
    const val TERMS = "TERMS"
    /**
     * HOME through CONDITIONS run from 0 to 7 and SETTINGS is 10. EDIT and DELETE below reuse 3
     * and 4, the same values as SIGN and ADD_BOOK.
     */
    const val HOME = 0
    const val PROFILE = 1
    const val MY_BOOK = 2
    const val SIGN = 3
    const val ADD_BOOK = 4
    const val ABOUT = 5
    const val PRIVACY = 6
    const val CONDITIONS = 7
    const val SETTINGS = 10

    //Book Options
    const val EDIT = 3
    const val DELETE = 4

    //Request Status
    const val REQ_DEFAULT = 0
    /**
     * Request states 0 to 12 are all distinct, so each can be passed as the status in
     * ApiFun.updateRequest.
     */
    const val REQ_REQUEST = 1
    const val REQ_CONFIRM = 2
    const val REQ_REJECT = 3
    const val REQ_CANCEL = 4
    const val REQ_COLLECT = 5
    const val REQ_COLLECTED = 6
    const val REQ_RETURN = 7
    const val REQ_RETURNED = 8
    const val REQ_MEET = 9
    const val REQ_MEET_CONFIRM = 10
    const val REQ_MEET_REJECT = 11
    const val REQ_DELETE = 12

    //Request Page
    const val DEFAULT_ID = 0
    /**
     * PENDING shares 0 with DEFAULT_ID, while UNBLOCK is 1 and BLOCK is 2.
     */
    const val PENDING = 0
    const val BLOCK = 2
    const val UNBLOCK = 1

    //Intent
    const val ACT_SHARE_LOCATION = 101
    /**
     * These five codes, 101 to 105, are all distinct.
     */
    const val ACT_MY_REQUEST_BOOK = 102
    const val ACT_REQUEST_BOOK = 103
    const val ACT_PENDING_REQUEST = 104
    const val GPS_CHECK_SETTINGS = 105

    const val DEVICE_TOKEN = "DeviceToken"
    const val GPS_CHECK = "GPS_CHECK"
    const val GPS_CHECK_VIEW = "GPS_CHECK_VIEW"
    const val TIMESTAMP = "Timestamp"
    const val LANGUAGE = "Language"
    const val GPS_RADIUS = "GPS_RADIUS"
    const val INFO = "Info"

    const val SERVICE = "service_intent"
    const val ISSUER = "issuer"
}
