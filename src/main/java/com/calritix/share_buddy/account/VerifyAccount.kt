/*
 * Asks for an email, checks its format and requests an OTP for it from "user"/"send_otp". On a
 * "Success" reply it reads user_id from the returned data and opens VerifyOtp with the email and
 * that id, clearing the task. valMail is set by validate() and read later by verifyAccount() and
 * redirect(); userid is set only in onSuccess. The calls must therefore run in the order validate,
 * verifyAccount, redirect.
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
import com.calritix.share_buddy.helper.Api
import com.calritix.share_buddy.helper.DataFun
import com.calritix.share_buddy.helper.Utility
import com.calritix.share_buddy.utility.Data
import com.calritix.share_buddy.utility.dcApi

import java.util.HashMap

/**
 * it check for user-verification by mail and requests an OTP
 */
class VerifyAccount : AppCompatActivity(), View.OnClickListener {

    /**
     * Holds the trimmed email; it is sent as mail_id and passed on as the "Data" extra.
     */
    private var valMail: String? = null
    /**
     * Null until a successful reply supplies user_id; it stays null if the reply's data has no
     * such key.
     */
    private var userid: String? = null

    private var mActionBar: ActionBar? = null
    private var mContext: Context? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3verify_acc)

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        mActionBar = supportActionBar
        mActionBar?.setDisplayHomeAsUpEnabled(true)
        mActionBar?.title = ""

        // Assigned before the listeners are set, since their handlers use it.
        mContext = this

        findViewById<Button>(R.id.btVerify).setOnClickListener(this)

        // Done on the email keyboard submits the same way as btVerify.
        findViewById<EditText>(R.id.evMail).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                Utility.viewKeyboard(mContext, v, false)
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (validate())
                        verifyAccount()
                }

                return false
            }
        })
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    /**
     * Clears the task so Signin becomes the only activity.
     */
    override fun onBackPressed() {
        val i = Intent(mContext, Signin::class.java)
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(i)
        finish()
    }

    override fun onClick(v: View) {
        Utility.viewKeyboard(mContext, v, false)
        if (v === findViewById<Button>(R.id.btVerify)) {
            if (validate())
                verifyAccount()
        }
    }

    /**
     * Reports a bad address with a toast rather than a field error.
     */
    private fun validate(): Boolean {
        valMail = findViewById<EditText>(R.id.evMail).text.toString().trim { it <= ' ' }
        return if (!Data.isValidMail(valMail)) {
            DataFun.showToast(mContext!!, "Error", getString(R.string.valid_mail_id))
            false
        } else
            true
    }

    private fun verifyAccount() {
        Utility.progress(mContext!!, true)
        val param = HashMap<String, Any?>()
        // The email is the only field sent.
        param["mail_id"] = valMail

        Api.apiPostCall(mContext, "user", "send_otp", param, object : Api.Companion.ApiResponse {
            override fun onSuccess(data: dcApi) {
                Utility.progress(mContext!!, false)
                if ("Success" == data.status) {
                    // Converts the reply's data into a map and takes user_id from it.
                    userid = Data.StringtoHashmap(data.data)["user_id"]
                    redirect()
                } else
                    DataFun.showToast(mContext!!, "Error", data.message)
            }

            override fun onFail(error: String?) {
                Utility.progress(mContext!!, false)
                DataFun.showToast(mContext!!, "Error", error!!)
            }
        })
    }

    /**
     * A "Success" reply without user_id shows a generic error and keeps the user on this screen.
     */
    private fun redirect() {
        if (userid == null)
            DataFun.showToast(mContext!!, "Error", getString(R.string.somthing_wrong))
        else {
            val intent = Intent(mContext, VerifyOtp::class.java)
            intent.putExtra("Data", valMail)
            intent.putExtra("id", userid)
            // Clears the task, so back from VerifyOtp cannot return here.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }
}
