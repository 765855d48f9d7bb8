/*
 * Shows a floating reply popup over other apps when the notification's reply action starts this
 * service, then posts the typed text to the server. onStartCommand does all the work on the main
 * thread: it clears the app's notifications, resets the "Notify" counter, and adds the act_popup
 * view through WindowManager. It then wires the cancel, focus and send handlers. Send removes the
 * popup and calls sendMessage. On success the counter is reset again and "service_intent" is
 * broadcast, as MessagingService does. On failure a toast is shown and the same view, still
 * holding the typed text, is added back.
 */
package com.calritix.share_buddy.notification

import android.annotation.SuppressLint
import android.app.IntentService
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView

import com.calritix.share_buddy.R
import com.calritix.share_buddy.helper.Api
import com.calritix.share_buddy.helper.DataFun
import com.calritix.share_buddy.helper.Utility
import com.calritix.share_buddy.utility.Data
import com.calritix.share_buddy.utility.dcApi

import java.util.HashMap

class ReplayMessage : IntentService("ReplayMessage") {
    /**
     * Alias for the service, used as the Context for Api, DataFun and Data calls inside callbacks.
     */
    val context: Context = this

    @SuppressLint("InflateParams")
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Opening the popup counts as reading everything, so all of this app's notifications are
        // removed and the counter drops to 0.
        notificationManager.cancelAll()
        Utility.saveConstant(this@ReplayMessage, "Notify", 0.toString())
        // The input method manager is fetched lazily by whichever handler needs it first, and the
        // three closures share it.
        var imm: InputMethodManager? = null
        val wm = getSystemService(WINDOW_SERVICE) as WindowManager
        val mInflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The view has no parent window to inflate into, so the root is null, which is what the
        // SuppressLint covers.
        val mView = mInflater.inflate(R.layout.act_popup, null)
        // Overlay window type depends on the API level
        val mViewParams: ViewGroup.LayoutParams = if (SDK_INT < Build.VERSION_CODES.O) {
            // Below O the popup uses TYPE_SYSTEM_ALERT; from O on it uses
            // TYPE_APPLICATION_OVERLAY. Both need the overlay permission, which MessagingService
            // checks before it adds the reply action.
            WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    PixelFormat.TRANSLUCENT)
        } else {
            WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    PixelFormat.TRANSLUCENT)
        }
        wm.addView(mView, mViewParams)
        val message: TextView = mView.findViewById(R.id.message)
        // The message text comes from the notifyMessage extra, so the user sees what they are
        // answering.
        message.text = intent.getStringExtra("notifyMessage")
        val cancel: AppCompatImageView = mView.findViewById(R.id.cancel)
        cancel.setOnClickListener {
            // The keyboard is hidden before the view is removed, while the text field's window
            // token is still attached.
            if (imm == null) imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?
            imm!!.hideSoftInputFromWindow(mView.findViewById<EditText>(R.id.msg_txt).windowToken, 0)
            wm.removeViewImmediate(mView)
            onDestroy()
        }

        val msgText: EditText = mView.findViewById(R.id.msg_txt)
        msgText.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if (imm == null) imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?
                if (hasFocus) {
                    // Focusing the field forces the keyboard open, and losing focus hides it
                    // again.
                    imm!!.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
                } else {
                    imm!!.hideSoftInputFromWindow(mView.findViewById<EditText>(R.id.msg_txt).windowToken, 0)
                }
            }
        }

        val send: AppCompatImageButton = mView.findViewById(R.id.send)
        send.setOnClickListener {
            val text = mView.findViewById<EditText>(R.id.msg_txt).text
            // Blank or whitespace-only input is ignored, and the popup stays open.
            if (text.trim().isNotEmpty()) {
                if (imm == null) imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?
                imm!!.hideSoftInputFromWindow(mView.findViewById<EditText>(R.id.msg_txt).windowToken, 0)
                wm.removeViewImmediate(mView)
                // The ids fall back to 0 if their extras are missing, but a missing
                // notifyRequestNumber throws.
                val userId = intent.getIntExtra("notifyUserId", 0)
                val requestNumber = intent.getStringExtra("notifyRequestNumber")!!
                val notifyId = intent.getIntExtra("notify_id", 0).toString()
                val message = mView.findViewById<EditText>(R.id.msg_txt).text
                // On failure the popup comes back with the typed reply.
                sendMessage(userId, message.trim().toString(), notifyId, requestNumber) { wm.addView(mView, mViewParams) }
            }
        }
        // IntentService queues the intent for onHandleIntent on its worker thread, where nothing
        // happens.
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Posts the reply through the "request"/"send_message" endpoint. The sender is the user signed
     * in on this device. A failure is shown and hands back to onFailed.
     */
    private fun sendMessage(toId: Int?, msg: String, notifyId: String, requestNumber: String, onFailed: () -> Unit) {
        val mParams: HashMap<String, String> = HashMap()
        mParams["to_user_id"] = toId.toString()
        // The sender id is read from the stored data of the signed-in user, not from the intent.
        mParams["from_user_id"] = Data.GetUserData(context).USER_ID.toString()
        mParams["message"] = msg.toString()
        mParams["RequestNumber"] = requestNumber.toString()
        mParams["NotificationId"] = notifyId.toString()
        // Api owns the request; exactly one of the two callbacks below is expected to end this
        // flow.
        Api.apiPostCall(context, "request", "send_message", mParams, object : Api.Companion.ApiResponse {
            override fun onSuccess(api: dcApi) {
                // The counter is reset again here because new messages may have raised it while
                // the popup was open.
                Utility.saveConstant(this@ReplayMessage, "Notify", 0.toString())
                val notifyIntent = Intent("service_intent")
                notifyIntent.putExtra("Data", "Notify")
                sendBroadcast(notifyIntent)
                onDestroy()
            }

            override fun onFail(error: String?) {
                DataFun.showToast(context, "Error", getString(R.string.connection_failed))
                // This re-adds the popup with the typed reply still in the field, so the user can
                // retry.
                onFailed()
                onDestroy()
            }
        })
    }

    override fun onHandleIntent(intent: Intent?) {}
}
