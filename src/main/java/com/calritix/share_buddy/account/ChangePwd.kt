/*
 * Lets the signed-in user change their password: the new, confirmation and old fields are checked
 * locally, then sent in one POST to the "user"/"change_pass" endpoint. The Save button and the
 * Done key on the confirm field both run the same validate-then-submit path. validate stores the
 * trimmed passwords in fields that changePassword reads, so validate must run first. Back, Up and
 * a successful change all go to Home through onBackPressed.
 */
package com.calritix.share_buddy.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.calritix.share_buddy.R
import com.calritix.share_buddy.activity.Home
import com.calritix.share_buddy.helper.Api
import com.calritix.share_buddy.helper.DataFun
import com.calritix.share_buddy.helper.Utility
import com.calritix.share_buddy.utility.Data
import com.calritix.share_buddy.utility.dcApi
import java.util.HashMap

class ChangePwd : AppCompatActivity(), View.OnClickListener {
    private var mActionBar: ActionBar? = null
    private lateinit var mContext: Context
    /**
     * Filled in onCreate from the stored user data and sent as user_id with every change request.
     */
    private lateinit var valUserId: String
    /**
     * This field and valOldPass are set only by validate, so changePassword must follow a validate
     * call or these lateinit reads throw.
     */
    private lateinit var valPass: String
    private lateinit var valOldPass: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3change_pwd)
        val toolbar = findViewById<Toolbar>(R.id._main)
        setSupportActionBar(toolbar)
        mActionBar = supportActionBar
        mActionBar?.setDisplayHomeAsUpEnabled(true)
        mActionBar?.setTitle("")
        mContext = this

        val dcUser = Data.GetUserData(mContext)
        valUserId = dcUser.getUSER_ID().toString()
        val button = findViewById<Button>(R.id._btSave)
        button.setOnClickListener(this)

        val evConfirm = findViewById<EditText>(R.id.evConfirm)
        // Returns true for every editor action, so all actions are consumed here while only Done
        // starts the submit.
        evConfirm.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (validate()) changePassword()
            }
            true
        }

    }

    /**
     * Up runs the same Home navigation as Back before the default Up handling.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    /**
     * Instead of simply popping this screen, opens Home (reusing it if it is already on top) and
     * finishes this activity.
     */
    override fun onBackPressed() {
        val intent = Intent(mContext, Home::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        finish()
    }

    override fun onClick(view: View) {
        // Hides the keyboard before handling the click.
        Utility.viewKeyboard(mContext, view, false)
        if (view == findViewById<Button>(R.id._btSave)) {
            if (validate()) changePassword()
        }
    }

    /**
     * Both checks always run, so errors for the new and old fields can appear together. Lengths
     * are taken after trimming: "abc12345" (8) passes, "abc1234" (7) fails, and "  abc1234 " also
     * fails.
     */
    private fun validate(): Boolean {
        var isNewPassValid = false
        var isOldPassValid = false
        val evPass = findViewById<EditText>(R.id.evPass)
        valPass = evPass.text.toString().trim()
        val evOldPass = findViewById<EditText>(R.id.evOldPass)
        valOldPass = evOldPass.text.toString().trim()
        val evConfirm = findViewById<EditText>(R.id.evConfirm)

        val evConfirmVal = evConfirm.text.toString().trim()
        if (valPass.length >= 8) {
            if (valPass == evConfirmVal) {
                isNewPassValid = true
            } else {
                DataFun.showToast(mContext, "Error", getString(R.string.not_maching_psw))
            }
        } else {
            evPass.error = getString(R.string.enter_n_digit_pass)
            DataFun.showToast(mContext, "Error", getString(R.string.enter_n_digit_pass))
        }

        if (valOldPass.length >= 8) {
            isOldPassValid = true
        } else {
            evOldPass.error = getString(R.string.enter_n_digit_pass)
            DataFun.showToast(mContext, "Error", getString(R.string.enter_n_digit_pass))
        }
        return isOldPassValid && isNewPassValid
    }

    private fun changePassword() {
        // Progress is switched on here and switched off again in both callbacks.
        Utility.progress(mContext, true)
        val prams = HashMap<String, String>()
        prams["user_id"] = valUserId
        prams["pass_wd"] = valPass
        prams["old_pass_wd"] = valOldPass
        Api.apiPostCall(mContext, "user", "change_pass", prams, object : Api.Companion.ApiResponse {
            override fun onSuccess(data: dcApi) {
                Utility.progress(mContext, false)
                // Only a status of exactly "Success" leaves the screen; any other status just
                // shows the server's message and keeps the form open.
                if ("Success" == data.status) {
                    DataFun.showToast(mContext, data.status, data.message)
                    onBackPressed()
                } else {
                    DataFun.showToast(mContext, data.status, data.message)
                }
            }
            override fun onFail(msgFail: String?) {
                Utility.progress(mContext, false)
                DataFun.showToast(mContext, "Error", msgFail!!)
            }
        })
    }
}
