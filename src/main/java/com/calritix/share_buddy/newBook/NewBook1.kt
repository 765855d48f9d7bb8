/*
 * Collects a book's title, language title, author and up to two cover images, then sends the book
 * to the server and moves on to the next screen or to the book list. Tapping a cover runs a
 * permission check and then the cropper. The crop result comes back in onActivityResult, which
 * shows a preview and uploads the image, and the upload result is stored in cover1 or cover2. The
 * Next and save buttons run validate, which copies the form and covers into bookData, and then
 * saveBook, which posts the book, stores the server's copy in the local Database and navigates.
 * When the launch intent has a positive "id", getBookData and setEditData fill the form first, and
 * the isChange flag decides whether leaving asks for confirmation.
 */
package com.calritix.share_buddy.newBook

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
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
import java.util.HashMap

/**
 * The activity is its own click and key listener, and onClick picks the action by comparing the
 * clicked view's identity with the views looked up by id.
 */
class NewBook1 : AppCompatActivity(), View.OnClickListener, View.OnKeyListener {
    private var mContext: Context? = null
    /**
     * Remembers which cover slot the pending crop belongs to, because the crop result itself
     * carries no slot; onClick sets it before asking for permissions and onActivityResult reads
     * it.
     */
    private var isFrontCover = true
    /**
     * Set by any key event in the three text fields or by a successful crop; nothing in this class
     * sets it back to false.
     */
    private var isChange = false
    /**
     * Null means the slot is empty; otherwise it holds the value returned by the upload or taken
     * from the book's file list, and validate requires at least one of cover1 and cover2 to be
     * non-null.
     */
    private var cover1: String? = null
    private var cover2: String? = null
    /**
     * Taken from the intent extra "id" with a default of 0, and only a value above 0 loads an
     * existing book for editing.
     */
    private var bookid = 0
    private var index = 0
    private var manager: FragmentManager? = null
    private var isEdit = false
    private var mActionBar: ActionBar? = null
    private var bookData: mBook = mBook()
    /**
     * Rebuilt by validate in front-then-back order and handed to bookData; in edit mode it is
     * replaced by the book's own file list.
     */
    private var savedFile: ArrayList<String> = ArrayList<String>()

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3new_book1)
        mContext = this@NewBook1
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        mActionBar = getSupportActionBar()
        mActionBar?.setDisplayHomeAsUpEnabled(true)
        mActionBar?.setTitle(null)
        manager = getSupportFragmentManager()
        bookid = getIntent().getIntExtra("id", 0)
        index = getIntent().getIntExtra("index", -1)
        // In edit mode getBookData later replaces bookData as a whole, so the status then comes
        // from the server instead of this 0.
        bookData.setBOOK_STATUS(0)

        //save Button Modify
        val btnNext: Button = findViewById(R.id._tool_save)
        btnNext.setText(getString(R.string.save_exit))
        val btnSave: Button = findViewById(R.id._tool_save)
        btnSave.setVisibility(View.VISIBLE)

        //Cover Picture
        val ivCover1: ImageView = findViewById(R.id.ivCover1)
        ivCover1.setOnClickListener(this)
        val ibCover1: ImageButton = findViewById(R.id.ibCover1)
        ibCover1.setOnClickListener(this)
        val ivCover2: ImageView = findViewById(R.id.ivCover2)
        ivCover2.setOnClickListener(this)
        val ibCover2: ImageButton = findViewById(R.id.ibCover2)
        ibCover2.setOnClickListener(this)

        //footer button
        findViewById<android.view.View>(R.id._tool_next).setOnClickListener(this)
        findViewById<android.view.View>(R.id._tool_save).setOnClickListener(this)

        //book detail
        findViewById<android.view.View>(R.id.evBookTitle).setOnKeyListener(this)
        findViewById<android.view.View>(R.id.evBookLangTitle).setOnKeyListener(this)
        findViewById<android.view.View>(R.id.evAuthor).setOnKeyListener(this)
        findViewById<EditText>(R.id.evAuthor)
                .setOnEditorActionListener(
                        TextView.OnEditorActionListener { v, actionId, event ->
                            Utility.viewKeyboard(mContext, v, false)
                            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                                // The keyboard's Next action on the author field validates and
                                // saves exactly as the Next button does, and passing _tool_next
                                // makes saveBook open NewBook2. Returning false leaves the editor
                                // action to its default handling.
                                if (validate()) saveBook(findViewById(R.id._tool_next))
                                return@OnEditorActionListener false
                            }
                            false
                        })

        //Update For Edit
        if (bookid > 0) getBookData(bookid)
    }

    override fun onClick(v: android.view.View) {
        if (v === findViewById<ImageView>(R.id.ivCover1) || v === findViewById<ImageButton>(R.id.ibCover1)) {
            isFrontCover = true
            grandPermission()
        } else if (v === findViewById<ImageView>(R.id.ivCover2) || v === findViewById<ImageButton>(R.id.ibCover2)) {
            isFrontCover = false
            grandPermission()
        } else if (v === findViewById<Button>(R.id._tool_next)) {
            if (validate()) {
                val button: Button = findViewById(R.id._tool_next)
                saveBook(button)
            }
        } else if (v === findViewById<Button>(R.id._tool_save)) {
            if (validate()) {
                // Save and exit asks for confirmation first; only OK saves, and passing the
                // _tool_save view sends saveBook to Books instead of NewBook2.
                Utility.appConfirm(mContext, getString(R.string.msg_save_exit), object : Utility.Companion.AlertCallback {
                    override fun onAlertOk() {
                        val button: Button = findViewById(R.id._tool_save)
                        saveBook(button)
                    }

                    override fun onAlertCancel() {}
                })
            }
        }
    }

    protected override fun onActivityResult(requestCode: Int, resultCode: Int,  data: Intent?) {
        // Only crop results are handled, and a cancelled crop leaves both covers unchanged. Both
        // branches start the preview and the upload, which run asynchronously, so the preview
        // appears whether or not the upload succeeds.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                val result: CropImage.ActivityResult = CropImage.getActivityResult(data)
                if (isFrontCover) {
                    Glide.with(mContext!!)
                            .load(result.getUri())
                            .into(findViewById<ImageView>(R.id.ivCover1)!!)
                    saveCoverImage(result.getUri(), 1)
                } else {
                    saveCoverImage(result.getUri(), 2)
                    Glide.with(mContext!!)
                            .load(result.getUri())
                            .into(findViewById<ImageView>(R.id.ivCover2)!!)
                }
                // The change flag is set as soon as a crop succeeds, before the upload result is
                // known.
                isChange = true
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        // With changes pending, leaving needs confirmation, and Cancel keeps the activity open.
        if (isChange) {
            Utility.appConfirm(mContext, getString(R.string.confirm_changes), object : Utility.Companion.AlertCallback {
                override fun onAlertOk() {
                    finish()
                }

                override fun onAlertCancel() {}
            })
        } else finish()
    }

    /**
     * The trimmed field text is copied into bookData even when the method returns false. For
     * example, a title of "  " trims to empty, so an error is set on the title field and the check
     * goes on to the covers. If both covers are null, an alert is shown and the method returns
     * false without rebuilding the file list. Otherwise the list holds the covers that are not
     * null, so a back cover alone yields a one-element list holding cover2.
     */
    private fun validate(): Boolean {
        var viewNext = true
        val bookName: String = findViewById<EditText>(R.id.evBookTitle).getText().toString()
        bookData.setBOOK_NAME(bookName.trim())
        val bookLangName: String = findViewById<EditText>(R.id.evBookLangTitle).getText().toString()
        bookData.setBOOK_LANGUAGE_NAME(bookLangName.trim())
        val author: String = findViewById<EditText>(R.id.evAuthor).getText().toString()
        bookData.setBOOK_AUTHOR(author.trim())
        if (bookData.getBOOK_NAME().isEmpty()) {
            findViewById<EditText>(R.id.evBookTitle).setError(getString(R.string.enter_book_name))
            viewNext = false
        }
        if (cover1 == null && cover2 == null) {
            Utility.appAlert(mContext, getString(R.string.select_cover))
            return false
        }
        savedFile.clear()
        if (cover1 != null) savedFile.add(cover1!!)
        if (cover2 != null) savedFile.add(cover2!!)
        bookData.setFiles(savedFile)
        return viewNext
    }

    private fun grandPermission() {
        // Storage and camera permissions are requested together, and the cropper starts only when
        // all of them are granted, so a denial has no visible effect. The rationale callback
        // continues the request without showing an explanation. The crop window is fixed at a 2:3
        // rectangle.
        Dexter.withActivity(this@NewBook1)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                )
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                        if (report.areAllPermissionsGranted()) {
                            CropImage.activity()
                                    .setGuidelines(CropImageView.Guidelines.ON)
                                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                                    .setAspectRatio(2, 3)
                                    .start(this@NewBook1)
                        }
                    }

                    override fun onPermissionRationaleShouldBeShown(
                            permissions: List<PermissionRequest>,
                            token: PermissionToken
                    ) {
                        token.continuePermissionRequest()
                    }
                }).onSameThread()
                .check()
    }

    private fun saveCoverImage(coverUri: Uri?, code: Int) {
        // A null URI returns before the progress indicator is shown, so there is nothing to hide
        // afterwards.
        if (coverUri == null) return
        Utility.progress(mContext!!, true)
        ApiFun.uploadImage(mContext,  coverUri, object : Api.Companion.ApiResponse {
            override fun onSuccess(data: dcApi) {
                // Code 1 fills the front cover and 2 the back. The field is set only when the
                // upload succeeds.
                if (code == 1) cover1 = data.data else if (code == 2) cover2 = data.data
                Utility.progress(mContext!!, false)
            }

            override fun onFail(error: String?) {
                Utility.progress(mContext!!, false)
                DataFun.showToast(mContext!!, "Error", error!!)
            }
        })
    }

    private fun saveBook( view: android.view.View) {
        // The view passed in only chooses the destination after a successful save. On "Success"
        // the server's copy replaces bookData and is written to the local Database, whose
        // callbacks ignore the result. Next then opens NewBook2 and save opens Books with
        // FLAG_ACTIVITY_SINGLE_TOP, and both pass bookData as "Data". Any other status shows a
        // toast and stays on this screen.
        ApiFun.updateBook(mContext, bookData, object : Api.Companion.ApiResponse {
            override fun onSuccess(data: dcApi) {
                if ("Success" == data.status) {
                    bookData = Data.to_mBook(data.data)
                    val db = Database(mContext!!)
                    db.updateBook(bookData, object : Database.Callback {
                        override fun onSuccess(key: String?) {}

                        override fun onFailed() {}
                    })
                    db.close()
                    if (view === findViewById<Button>(R.id._tool_next)) {
                        val intent = Intent(mContext, NewBook2::class.java)
                        intent.putExtra("Data", bookData)
                        startActivity(intent)
                    } else {
                        val intent = Intent(mContext, Books::class.java)
                        intent.putExtra("Data", bookData)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)
                    }
                } else DataFun.showToast(mContext!!, data.status, data.message)
            }

            override fun onFail(error: String?) {
                DataFun.showToast(mContext!!, "Error", error!!)
            }
        })
    }

    override fun onKey(v: android.view.View, keyCode: Int, event: KeyEvent): Boolean {
        // Any key event counts as a change, and returning false lets the key still reach the
        // EditText.
        isChange = true
        return false
    }

    //*************************        --------------------------       *******************************//
    //***********************        E D I T   A   B O O K       **********************************//
    private fun getBookData(id: Int) {
        // Posts book_id to the "book"/"get_book" call and hides the progress indicator on both
        // outcomes; only a "Success" status replaces bookData and fills the form.
        Utility.progress(mContext!!, true)
        val Params: HashMap<String, String> = HashMap<String, String>()
        Params.put("book_id", id.toString())
        Api.apiPostFetch(mContext, "book", "get_book", Params, object : Api.Companion.ApiResponse {
            override fun onSuccess(data: dcApi) {
                Utility.progress(mContext!!, false)
                if ("Success" == data.status) {
                    bookData = Data.to_mBook(data.data)
                    setEditData()
                } else DataFun.showToast(mContext!!, data.status, data.message)
            }

            override fun onFail(error: String?) {
                Utility.progress(mContext!!, false)
                DataFun.showToast(mContext!!, "Error", error!!)
            }
        })
    }

    private fun setEditData() {
        isEdit = true
        findViewById<EditText>(R.id.evBookTitle).setText(bookData.getBOOK_NAME())
        findViewById<EditText>(R.id.evBookLangTitle).setText(bookData.getBOOK_LANGUAGE_NAME())
        findViewById<EditText>(R.id.evAuthor).setText(bookData.getBOOK_AUTHOR())
        Glide.with(mContext!!)
                .load(cover2)
                .into(findViewById<ImageView>(R.id.ivCover2)!!)
        // From here on the cover fields come from the book's own file list rather than from
        // uploads made on this screen.
        savedFile = bookData.getFiles()

        if (savedFile!!.size > 0) {
            // For each cover, a local file at the "images" path is preferred. If it is missing and
            // ServerPath is set, the image loads from ServerPath joined directly to the file name
            // (a ServerPath "S" and name "a.jpg" give "Sa.jpg"), shows the fallback drawable on
            // error, and starts DownloadFile with the same path and URL. When ServerPath is null,
            // nothing is shown for that cover.
            val ServerPath = Utility.getConstant(mContext!!, "ServerPath")
            cover1 = savedFile!![0]
            var fileUrl: String = ServerPath.toString() + cover1
            var outputFile = Utility.getPath(mContext!!, "images", cover1)
            if (Utility.isExist(outputFile)) {
                Glide.with(mContext!!)
                        .load(outputFile)
                        .into(findViewById<ImageView>(R.id.ivCover1))
            } else {
                if (ServerPath != null) {
                    Glide.with(mContext!!)
                            .load(fileUrl)
                            .apply(RequestOptions().error(R.drawable.front_cover))
                            .into(findViewById<ImageView>(R.id.ivCover1))
                    Api.Companion.DownloadFile(outputFile, fileUrl).execute()
                }
            }

            // The back cover is read only when the list has exactly two entries; with a single
            // entry cover2 keeps its earlier value.
            if (savedFile!!.size == 2) {
                cover2 = savedFile!![1]
                fileUrl = ServerPath.toString() + cover2
                outputFile = Utility.getPath(mContext!!, "images", cover2)
                if (Utility.isExist(outputFile)) {
                    Glide.with(mContext!!)
                            .load(outputFile)
                            .into(findViewById<ImageView>(R.id.ivCover2))
                } else {
                    if (ServerPath != null) {
                        Glide.with(mContext!!)
                                .load(fileUrl)
                                .apply(RequestOptions().error(R.drawable.back_cover))
                                .into(findViewById<ImageView>(R.id.ivCover2))
                        Api.Companion.DownloadFile(outputFile, fileUrl).execute()
                    }
                }
            }
        }

        Utility.progress(mContext!!, false)
    }
}
