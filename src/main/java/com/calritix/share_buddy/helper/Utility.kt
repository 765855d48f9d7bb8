/*
 * Companion-object helpers for an Android app. They store strings in the default shared
 * preferences and check connectivity, showing a red snackbar when offline. They build app-titled
 * dialogs that report button presses through callback interfaces, and keep text files under the
 * cache directory. They turn JSON and database cursors into maps or JSON text, compress an image
 * to Base64 and show one progress overlay. All dialog builders share the alerts field, each
 * replacing the last reference, while progress owns mProgressDialog; file helpers build every path
 * through getPath, and the cursor converters consume and close the cursor they are given.
 */
package com.calritix.share_buddy.helper

import android.app.ActivityManager
import android.app.ProgressDialog
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Build
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Patterns
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.material.snackbar.Snackbar
import com.calritix.share_buddy.R

import id.zelory.compressor.Compressor

import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Objects

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

@Suppress("unused")
class Utility {
    companion object {
        /**
         * Holds the latest dialog from any alert builder; a new one replaces the reference without
         * dismissing the dialog shown before.
         */
        private var alerts: AlertDialog? = null
        /**
         * One shared dialog; showing again first dismisses the one before, so progress(false)
         * reaches the only one up.
         */
        private var mProgressDialog: ProgressDialog? = null
        /**
         * Tag used by ImageToBase64 when it logs a failed conversion.
         */
        internal var TAG = "Api"

        //save Constant
        fun saveConstant(context: Context?, ConstantKey: String, value: String){
            // Every key lives in the app's default preferences file, so keys from all callers
            // share one namespace.
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sp.edit()

            editor.putString(ConstantKey, value)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a getConstant right after sees the new value.
            editor.apply()
        }

        /**
         * Returns null both when the key is absent and when reading throws, for example when the
         * stored value under that key is not a String.
         */
        fun getConstant(context: Context?, ConstantKey: String): String? {
            return try {
                val sp = PreferenceManager.getDefaultSharedPreferences(context)
                sp.getString(ConstantKey, null)
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Same lookup as getConstant, but an absent key or a failed read gives an empty string
         * instead of null.
         */
        fun getNConstant(context: Context?, ConstantKey: String): String {
            return try {
                val sp = PreferenceManager.getDefaultSharedPreferences(context)
                sp.getString(ConstantKey, "") ?: ""
            } catch (e: Exception) {
                ""
            }
        }

        fun removeConstant(context: Context?, ConstantKey: String){
            // Goes through getConstant, so the key is removed only when it currently holds a
            // readable String value.
            if(getConstant(context, ConstantKey) != null){
                val sp = PreferenceManager.getDefaultSharedPreferences(context)
                val editor = sp.edit()

                editor.remove(ConstantKey)
                editor.apply()
            }
        }

        /** Check Internet Connection */
        fun onNetwork(mContext: Context): Boolean {
            val connMgr = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // activeNetworkInfo is null when no network is active, which makes the result false.
            val networkInfo = connMgr.activeNetworkInfo
            return networkInfo != null && networkInfo.isConnected && networkInfo.isAvailable
        }

        /**
         * Same test as onNetwork, but a failed check also shows the bad_connection text in a
         * snackbar anchored to view before returning false.
         */
        fun isConnected(mContext: Context, view: View): Boolean {
            val connMgr = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = Objects.requireNonNull(connMgr).activeNetworkInfo
            var connected = false
            if (networkInfo != null && networkInfo.isConnected && networkInfo.isAvailable) connected = true
            else {
                val msg = mContext.getString(R.string.bad_connection)
                showSnack(view, msg)
            }
            return connected
        }

        /**
         * Long-duration snackbar with a red background and white centred text.
         */
        private fun showSnack(view: View, msg: String){
            val snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_LONG)
            val sbView = snackbar.view
            sbView.setBackgroundColor(Color.RED)
            val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
            textView.setTextColor(Color.WHITE)
            // textAlignment needs API 23; older versions centre with gravity instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                textView.textAlignment = TextView.TEXT_ALIGNMENT_CENTER
            } else {
                textView.gravity = Gravity.CENTER_HORIZONTAL
            }
            snackbar.show()
        }

        //Keyboard manipulation
        fun viewKeyboard(mContext: Context?, view: View, status: Boolean) {
            if (status) (mContext?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
            else Objects.requireNonNull(mContext?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(view.windowToken, 0)
        }

        /* app - Alerts */
        fun appAlert(context: Context?, message: String) {
            // A null context returns without showing anything.
            if (context == null) return
            val ab = AlertDialog.Builder(context)
            ab.setTitle(context.resources.getString(R.string.app_name))
            ab.setMessage(message)
            // Cancelable, so back or a tap outside closes it without running any callback.
            ab.setCancelable(true)
            ab.setIcon(R.mipmap.ic_launcher)
            // Save
            ab.setPositiveButton(R.string.ok) { dialog, _ -> dialog.cancel() }
            alerts = ab.create()
            alerts!!.show()
        }

        /**
         * Not cancelable, so the dialog ends only through OK or Cancel. OK dismisses before
         * calling onAlertOk, while Cancel calls onAlertCancel before dismissing.
         */
        fun appConfirm(context: Context?, message: String, callback: AlertCallback) {
            if (context == null) return
            val ab = AlertDialog.Builder(context)
            ab.setTitle(R.string.app_name)
            ab.setMessage(message)
            ab.setCancelable(false)
            ab.setIcon(R.mipmap.ic_launcher)
            // Save
            ab.setPositiveButton(R.string.ok) { dialog, _ ->
                dialog.cancel()
                callback.onAlertOk()
            }
            // Cancel
            ab.setNegativeButton(
                R.string.cancel) { dialog, _ ->
                callback.onAlertCancel()
                dialog.cancel()
            }
            alerts = ab.create()
            alerts!!.show()
        }

        @Suppress("unused")
        interface AlertCallback {
            fun onAlertOk()
            fun onAlertCancel()
        }

        /**
         * Three-way variant of appConfirm; the neutral button, labelled with dont_show, calls
         * onSkip.
         */
        fun appOption(context: Context?, message: String, callback: OptionCallback) {
            if (context == null) return
            val ab = AlertDialog.Builder(context)
            ab.setTitle(R.string.app_name)
            ab.setMessage(message)
            ab.setCancelable(false)
            ab.setIcon(R.mipmap.ic_launcher)
            // Save
            ab.setPositiveButton(R.string.ok) { dialog, _ ->
                dialog.cancel()
                callback.onOk()
            }
            // Cancel
            ab.setNegativeButton(
                R.string.cancel) { dialog, _ ->
                callback.onCancel()
                dialog.cancel()
            }

            ab.setNeutralButton(R.string.dont_show) { dialog, _ ->
                callback.onSkip()
                dialog.cancel()
            }
            alerts = ab.create()
            alerts!!.show()
        }

        interface OptionCallback {
            fun onOk()
            fun onCancel()
            fun onSkip()
        }

        /**
         * With is_cancel false only the OK button exists, and because the dialog is not
         * cancelable, onAlertCancel can never be called in that case.
         */
        fun appSafety(context: Context?, message: String,is_cancel: Boolean, callback: AlertCallback) {
            if (context == null) return
            val ab = AlertDialog.Builder(context)
            ab.setTitle(R.string.safety_tips)
            ab.setMessage(message)
            ab.setCancelable(false)
            ab.setIcon(R.mipmap.ic_launcher)
            // Save
            ab.setPositiveButton(R.string.ok) { dialog, _ ->
                dialog.cancel()
                callback.onAlertOk()
            }
            // Cancel
            if(is_cancel) ab.setNegativeButton(R.string.cancel) { dialog, _ ->
                callback.onAlertCancel()
                dialog.cancel()
            }
            alerts = ab.create()
            alerts!!.show()
        }

        /**
         * Title, message and the positive label all come from resources; the positive button calls
         * onAlertOk and Cancel calls onAlertCancel.
         */
        fun appUpdate(context: Context?, callback: AlertCallback) {
            if (context == null) return
            val ab = AlertDialog.Builder(context)
            ab.setTitle(R.string.app_name)
            ab.setMessage(R.string.update_available)
            ab.setCancelable(false)
            ab.setIcon(R.mipmap.ic_launcher)
            // Save
            ab.setPositiveButton(R.string.update) { dialog, _ ->
                dialog.cancel()
                callback.onAlertOk()
            }
            // Cancel
            ab.setNegativeButton(
                R.string.cancel) { dialog, _ ->
                callback.onAlertCancel()
                dialog.cancel()
            }
            alerts = ab.create()
            alerts!!.show()
        }

        /* -------------------- Service check  ------------------- */
        fun isServiceRunning(context: Context, Services: String): Boolean {
            // Expects the service in the app's service subpackage: package com.x and Services
            // "Sync" give com.x.service.Sync. The name is then compared with each running service;
            // from Android 8 on, getRunningServices lists only the caller's own services.
            val serviceClassName = "${context.packageName}.service.$Services"
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Integer.MAX_VALUE))
                if (serviceClassName == service.service.className)
                    return true
            return false
        }


        /*--------------------- Data Store and get --------------------*/
        fun saveFile(mContext: Context, data: String, DataType: String): Boolean {
            // Writes to cacheDir/Data/data/<DataType>.asef, replacing any earlier content. True is
            // returned whenever writeText does not throw, since its exceptions propagate to the
            // caller.
            val path = getPath(mContext, "data", DataType)
            File(path).writeText(data)
            return true
        }

        fun readFile(mContext: Context, DataType: String): String? {
            val path = getPath(mContext, "data", DataType)
            // null means nothing has been saved under that DataType.
            return if (File(path).exists()) File(path).readText() else null
        }

        fun isExist(file: String?): Boolean {
            // A null or empty path counts as missing.
            if (file == null || file.isEmpty()) return false
            val mFile = File(file)
            if (mFile.exists()) {
                // A zero-length file is deleted and reported as missing, so a later check also
                // finds it absent.
                if (mFile.length() < 1) mFile.delete()
                else return true
            }
            return false
        }

        //get file path
        fun getPath(mContext: Context, folderType: String?, filename: String?): String {
            // mkdir creates only one level, so the Data base folder is made before any subfolder.
            // For example, folder "images" and name "a" give .../Data/images/.a, a hidden file.
            // Folder ".temp" adds .tmp and "data" adds .asef; a null folderType puts the file
            // directly under Data.
            var path = "${mContext.cacheDir}/Data"
            val folderPath = "$path/$folderType"
            val mFile = File(path)
            if (!mFile.exists()) mFile.mkdir()
            //Set Folder
            if (folderType != null) {
                path = folderPath
                val c = File(path)
                if (!c.exists()) c.mkdir()
            }
            //Set File
            if (filename != null) {
                path = when (folderType) {
                    "data" -> "$path/$filename.asef"
                    "images" -> "$path/.$filename"
                    ".temp" -> "$path/$filename.tmp"
                    else -> "$path/$filename"
                }
            }
            return path
        }

        /*--------------------- Data manipulation --------------------*/
        fun isEmptyString(value: String?): Boolean {
            // Trims every character at or below a space, so control characters go too. The literal
            // word null in any case counts as empty: " NULL " gives true.
            return value == null || value.trim { it <= ' ' }.isEmpty() || value.trim { it <= ' ' }.toLowerCase() == "null"
        }

        /**
         * Any parse error is swallowed. Keys read before the error stay in the map, and a string
         * that fails at once gives an empty map.
         */
        fun jsontoHashmap(DataString: String): HashMap<String, String> {
            val map = HashMap<String, String>()
            try {
                // nextValue only decides between object and array; the same text is parsed again
                // in the chosen branch.
                val dataJson = JSONTokener(DataString).nextValue()
                if (dataJson is JSONObject) {
                    val jsonObj = JSONObject(DataString)
                    val keysItr = jsonObj.keys()

                    while (keysItr.hasNext()) {
                        val key = keysItr.next()
                        // Values are stringified, so a nested object or array arrives as its JSON
                        // text.
                        val value = jsonObj.get(key).toString()
                        map[key] = value
                    }
                } else if (dataJson is JSONArray) {
                    val jsonArray = JSONArray(DataString)
                    for (i in 0 until jsonArray.length()) {
                        // Every array element must be an object. Keys from all elements merge into
                        // one map, and a later element overwrites an earlier one with the same
                        // key.
                        val jsonObj = jsonArray.getJSONObject(i)
                        val keysItr = jsonObj.keys()
                        while (keysItr.hasNext()) {
                            val key = keysItr.next()
                            val value = jsonObj.getString(key)
                            map[key] = value
                        }
                    }
                }
            } catch (e: Exception) {
            }

            return map
        }

        /**
         * Each row becomes one JSON object keyed by column name, with values read through
         * getString. An empty cursor gives "[]".
         */
        fun cursor2Json(cursor: Cursor): String {
            val resultSet = JSONArray()
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val totalColumn = cursor.columnCount
                val rowObject = JSONObject()
                for (i in 0 until totalColumn) {
                    if (cursor.getColumnName(i) != null) {
                        try {
                            // With org.json on Android, putting a null value removes the key, so
                            // SQL NULL columns are absent from the row object.
                            rowObject.put(cursor.getColumnName(i), cursor.getString(i))
                        } catch (e: Exception) {
                            Log.d("Data Fun", e.message)
                        }
                    }
                }
                //all rows
                resultSet.put(rowObject)
                cursor.moveToNext()
            }
            // The cursor is closed here, so callers must not use it afterwards.
            cursor.close()
            return resultSet.toString()
        }

