/*
 * Settings screen that keeps two stored values through Utility: GPS_CHECK, a YES/NO flag driven by
 * a switch, and GPS_RADIUS, the text of an edit field. In onCreate, updateSettings copies the
 * stored values into the views after the listeners are attached. Because of that order, checking
 * the switch there also runs setGps and writes the flag back. Clicking the radius row or field
 * focuses the field and calls Utility.viewKeyboard with true, and every non-empty edit is saved at
 * once. Another row deletes files under three directories from Utility.getPath, and back
 * navigation returns to Home.
 */
package com.calritix.share_buddy.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.calritix.share_buddy.R
import com.calritix.share_buddy.helper.Utility
import java.io.File

class Settings : AppCompatActivity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private var mActionBar: ActionBar? = null
    private lateinit var mContext: Context
    private lateinit var mActivity: Activity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3settings)

        //init
        mContext = this
        mActivity = this

        //handle header bar
        setSupportActionBar(findViewById<Toolbar>(R.id.HeaderBar))
        mActionBar = supportActionBar
        mActionBar?.setDisplayHomeAsUpEnabled(true)

        val loaderView = findViewById<RelativeLayout>(R.id.loaderView)
        // Hidden at start; clearCatch makes it visible before deleting and hides it again when
        // done.
        loaderView.visibility = View.GONE

        //listener init
        findViewById<Switch>(R.id.GpsSwitch).setOnCheckedChangeListener(this)
        findViewById<ConstraintLayout>(R.id.SettingCatch).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.SettingGpsRadius).setOnClickListener(this)
        findViewById<EditText>(R.id.GpsRadiusEdit).setOnClickListener(this)
        // Clicks on this layout reach onClick only for its Utility.viewKeyboard call, since the
        // view matches neither branch there.
        findViewById<ConstraintLayout>(R.id.settings).setOnClickListener(this)

        // Runs after the switch listener is attached. A stored YES checks the switch, which fires
        // onCheckedChanged, stores YES again and removes GPS_CHECK_VIEW. The radius text is set
        // before the TextWatcher below exists, so loading it is not saved back.
        updateSettings()

        findViewById<EditText>(R.id.GpsRadiusEdit).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Empty text is not stored, so clearing the field keeps the last saved radius; any
                // other text is saved on every change.
                if (s.toString().isNotEmpty()) {
                    Utility.saveConstant(mContext, "GPS_RADIUS", s.toString())
                }
            }
        })

        findViewById<EditText>(R.id.GpsRadiusEdit).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Utility.viewKeyboard(mContext, v, false)
                }
                // Returning true consumes every editor action, so only Done hides the keyboard and
                // no action gets default handling.
                return true
            }
        })

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        val it = Intent(mContext, Home::class.java)
        // SINGLE_TOP reuses Home only if it is already at the top of the task; otherwise a new
        // Home instance is started.
        it.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

        startActivity(it)
        finish()

        super.onBackPressed()
    }

    override fun onClick(view: View) {
        Utility.viewKeyboard(mContext, view, false)

        if (view == findViewById<ConstraintLayout>(R.id.SettingCatch)) {
            clearCatch()
        } else if (view == findViewById<ConstraintLayout>(R.id.SettingGpsRadius) || view == findViewById<EditText>(R.id.GpsRadiusEdit)) {
            changeRadius()
        }

    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {

        // Only the GPS switch registers this listener, but the check keeps any other compound
        // button from changing the flag.
        if (buttonView == findViewById<Switch>(R.id.GpsSwitch)) {
            setGps(isChecked)
        }
    }

                        //upadte existing settings
    private fun updateSettings() {
        val gps_cheack = Utility.getConstant(mContext, "GPS_CHECK")

        if ("YES" == gps_cheack) {
            findViewById<Switch>(R.id.GpsSwitch).isChecked = true
            findViewById<ConstraintLayout>(R.id.SettingGpsRadius).visibility = View.VISIBLE
        } else {
            findViewById<Switch>(R.id.GpsSwitch).isChecked = false
            findViewById<ConstraintLayout>(R.id.SettingGpsRadius).visibility = View.GONE
        }

        val radius = Utility.getConstant(mContext, "GPS_RADIUS")

        // Falls back to 50 when Utility.isEmptyString reports the stored value empty; the fallback
        // is only shown, not written to storage.
        findViewById<EditText>(R.id.GpsRadiusEdit).setText(if (Utility.isEmptyString(radius)) 50.toString() else radius)
    }

                //set gps setting
    private fun setGps(check: Boolean) {
        if (check) {
            findViewById<ConstraintLayout>(R.id.SettingGpsRadius).visibility = View.VISIBLE
            // GPS_CHECK_VIEW is removed whichever way the switch moves, and GPS_CHECK is then
            // written as YES or NO.
            Utility.removeConstant(mContext, "GPS_CHECK_VIEW")
            Utility.saveConstant(mContext, "GPS_CHECK", "YES")
        } else {
            findViewById<ConstraintLayout>(R.id.SettingGpsRadius).visibility = View.GONE
            Utility.removeConstant(mContext, "GPS_CHECK_VIEW")
            Utility.saveConstant(mContext, "GPS_CHECK", "NO")
        }
    }

                //change redius
    private fun changeRadius() {
        findViewById<EditText>(R.id.GpsRadiusEdit).requestFocus()
        Utility.viewKeyboard(mContext, findViewById<EditText>(R.id.GpsRadiusEdit), true)
    }

                //clear cathce files
    private fun clearCatch() {
        findViewById<RelativeLayout>(R.id.loaderView).visibility = View.VISIBLE

        // Each of the three directories is handled alike: its direct entries are deleted, then the
        // directory itself. java.io.File.delete removes only files and empty directories, and the
        // results are not checked. A subfolder with content therefore stays, and its parent stays
        // too.
        var target = File(Utility.getPath(mContext, "images", null))

        if (target.isDirectory) {
            for (file in target.list()) {
                File(target, file).delete()
            }
            target.delete()
        }

        target = File(Utility.getPath(mContext, "data", null))

        if (target.isDirectory) {
            for (file in target.list()) {
                File(target, file).delete()
            }
            target.delete()
        }

        target = File(Utility.getPath(mContext, "pic", null))

        if (target.isDirectory) {
            for (file in target.list()) {
                File(target, file).delete()
            }
            target.delete()
        }

        findViewById<RelativeLayout>(R.id.loaderView).visibility = View.GONE
    }
}
