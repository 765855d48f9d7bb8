/*
 * Screen where the user enters a one-time code for the mail address and user id passed in as the
 * intent extras "Data" and "id". The Done key and the verify button both run validate first.
 * validate also stores the trimmed text in valOtp. Only after it passes does verifyOtp post the id
 * and code to user/verify_otp through Api.apiPostCall. A "Success" status leads to redirect, which
 * opens ResetPwd with the same id and mail. The resend link posts the mail to user/send_otp
 * instead, and back or up navigation clears the task and restarts at Home.
 */
package com.calritix.share_buddy.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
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
import com.calritix.share_buddy.helper.DataFun
import com.calritix.share_buddy.helper.Utility
import com.calritix.share_buddy.utility.dcApi

class VerifyOtp : AppCompatActivity(), View.OnClickListener {

    private var mActionBar: ActionBar? = null
    private lateinit var mContext: Context
    private lateinit var btVerify: Button
    private lateinit var resendOtp: TextView
    private lateinit var evOtp: EditText
    /**
     * Written by validate just before verifyOtp reads it, so every request carries the trimmed
     * text that passed the length check.
     */
    private var valOtp: String? = null
    /**
     * Both come from the launching intent and are null when the extra is absent; they are passed
     * on unchanged to the API calls and to ResetPwd.
     */
    private var valMail: String? = null
    private var valUserId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3verify_otp)

        //handle header bar

        setSupportActionBar(findViewById<Toolbar>(R.id.HeaderBar))
        mActionBar = supportActionBar
        mActionBar?.setDisplayHomeAsUpEnabled(true)
        mActionBar?.title = ""

        mContext = this

        btVerify = findViewById<Button>(R.id.btVerify)
        resendOtp = findViewById<TextView>(R.id._resend_otp)
        evOtp = findViewById<EditText>(R.id.evOtp)

        //listener
        btVerify.setOnClickListener(this)
        resendOtp.setOnClickListener(this)

        valMail = intent.getStringExtra("Data")
        valUserId = intent.getStringExtra("id")

        //keyboard listener
        evOtp.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                Utility.viewKeyboard(mContext, v, false)

                // Only the Done key submits; any other editor action just hides the
                // keyboard.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (validate()) {
                        verifyOtp()
                    }

                }
                // Returning false leaves the action unconsumed, so the editor may still apply its
                // own default handling after the check above.
                return false
            }
        })
    }

            //back button functionality
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        // onBackPressed has already started Home and finished this screen before the superclass
        // result is returned.
        return super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        val intent = Intent(mContext, Home::class.java)
        // Clearing the task leaves Home as the only activity, so this screen and any earlier ones
        // are dropped rather than resumed.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

        startActivity(intent)
        finish()
    }

    override fun onClick(view: View) {
        Utility.viewKeyboard(mContext, view, false)

        if (view == resendOtp) {
            resendOtp()
        } else if (view == btVerify) {
            if (validate()) {
                verifyOtp()
            }
        }
    }

    private fun validate(): Boolean {

        // Trimming with it <= ' ' strips spaces and control characters from both ends, so " 123456
        // " becomes six characters; only the length is checked, so any six characters pass.
        val value = evOtp.text.toString().trim { it <= ' ' }
        valOtp = value

        if (value.length != 6) {
            DataFun.showToast(mContext, "Error", "Enter a Valid Otp ")
            return false
        }
        return true
    }

                                   //resend otp function
    private fun resendOtp() {
        // Utility.progress is called with true here and with false in both callbacks, so each
        // outcome undoes this call.
        Utility.progress(mContext, true)

        val param = HashMap<String, String?>()
        param["mail_id"] = valMail

        //httpcall
        Api.apiPostCall(mContext, "user", "send_otp", param, object : Api.Companion.ApiResponse {

            override fun onSuccess(data: dcApi) {
                Utility.progress(mContext, false)
                // The server's own status is used as the toast title, so success and failure
                // replies are both shown as returned.
                DataFun.showToast(mContext, data.status, data.message)
            }

            override fun onFail(error: String?) {
                Utility.progress(mContext, false)
                DataFun.showToast(mContext, "Error", error!!)
            }
        })
    }

                                       //verify otp function
    private fun verifyOtp() {
        Utility.progress(mContext, true)

        val param = HashMap<String, String?>()
        param["user_id"] = valUserId
        param["otp"] = valOtp

        //http call
        Api.apiPostCall(mContext, "user", "verify_otp", param, object : Api.Companion.ApiResponse {

            override fun onSuccess(data: dcApi) {
                Utility.progress(mContext, false)
                // The comparison is exact and case sensitive; any other status, null included,
                // shows the message as an error and keeps the user here to retry.
                if ("Success" == data.status) {
                    DataFun.showToast(mContext, "Success", data.message)
                    redirect()
                } else {
                    DataFun.showToast(mContext, "Error", data.message)
                }
            }

            override fun onFail(error: String?) {
                Utility.progress(mContext, false)
                DataFun.showToast(mContext, "Error", error!!)
            }
        })
    }

                        //redirect to reset password page
    private fun redirect() {
        val intent = Intent(mContext, ResetPwd::class.java)
        // The task is cleared and this screen finished, so going back from ResetPwd cannot return
        // here.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

        intent.putExtra("id", valUserId)
        intent.putExtra("Data", valMail)
        startActivity(intent)
        finish()
    }
}
