/*
 * Lets a user set a new password for the account id passed in the launching intent under "id". The
 * Save button, or the Done action on the confirm field, runs validate. It trims both fields,
 * requires at least 8 characters and a match, and stores the trimmed password in valPass.
 * changePassword then posts user_id and pass_wd to "user"/"reset_pass". On "Success" it opens
 * Signin as a fresh task, while back navigation returns to VerifyAccount the same way.
 * changePassword reads valPass, so validate must run first.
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
import com.calritix.share_buddy.helper.Api
import com.calritix.share_buddy.helper.DataFun
import com.calritix.share_buddy.helper.Utility
import com.calritix.share_buddy.utility.dcApi

import java.util.HashMap

class ResetPwd : AppCompatActivity(), View.OnClickListener {
    private var valPass: String?=null
    /**
     * Read from the intent extra "id" and sent unchanged; it stays null if the extra is missing.
     */
    private var valUserId: String?=null
    private var mContext: Context? = null
    private var mActionBar: ActionBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3reset_pwd)

        var toolbar = findViewById<View>(R.id._toolbar) as Toolbar
        setSupportActionBar(toolbar)
        mActionBar = supportActionBar
        mActionBar?.setDisplayHomeAsUpEnabled(true)
        mActionBar?.setTitle("")
        mContext = this

        valUserId=intent.getStringExtra("id")

        findViewById<Button>(R.id._btSave).setOnClickListener(this)

        // Done here takes the same path as Save; returning true consumes every editor action on
        // this field.
        findViewById<EditText>(R.id.evConfirm).setOnEditorActionListener() { view, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE){
                if(validate())
                    changePassword()
            }
            true
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        // onBackPressed has already started VerifyAccount and finished this activity before super
        // runs.
        return super.onSupportNavigateUp()
    }
    override fun onBackPressed() {
        val intent = Intent(mContext, VerifyAccount::class.java)
        // NEW_TASK with CLEAR_TASK empties the back stack, so VerifyAccount becomes the only
        // activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    override fun onClick(view: View) {
        Utility.viewKeyboard(mContext, view, false)

        // Only the Save button registers this listener, so the check matches it by a fresh lookup.
        if(view == findViewById<Button>(R.id._btSave)){
            if(validate())
                changePassword()
        }
    }

    private fun validate(): Boolean
    {
        // PASS
        val vPass = findViewById<EditText>(R.id.evPass).text.toString()
        // Scans inward from both ends past characters at or below ' ', e.g. "  ab " ends with
        // st=2, len=3, giving "ab"; an all-blank field leaves st=len+1 and an empty string.
        var len=vPass.length - 1
        var st = 0
        var chk=false
        // strip leading and trailing characters <= ' '
        while (st <= len) {
            val c=if(!chk) vPass[st] else vPass[len]
            if (!chk) { if (c > ' ') chk = true else st++ } else { if (c > ' ') break else len-- }
        }
        valPass=vPass.subSequence(st, len + 1).toString()

        // RPT PASS
        val vRptPass = findViewById<EditText>(R.id.evConfirm).text.toString()
        len=vRptPass.length - 1
        st = 0
        chk=false
        // strip leading and trailing characters <= ' '
        while (st <= len) {
            val c=if(!chk) vRptPass[st] else vRptPass[len]
            if (!chk) { if (c > ' ') chk = true else st++ } else { if (c > ' ') break else len-- }
        }
        val valRptPass=vRptPass.subSequence(st, len + 1).toString()


        var ret=true

        // Length counts after trimming, so " 1234567 " fails with 7 characters; the match is
        // checked only once the length passes, so at most one toast appears.
        if (valPass!!.length >= 8){
            if (valPass != valRptPass){
                ret=false
                DataFun.showToast(mContext!!, "Error", getString(R.string.not_maching_psw))}
        }
        else{
            ret=false
            DataFun.showToast(mContext!!, "Error", getString(R.string.enter_n_digit_pass))
        }

        return ret
    }

    private fun changePassword(){
        // Both callbacks hide this progress indicator before showing their toast.
        Utility.progress(mContext!!, true)

        val map = HashMap<String, String?>()
        map.put("user_id", valUserId)
        map.put("pass_wd", valPass)
        Api.apiPostCall(mContext,"user","reset_pass",map,object : Api.Companion.ApiResponse {
            override fun onSuccess(data: dcApi) {
                Utility.progress(mContext!!, false)
                // Only the exact status "Success" moves on; any other status shows the server
                // message and leaves the user here.
                if ("Success"==data.status) {
                    DataFun.showToast(mContext!!, data.status, data.message)
                    redirect()
                }
                else DataFun.showToast(mContext!!, data.status, data.message)
            }
            override fun onFail(error: String?) {
                Utility.progress(mContext!!, false)
                // The !! throws if onFail is handed a null error.
                DataFun.showToast(mContext!!, "Error", error!!)
            }
        })
    }

    private fun redirect(){
        var intent = Intent(mContext, Signin::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
