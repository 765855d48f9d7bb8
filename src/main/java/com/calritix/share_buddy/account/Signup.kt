/*
 * Collects name, nickname, phone, email, password and country code, checks them, and registers a
 * new account with the server. validate() copies the trimmed form values into mUserData and marks
 * every bad field; userRegister() then reads mUserData, so it must only run after validate()
 * returns true. The request goes to "user"/"update" with device details. On a "Success" status the
 * returned data is saved and Home opens in a fresh task. Back, up and the sign-in link all return
 * to Signin.
 */
package com.calritix.share_buddy.account

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.hbb20.CountryCodePicker
import com.calritix.share_buddy.R
import com.calritix.share_buddy.activity.Home
import com.calritix.share_buddy.helper.Api
import com.calritix.share_buddy.helper.Constant
import com.calritix.share_buddy.helper.DataFun
import com.calritix.share_buddy.helper.Utility
import com.calritix.share_buddy.models.mUser
import com.calritix.share_buddy.utility.Data
import com.calritix.share_buddy.utility.dcApi

import java.util.HashMap

import org.json.JSONObject

/**
 * Signup for new user
 */
class Signup : AppCompatActivity(), View.OnClickListener {

    /**
     * Shared between validate(), which fills it, and userRegister(), which sends it. Latitude,
     * longitude and location are never set here, so they go out with whatever values mUser holds
     * initially.
     */
    private val mUserData = mUser()

    private var mActionBar: ActionBar? = null
    /**
     * Assigned in onCreate; the later `!!` uses depend on that having happened.
     */
    private var mContext: Context? = null

    /**
     * Routes the toolbar's up arrow through onBackPressed, so it also lands on Signin.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    /**
     * Starts Signin explicitly and finishes this screen instead of popping the back stack. Back
     * therefore reaches sign-in however this screen was opened.
     */
    override fun onBackPressed() {
        val intent = Intent(mContext, Signin::class.java)
        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3signup)
        mContext = this
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        mActionBar = supportActionBar
        mActionBar?.setDisplayHomeAsUpEnabled(true)
        mActionBar?.title = ""

        // Both views share onClick, which tells them apart by reference.
        findViewById<Button>(R.id._btn_continue).setOnClickListener(this)
        findViewById<TextView>(R.id._signin).setOnClickListener(this)