        /**
         * All rows write into one object, so later rows overwrite earlier columns. Rows {id:1}
         * then {id:2} give {"id":"2"}, and an empty cursor gives "{}".
         */
        fun cursor2JsonObject(cursor: Cursor): String {
            val resultSet = JSONObject()
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val totalColumn = cursor.columnCount
                for (i in 0 until totalColumn) {
                    if (cursor.getColumnName(i) != null) {
                        try {
                            resultSet.put(cursor.getColumnName(i), cursor.getString(i))
                        } catch (e: Exception) {
                            Log.d("Data Fun", e.message)
                        }
                    }
                }
                //all rows
                cursor.moveToNext()
            }
            cursor.close()
            return resultSet.toString()
        }

        //Image Conversion
        fun ImageToBase64(mContext: Context, path: String): String {
            // A missing or zero-length file gives an empty string; isExist also deletes a
            // zero-length file.
            if(!isExist(path)) return ""
            return try {
                // The image is compressed by Compressor at quality 50, then encoded again as JPEG
                // at 50.
                val resizedBitmap = Compressor(mContext).setQuality(50).compressToBitmap(File(path))
                val outputStream = ByteArrayOutputStream()
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream)
                // Base64.DEFAULT inserts line breaks into the output.
                Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
            } catch (e: Exception) {
                // Any failure is logged as a warning and returns an empty string instead of
                // throwing.
                android.util.Log.w(TAG, "$e")
                ""
            }
        }

        fun isValidMail(email: String): Boolean {
            // Whole-string match against the platform's e-mail pattern.
            return Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }

        fun isValidMobile(phone: String): Boolean {
            // Patterns.PHONE is loose and accepts digits with spaces, dashes, brackets and a
            // leading plus.
            return Patterns.PHONE.matcher(phone).matches()
        }

        /*------------------------ Grid count -----------------------*/
        fun gridCount(mContext: Context): Int {
            val displayMetrics = mContext.resources.displayMetrics
            // Holds the screen width in pixels.
            val dpWidth = displayMetrics.widthPixels
            val sp = 100f
            val sp_n = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, mContext.resources.displayMetrics)
            // Column count is the width divided by the pixel size of 100sp, rounded. For example,
            // 1080 px with density 3 and font scale 1 makes 100sp 300 px, so 3.6 rounds to 4.
            return Math.round(dpWidth / sp_n)
        }

        /*------------------------ Progress bar ---------------------*/
        fun progress(context: Context, isShow: Boolean) {
            if (isShow) {
                // Closes any dialog still up before a new one takes the field.
                progress(context, false)
                mProgressDialog = ProgressDialog(context)
                mProgressDialog?.let { mDialog ->
                    mDialog.setCancelable(false)
                    mDialog.setCanceledOnTouchOutside(false)
                    // The window exists only after show, so the transparent background and the
                    // custom layout are applied after it.
                    mDialog.show()
                    mDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    mDialog.setContentView(R.layout.progress)
                }
            } else mProgressDialog?.let { mDialog ->
                // dismiss removes the window. One the system already removed with its closed
                // screen has no parent and is left alone, as dismiss would throw for it.
                if (mDialog.isShowing && mDialog.window?.decorView?.parent != null) mDialog.dismiss()
            }
        }

        /**
         * Day/month/year in the device's default locale and time zone.
         */
        fun getDate(): String {
            val dateFormat = SimpleDateFormat("dd/MM/yyyy")
            return dateFormat.format(Date())
        }

        /**
         * Sends the text events of several EditTexts to one TextOnChange, passing along which
         * field fired. setCallback must run before any text changes, because the listeners
         * dereference callback with !!. They read the field at event time, so a later setCallback
         * also covers fields added earlier.
         */
        class MultiTextWatcher {
            private var callback: TextOnChange? = null

            fun setCallback(callback: TextOnChange): MultiTextWatcher {
                this.callback = callback
                return this
            }

            /**
             * Each call adds one more watcher; adding the same EditText twice delivers every event
             * twice.
             */
            fun AddListner(editText: EditText): MultiTextWatcher {
                editText.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                        callback!!.beforeTextChanged(editText, s, start, count, after)
                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        callback!!.onTextChanged(editText, s, start, before, count)
                    }

                    override fun afterTextChanged(s: Editable) {
                        callback!!.afterTextChanged(editText, s)
                    }
                })
                return this

            }
        }

        /**
         * Mirrors TextWatcher, with the source EditText added as the first argument.
         */
        interface TextOnChange {
            fun beforeTextChanged(editText: EditText, s: CharSequence, start: Int, count: Int, after: Int)
            fun onTextChanged(editText: EditText, s: CharSequence, start: Int, before: Int, count: Int)
            fun afterTextChanged(editText: EditText, s: Editable)
        }

    }
}
