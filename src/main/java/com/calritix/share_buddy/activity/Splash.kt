/*
 * Launch screen that shows a version label, clears the stored FetchDataTimestamp, and starts
 * FetchUpdate unless the stored update flag is YES. It also starts FetchData when
 * Utility.isServiceRunning reports it absent, and stores GPS_CHECK as NO when none is stored. It
 * then asks Dexter for permissions. Once the report arrives, whatever its result, redirect waits
 * one second and opens Home if TERMS is "Success" or Declaration otherwise, finishing this screen
 * either way.
 */
package com.calritix.share_buddy.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.calritix.share_buddy.R
import com.calritix.share_buddy.account.Declaration
import com.calritix.share_buddy.helper.Utility
import com.calritix.share_buddy.service.FetchData
import com.calritix.share_buddy.service.FetchUpdate
import java.util.concurrent.TimeUnit

class Splash : AppCompatActivity() {

    private lateinit var mContext: Context
    private var versionName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3act_splash)

        mContext = this

        versionName = "3.0.0.6"
        findViewById<TextView>(R.id.version).text = "v $versionName"

        Utility.isConnected(mContext, findViewById<TextView>(R.id.version))

        Utility.removeConstant(mContext, "FetchDataTimestamp")

        if ("YES" != Utility.getConstant(mContext, "update")) {
            startService(Intent(mContext, FetchUpdate::class.java))
        }

        if (!Utility.isServiceRunning(mContext, "FetchData")) {
            startService(Intent(mContext, FetchData::class.java))
        }


        // Only a missing value is replaced, so a YES or NO saved in Settings survives later
        // launches.
        if (Utility.getConstant(mContext, "GPS_CHECK") == null) {
            Utility.saveConstant(mContext, "GPS_CHECK", "NO")
        }

        grandPermission()
    }


                            //redirect to another activity
    private fun redirect() {
        // The delay is TimeUnit.SECONDS.toMillis(1), i.e. 1000 ms, and TERMS is read when the
        // delay ends, not when redirect is called.
        Handler().postDelayed({
            val statusTerms = Utility.getConstant(mContext, "TERMS")

            if ("Success" == statusTerms) {
                startActivity(Intent(mContext, Home::class.java))
                finish()
            } else {
                startActivity(Intent(mContext, Declaration::class.java))
                finish()
            }
        }, TimeUnit.SECONDS.toMillis(1))

    }
                    //get required permission
    private fun grandPermission() {
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW

                )
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport) {

                        // The report is not inspected, so the redirect happens whether the
                        // permission was granted or denied.
                        redirect()

                    }

                    override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>, token: PermissionToken) {
                        // Continuing without a rationale lets the request go on, so the flow still
                        // reaches onPermissionsChecked and redirect.
                        token.continuePermissionRequest()
                    }
                }).withErrorListener { }
                .onSameThread()
                .check()

    }
}
