/*
 * Signs a user in with an email or mobile number plus a password. The sign-in button, or Done on
 * the password field, runs validate. It trims both fields, sets valUser, valPass and isMail, and
 * marks each failing field with setError. checkSignIn then posts the credentials and device
 * details to "user"/"sign_in". On "Success" it saves the returned data under "USER", sets "SIGN",
 * removes "FetchDataTimestamp" and opens Home as a fresh task; a transport failure removes "SIGN".
 * The forgot and sign-up links open VerifyAccount and Signup and finish this screen.
 */
package com.calritix.share_buddy.account

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.calritix.share_buddy.R
import com.calritix.share_buddy.activity.Home
import com.calritix.share_buddy.helper.Api
import com.calritix.share_buddy.helper.Constant
import com.calritix.share_buddy.helper.DataFun
import com.calritix.share_buddy.helper.Utility
import com.calritix.share_buddy.utility.Data
import com.calritix.share_buddy.utility.dcApi

import java.util.HashMap

import org.json.JSONObject

class Signin : AppCompatActivity(), View.OnClickListener {
    private var mContext: Context? = null
    private var mActionBar: ActionBar? = null

    private var valUser: String?=null
    private var valPass: String?=null
    /**
     * Set to 1 in validate when valUser passes Data.isValidMail, else 0, and sent as is_mail.
     */
    private var isMail: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3signin)

        var toolbar = findViewById<View>(R.id._toolbar) as Toolbar
        setSupportActionBar(toolbar)
        mActionBar = supportActionBar
        mActionBar?.setDisplayHomeAsUpEnabled(true)
        mActionBar?.setTitle("")
        mContext = this

        findViewById<Button>(R.id.sign_in).setOnClickListener(this)

        // The null checks let a layout leave out these links.
        if (findViewById<TextView>(R.id._signup) != null) {
            findViewById<TextView>(R.id._signup).setOnClickListener(this)
        }
        if (findViewById<TextView>(R.id.forgot) != null) {
            findViewById<TextView>(R.id.forgot).setOnClickListener(this)
        }
        // The keyboard is hidden on any editor action; returning false leaves the action
        // unconsumed.
        findViewById<EditText>(R.id.pass_txt).setOnEditorActionListener() { view, actionId, event ->
            Utility.viewKeyboard(mContext,view, false)
            if (actionId == EditorInfo.IME_ACTION_DONE)
                if(validate())
                    checkSignIn()

            false
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }
    override fun onBackPressed() {
        // Back always opens Home without task flags and finishes this screen.
        startActivity(Intent(mContext,Home::class.java))
        finish()
    }

    override fun onClick(view: View) {
        Utility.viewKeyboard(mContext,view, false)

        if(view == findViewById<Button>(R.id.sign_in)){
            if(validate())
                checkSignIn()
        }
        else if(view == findViewById<TextView>(R.id.forgot)){
            startActivity(Intent(mContext, VerifyAccount::class.java))
            finish()
        }
        else if(view == findViewById<TextView>(R.id._signup)){
            startActivity(Intent(mContext, Signup::class.java))
            finish()
        }
    }

    private fun validate(): Boolean
    {
        // USER NAME
        val vUsername = findViewById<EditText>(R.id.user_name).text.toString()
        var len=vUsername.length - 1
        var st = 0
        var chk=false
        // strip leading and trailing characters <= ' '
        while (st <= len) {
            val c=if(!chk) vUsername[st] else vUsername[len]
            if (!chk) { if (c > ' ') chk = true else st++ } else { if (c > ' ') break else len-- }
        }
        valUser=vUsername.subSequence(st, len + 1).toString()

        // PASS
        val vPass = findViewById<EditText>(R.id.pass_txt).text.toString()
        len=vPass.length - 1
        st = 0
        chk=false
        // strip leading and trailing characters <= ' '
        while (st <= len) {
            val c=if(!chk) vPass[st] else vPass[len]
            if (!chk) { if (c > ' ') chk = true else st++ } else { if (c > ' ') break else len-- }
        }
        valPass=vPass.subSequence(st, len + 1).toString()

        var userOk=0
        var passOk: Int = 0

        // isMail is computed apart from acceptance, so a valid mobile number is accepted with
        // is_mail 0.
        isMail = if (Data.isValidMail(valUser)) 1 else 0
        // Both fields are checked before returning, so both errors can show at once.
        if (Data.isValidMail(valUser) || Data.isValidMobile(valUser)){ userOk = 1}
        else{ if (findViewById<EditText>(R.id.user_name) != null) { findViewById<EditText>(R.id.user_name).setError(getString(R.string.enter_user_name)) } }

        // The 8-character minimum applies to the trimmed password.
        if (valPass!!.length >= 8){ passOk = 1}
        else{ findViewById<EditText>(R.id.pass_txt).setError(getString(R.string.enter_n_digit_pass)) }

        var ret = true
        if (userOk == 0 || passOk == 0) {    ret = false }
        return ret
    }

    private fun checkSignIn(){
        Utility.progress(mContext!!, true)
        // ANDROID_ID is sent as device_id.
        val androidId = Settings.Secure.getString(contentResolver,Settings.Secure.ANDROID_ID)

        val map = HashMap<String, Any?>()
        // JSONObject.NULL is org.json's null sentinel, used here instead of a Kotlin null.
        map.put("user_id", JSONObject.NULL)
        map.put("is_mail", isMail)
        map.put("device_id", androidId)
        map.put("user_name", valUser)
        map.put("user_pass", valPass)
        // Taken from the stored constant "DeviceToken".
        map.put("device_token", Utility.getConstant(mContext,"DeviceToken"))
        map.put("device_os", Constant.DEVICE_OS)
        map.put("device_os_version", Build.VERSION.RELEASE)
        map.put("app_version", "3.0.0.6")

        Api.apiPostCall(mContext,"user","sign_in",map,object : Api.Companion.ApiResponse {
            override fun onSuccess(data: dcApi) {
                Utility.progress(mContext!!, false)
                if ("Success"==data.status) {
                    // "USER" keeps the response's data payload and "SIGN" is set to "Success"
                    // before redirecting.
                    Utility.saveConstant(mContext,"USER",data.data)
                    Utility.saveConstant(mContext,"SIGN","Success")
                    redirect()
                }
                else DataFun.showToast(mContext!!, data.status, data.message)
            }
            override fun onFail(error: String?) {
                Utility.progress(mContext!!, false)
                DataFun.showToast(mContext!!, "Error", error!!)
                // Only onFail removes "SIGN"; a non-success status from the server leaves it as it
                // was.
                Utility.removeConstant(mContext,"SIGN")
            }
        })
    }

    private fun redirect(){
        // "FetchDataTimestamp" is removed before Home opens.
        Utility.removeConstant(mContext,"FetchDataTimestamp")
        var intent = Intent(mContext, Home::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