        // Lets the keyboard's Done action on the password field submit like the continue button.
        // The keyboard is hidden on any editor action, and returning false leaves the default
        // handling in place.
        findViewById<EditText>(R.id.evPass).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                Utility.viewKeyboard(mContext, v, false)
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (validate())
                        userRegister()
                }
                return false
            }
        })
    }

    override fun onClick(v: View) {
        Utility.viewKeyboard(mContext, v, false)
        if (v === findViewById<Button>(R.id._btn_continue)) {
            if (validate())
                userRegister()
        } else if (v === findViewById<TextView>(R.id._signin)) {
            onBackPressed()
        }
    }

    /**
     * Checks every field instead of stopping at the first failure, so all errors show at once. For
     * example, an empty name and a 5-character password set two field errors and return false.
     */
    private fun validate(): Boolean {
        // The trim predicate drops spaces and control characters from both ends.
        mUserData.useR_FIRST_NAME = findViewById<EditText>(R.id.evName).text.toString().trim { it <= ' ' }
        mUserData.useR_NICKNAME = findViewById<EditText>(R.id.evNickName).text.toString().trim { it <= ' ' }
        mUserData.useR_PHONE_NUMBER = findViewById<EditText>(R.id.evPhoneNumber).text.toString().trim { it <= ' ' }
        mUserData.pwd = findViewById<EditText>(R.id.evPass).text.toString().trim { it <= ' ' }
        mUserData.useR_EMAIL_ID = findViewById<EditText>(R.id.evEmail).text.toString().trim { it <= ' ' }
        // Stored as the numeric dialing code of the picked country, for example 91.
        mUserData.useR_COUNTRY = findViewById<CountryCodePicker>(R.id.country).selectedCountryCodeAsInt

        var valMail = true
        var valPhone = true
        var valPass = true

        val valName = if (mUserData.useR_FIRST_NAME.isNotEmpty()) {
            true
        } else {
            findViewById<EditText>(R.id.evName)!!.error = "Please Enter Your Name !"
            false
        }

        val valNick = if (mUserData.useR_NICKNAME.isNotEmpty()) {
            true
        } else {
            findViewById<EditText>(R.id.evNickName)!!.error = "Please Enter Nick Name !"
            false
        }

        if (mUserData.useR_EMAIL_ID.isEmpty()) {
            findViewById<EditText>(R.id.evEmail)!!.error = "Please Enter E-Mail Id !"
            valMail = false
        } else if (!Data.isValidMail(mUserData.useR_EMAIL_ID)) {
            findViewById<EditText>(R.id.evEmail)!!.error = "Please Enter valid E-Mail Id !"
            valMail = false
        }

        if (mUserData.useR_PHONE_NUMBER.isEmpty()) {
            findViewById<EditText>(R.id.evPhoneNumber)!!.error = "Please Enter Phone Number !"
            valPhone = false
        } else if (!Data.isValidMobile(mUserData.useR_PHONE_NUMBER)) {
            findViewById<EditText>(R.id.evPhoneNumber)!!.error = "Please Enter valid PhoneNumber !"
            valPhone = false
        }

        // Only the length is checked, after trimming. "  1234567 " becomes 7 characters and is
        // rejected.
        if (mUserData.pwd.length < 8) {
            findViewById<EditText>(R.id.evPass)!!.error = getString(R.string.enter_n_digit_pass)
            valPass = false
        }

        return valName && valNick && valMail && valPhone && valPass
    }

    /**
     * Shows progress and builds the registration body. Fields this form does not collect are set
     * to JSONObject.NULL, so they appear as explicit JSON nulls instead of being left out.
     */
    private fun userRegister() {
        Utility.progress(mContext!!, true)
        val params = HashMap<String, Any?>()
        // The system's ANDROID_ID for this device, sent as device_id.
        val android_id: String = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        params["user_id"] = JSONObject.NULL
        params["first_name"] = mUserData.useR_FIRST_NAME
        params["nickname"] = mUserData.useR_NICKNAME
        params["phone_number"] = mUserData.useR_PHONE_NUMBER

        params["email_id"] = mUserData.useR_EMAIL_ID
        params["pass_wd"] = mUserData.pwd
        params["latitude"] = mUserData.useR_LATITUDE
        params["longitude"] = mUserData.useR_LONGITUDE
        params["location"] = mUserData.useR_LOCATION
        params["country"] = mUserData.useR_COUNTRY
        params["image"] = JSONObject.NULL
        params["last_name"] = JSONObject.NULL
        params["age"] = JSONObject.NULL
        params["gender"] = JSONObject.NULL
        params["address"] = JSONObject.NULL
        params["landmark"] = JSONObject.NULL
        params["device_id"] = android_id
        // Reads the token stored earlier under the "DeviceToken" key.
        params["device_token"] = Utility.getConstant(mContext, "DeviceToken")
        params["device_os"] = Constant.DEVICE_OS
        params["device_os_version"] = Build.VERSION.RELEASE
        params["app_version"] = "3.0.0.6"

        // Both callbacks first hide the progress indicator shown at the start of userRegister().
        Api.apiPostCall(mContext, "user", "update", params, object : Api.Companion.ApiResponse {
            override fun onSuccess(data: dcApi) {
                Utility.progress(mContext!!, false)
                // Only an exact "Success" status counts; any other status is shown to the user
                // with the server's message.
                if ("Success" == data.status) {
                    // Saves the returned data under "USER" and flags "SIGN" before leaving, so
                    // both are stored before Home starts.
                    Utility.saveConstant(mContext, "USER", data.data)
                    Utility.saveConstant(mContext, "SIGN", "Success")
                    redirect()
                } else
                    DataFun.showToast(mContext!!, data.status, data.message)
            }

            override fun onFail(error: String?) {
                Utility.progress(mContext!!, false)
                DataFun.showToast(mContext!!, "Error", error!!)
                DataFun.showToast(mContext!!, "Error", getString(R.string.connection_failed))
            }
        })
    }

    private fun redirect() {
        // Removes the stored "FetchDataTimestamp" value before Home is opened.
        Utility.removeConstant(mContext, "FetchDataTimestamp")

        val intent = Intent(mContext, Home::class.java)
        // NEW_TASK plus CLEAR_TASK leaves Home as the only activity, so back from Home cannot
        // return to sign-up.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

}
