/*
 * Final editing screen for an mBook passed in under "Data". It fills the description and the
 * adult, illegal and publish switches from the book. The next button, relabelled as finish, reads
 * the description and works out BOOK_STATUS from the publish and illegal switches before calling
 * saveBook. saveBook sends mBookData through ApiFun.updateBook. On a "Success" reply it stores the
 * returned book in the local Database and opens Books with it; any other reply shows a toast.
 */
package com.calritix.share_buddy.newBook

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.calritix.share_buddy.R
import com.calritix.share_buddy.activity.Books
import com.calritix.share_buddy.helper.Api
import com.calritix.share_buddy.helper.ApiFun
import com.calritix.share_buddy.helper.DataFun
import com.calritix.share_buddy.helper.Database
import com.calritix.share_buddy.helper.Utility
import com.calritix.share_buddy.models.mBook
import com.calritix.share_buddy.utility.Data
import com.calritix.share_buddy.utility.dcApi


class NewBook4 : AppCompatActivity() {
    private var mContext: Context? = null
    private var mActionBar: ActionBar? = null
    private var mBookData: mBook = mBook()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3new_book4)
        mContext = this

        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        mActionBar = supportActionBar
        mActionBar?.setDisplayHomeAsUpEnabled(true)
        mActionBar?.title = null

        if (intent.hasExtra("Data")) {
            mBookData = intent.extras?.getSerializable("Data") as mBook
        }

        findViewById<EditText>(R.id.evDescription).setText(mBookData.BOOK_ABOUT)

        // Only the value 1 turns the switch on; any other value leaves it off.
        if (mBookData.IS_ADULT == 1) {
            findViewById<Switch>(R.id.adult).isChecked = true
        }
        else {
            findViewById<Switch>(R.id.adult).isChecked = false
        }

        // BOOK_STATUS 1 turns both publish and illegal on, and any other value turns both off, so
        // an existing book reopens with both switches matching.
        if (mBookData.BOOK_STATUS == 1) {
            findViewById<Switch>(R.id.illegal).isChecked = true
            findViewById<Switch>(R.id.publish).isChecked = true
        }
        else {
            findViewById<Switch>(R.id.illegal).isChecked = false
            findViewById<Switch>(R.id.publish).isChecked = false
        }


        // The adult flag is written to mBookData as soon as the switch changes. The description
        // and status are read only when finish is tapped.
        findViewById<Switch>(R.id.adult).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                mBookData.IS_ADULT = 1
            }
            else {
                mBookData.IS_ADULT = 0
            }
        }
        findViewById<Button>(R.id._tool_next).text = getString(R.string.finish)
        findViewById<Button>(R.id._tool_next).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                mBookData.BOOK_ABOUT = findViewById<EditText>(R.id.evDescription).text.toString().trim()
                // Publish on with illegal on gives status 1 and saves. Publish on with illegal off
                // gives status 0, shows an alert and does not save. Publish off gives status 0 and
                // saves whatever the illegal switch shows.
                if (findViewById<Switch>(R.id.publish).isChecked) {
                    if (findViewById<Switch>(R.id.illegal).isChecked) {
                        mBookData.BOOK_STATUS = 1
                        saveBook()
                    }
                    else {
                        mBookData.BOOK_STATUS = 0
                        Utility.appAlert(mContext!!, "We Only permits the book didn't have any illegal contents.")
                    }
                }
                else {
                    mBookData.BOOK_STATUS = 0
                    saveBook()
                }
            }

        })
    }

    override fun onSupportNavigateUp():Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }

    private fun saveBook() {
        ApiFun.updateBook(mContext, mBookData,
            object : Api.Companion.ApiResponse {
                override fun onSuccess(data: dcApi) {
                    if ("Success" == data.status) {

                        // The reply's book replaces the local copy before it is stored and handed
                        // to Books.
                        mBookData = Data.to_mBook(data.data)

                        val database = Database(mContext!!)
                        database.updateBook(mBookData, object : Database.Callback {
                            override fun onSuccess(rid: String?) {
                            }

                            override fun onFailed() {
                            }
                        })
                        database.close()

                        // Unlike the save path in NewBook3, no flags are set, so Books is started
                        // as a normal new activity.
                        val intent = Intent(mContext, Books::class.java)
                        intent.putExtra("Data", mBookData)
                        startActivity(intent)
                    }
                    else {
                        DataFun.showToast(mContext!!, data.status, data.message)
                    }
                }

                override fun onFail(error: String?) {
                    DataFun.showToast(mContext!!, "Error", error!!)
                }

            }
        )
    }

}
