/*
 * Shows a declaration screen whose agree button records acceptance by saving "Success" under the
 * "TERMS" key, then opens Home as the root of a fresh task and closes itself.
 */
package com.calritix.share_buddy.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.calritix.share_buddy.R
import com.calritix.share_buddy.activity.Home
import com.calritix.share_buddy.helper.Utility

class Declaration : AppCompatActivity() {
    private lateinit var mContext: Context
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3act_declaration)
        mContext = this
        val btAgree = findViewById<Button>(R.id.btAgree)
        btAgree.setOnClickListener {
            Utility.saveConstant(mContext, "TERMS", "Success")
            val intent = Intent(mContext, Home::class.java)
            // Clearing the task means Back from Home cannot return to this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish()
        }
    }
}
