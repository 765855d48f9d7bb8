/*
 * Edits a book's publisher, edition, ISBN, cost, publish year and page count for an mBook passed
 * in under the "Data" extra, and sends it through ApiFun.updateBook. onCreate fills the fields
 * from the incoming book. Both toolbar buttons and the keyboard's Next action on the page field
 * lead to saveBook, which copies the fields back into mBookData. On a "Success" reply the returned
 * book replaces mBookData, is written to the local Database, and goes to NewBook4 or Books. Which
 * one depends on the button that started the save.
 */
package com.calritix.share_buddy.newBook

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
import com.calritix.share_buddy.activity.Books
import com.calritix.share_buddy.helper.Api
import com.calritix.share_buddy.helper.ApiFun
import com.calritix.share_buddy.helper.DataFun
import com.calritix.share_buddy.helper.Database
import com.calritix.share_buddy.helper.Utility
import com.calritix.share_buddy.models.mBook
import com.calritix.share_buddy.utility.Data
import com.calritix.share_buddy.utility.dcApi


class NewBook3 : AppCompatActivity() {
    private var mContext: Context? = null
    private var mActionBar: ActionBar? = null
    /**
     * Starts as an empty mBook. It is replaced first by the incoming extra and later by each
     * successful server reply, and it is what the next screen receives.
     */
    private var mBookData: mBook = mBook()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3new_book3)
        mContext = this

        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        mActionBar = supportActionBar
        mActionBar?.setDisplayHomeAsUpEnabled(true)
        mActionBar?.title = null

        // Without the extra, the form opens with the field values of a fresh mBook.
        if (intent.hasExtra("Data")) {
            mBookData = intent.extras?.getSerializable("Data") as mBook
        }

        // Utility.viewKeyboard runs for every editor action, but only IME_ACTION_NEXT saves. It
        // passes the next button, so saveBook treats it exactly like a tap on next. Returning
        // false leaves the default handling of the action in place.
        findViewById<EditText>(R.id.evPages).setOnEditorActionListener { textView, actionId, _ ->

            Utility.viewKeyboard(mContext, textView, false)
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                saveBook(findViewById(R.id._tool_next))
            }
            false
        }

        findViewById<Button>(R.id._tool_next).setOnClickListener { saveBook(findViewById(R.id._tool_next)) }
        // The save button is relabelled and shown here. Since saveBook receives this button, a
        // successful save goes to Books instead of NewBook4.
        findViewById<Button>(R.id._tool_save).text = getString(R.string.save_exit)
        findViewById<Button>(R.id._tool_save).visibility = View.VISIBLE
        findViewById<Button>(R.id._tool_save).setOnClickListener (object: View.OnClickListener {
            override fun onClick(view: View?) {
                saveBook(findViewById(R.id._tool_save))
            }
        })

        findViewById<EditText>(R.id.evPublish).setText(mBookData.BOOK_PUBLISHER)
        findViewById<EditText>(R.id.evEdition).setText(mBookData.BOOK_EDITION)
        findViewById<EditText>(R.id.evIsbn).setText(mBookData.BOOK_ISBN)

        // 0 means not entered, so the field is left empty instead of showing "0". The same rule
        // applies to the year and page count below.
        if (mBookData.BOOK_COST == 0) {
            findViewById<EditText>(R.id.evCost).setText(null)
        }
        else {
            findViewById<EditText>(R.id.evCost).setText(mBookData.BOOK_COST.toString())
        }

        if (mBookData.BOOK_PUBLISH_YEAR == 0) {
            findViewById<EditText>(R.id.evPublishYear).setText(null)
        }
        else {
            findViewById<EditText>(R.id.evPublishYear).setText(mBookData.BOOK_PUBLISH_YEAR.toString())
        }

        if (mBookData.BOOK_NO_PAGES == 0) {
            findViewById<EditText>(R.id.evPages).setText(null)
        }
        else {
            findViewById<EditText>(R.id.evPages).setText(mBookData.BOOK_NO_PAGES.toString())
        }
    }

    override fun onSupportNavigateUp():Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }

    /**
     * Returns Unit, so saveBook can use it as the right side of an elvis return to mark a field
     * and stop in one step.
     */
    private fun notWhole(id: Int) {
        findViewById<EditText>(id).error = getString(R.string.enter_whole_number)
    }

    /**
     * view tells the success handler where to go next. It is compared by identity with the next
     * button.
     */
    private fun saveBook(view: View) {

        mBookData.BOOK_PUBLISHER = findViewById<EditText>(R.id.evPublish).text.toString().trim()
        mBookData.BOOK_EDITION = findViewById<EditText>(R.id.evEdition).text.toString().trim()
        mBookData.BOOK_ISBN = findViewById<EditText>(R.id.evIsbn).text.toString().trim()
        // A blank field is stored as 0, the same value onCreate treats as "not entered". A value
        // that is no whole number in Int's range is marked on its field and nothing is saved.
        if (findViewById<EditText>(R.id.evCost).text.toString().isBlank()) {
            mBookData.BOOK_COST = 0
        }
        else {
            // For example, " 12 " trims to 12, while "12.5" or "abc" give null from toIntOrNull
            // and stop the save. The publisher, edition and ISBN already copied above stay changed
            // in mBookData.
            mBookData.BOOK_COST = findViewById<EditText>(R.id.evCost).text.toString().trim().toIntOrNull() ?: return notWhole(R.id.evCost)
        }

        if (findViewById<EditText>(R.id.evPublishYear).text.toString().isBlank()) {
            mBookData.BOOK_PUBLISH_YEAR = 0
        }
        else {
            mBookData.BOOK_PUBLISH_YEAR = findViewById<EditText>(R.id.evPublishYear).text.toString().trim().toIntOrNull() ?: return notWhole(R.id.evPublishYear)
        }

        if (findViewById<EditText>(R.id.evPages).text.toString().isBlank()) {
            mBookData.BOOK_NO_PAGES = 0
        }
        else {
            mBookData.BOOK_NO_PAGES = findViewById<EditText>(R.id.evPages).text.toString().trim().toIntOrNull() ?: return notWhole(R.id.evPages)
        }

        ApiFun.updateBook(mContext, mBookData,
            object : Api.Companion.ApiResponse {
                override fun onSuccess(data: dcApi) {
                    // Only the exact status "Success" counts. Any other status is shown as a
                    // toast, together with its message.
                    if ("Success" == data.status) {

                        // The server's copy replaces the edited one, so the database and the next
                        // screen get the reply's values.
                        mBookData = Data.to_mBook(data.data)

                        val database = Database(mContext!!)
                        database.updateBook(mBookData, object : Database.Callback {
                            override fun onSuccess(rid: String?) {
                            }

                            override fun onFailed() {
                            }
                        })
                        database.close()


                        if (view == findViewById<Button>(R.id._tool_next)) {
                            val intent = Intent(mContext, NewBook4::class.java)
                            // mBook is Serializable, so putExtra stores it the way getSerializable
                            // in the receiving screen reads it.
                            intent.putExtra("Data", mBookData)
                            startActivity(intent)
                        }
                        else {
                            val intent = Intent(mContext, Books::class.java)
                            intent.putExtra("Data", mBookData)
                            // With FLAG_ACTIVITY_SINGLE_TOP, an instance of Books that is already
                            // on top of the task gets this intent instead of a new one being
                            // created.
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            startActivity(intent)
                        }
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
