/*
 * For each intent, checks on the IntentService worker thread whether the server offers a newer
 * build for this device OS when the device is online. It stores the answer as the update constant
 * and broadcasts when a newer build exists.
 */
package com.calritix.share_buddy.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import com.calritix.share_buddy.helper.Api.Companion.ApiResponse
import com.calritix.share_buddy.helper.Api.Companion.apiPostFetch
import com.calritix.share_buddy.helper.Constant
import com.calritix.share_buddy.helper.Utility.Companion.onNetwork
import com.calritix.share_buddy.helper.Utility.Companion.saveConstant
import com.calritix.share_buddy.utility.dcApi

class FetchUpdate : IntentService("FetchUpdate") {

    private var mContext :Context?= null

    override fun onHandleIntent(intent: Intent?) {

        mContext = applicationContext

        if(onNetwork(mContext!!)){

            getUpdate()

        }

    }

    private fun getUpdate() {

        val data = HashMap<String, Any>()
        // The device OS is the only field sent with the update check.
        data["os"] = Constant.DEVICE_OS

        apiPostFetch(mContext,"fetch","update",data,object : ApiResponse{

            override fun onSuccess(response: dcApi) {
                // Example: data "58" stores YES and broadcasts, while "57" or lower stores NO with
                // no broadcast. Any other status leaves the stored flag unchanged.
                if("Success" == response.status) {

                    // Newer build than the installed one (57) is available
                    if (57 < Integer.valueOf(response.data)) {
                        saveConstant(mContext,"update", "YES")

                        // Sent on the service_intent action with the extra Data set to
                        // FetchUpdate, and only when the flag becomes YES.
                        val intent = Intent("service_intent")
                        intent.putExtra("Data", "FetchUpdate")
                        applicationContext.sendBroadcast(intent)
                    }
                    else saveConstant(mContext,"update", "NO")

                    stopSelf()

                }
            }

            override fun onFail(message: String?) {
                // A failed check leaves the stored update flag as it was.
                stopSelf()
            }
        })

    }

}
