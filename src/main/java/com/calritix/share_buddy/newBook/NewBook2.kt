/*
 * A three-step picker for an existing book: the user chooses a language, then a subject, then a
 * lending type, each from a single-select list. The field action holds the current step and picks
 * the list that Data.StringToHelperList loads. A row tap reaches Helper_Click through the adapter
 * and writes that row's ID into mBookData. Advancing requires that step's ID to be above zero. The
 * last step, or a confirmed save, sends the book through ApiFun.updateBook, stores the reply in
 * Database and opens NewBook3 or Books.
 */
package com.calritix.share_buddy.newBook

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calritix.share_buddy.Interface.iHelper
import com.calritix.share_buddy.R
import com.calritix.share_buddy.activity.Books
import com.calritix.share_buddy.helper.Api
import com.calritix.share_buddy.helper.ApiFun
import com.calritix.share_buddy.helper.DataFun
import com.calritix.share_buddy.helper.Database
import com.calritix.share_buddy.helper.Utility
import com.calritix.share_buddy.models.mBook
import com.calritix.share_buddy.models.mHelper
import com.calritix.share_buddy.utility.Data
import com.calritix.share_buddy.utility.dcApi

import java.util.Locale

/**
 * The activity is its own click listener for both toolbar buttons and the iHelper target for taps
 * on list rows.
 */
class NewBook2 : AppCompatActivity(), View.OnClickListener, iHelper {
	
	//CONTEXT:
	private var mContext: Context? = null
	
	//VIEWS:
	private var mRecycleView: RecyclerView? = null
	private var nomatchfound: TextView? = null
	
	//DATA:
	private var dataset: ArrayList<mHelper> = ArrayList()
	/**
	 * The adapter reads the outer dataset field on every bind and count, so it sees a reassigned
	 * list after notifyDataSetChanged.
	 */
	private var mAdapter: ListAdapter? = null
	/**
	 * Starts as a default mBook and is replaced by the intent extra, and later by the server
	 * reply; its three IDs mark the selected rows and gate each step.
	 */
	private var mBookData = mBook()
	/**
	 * Once setData has run, this is "Language", "Subject" or "LendingType"; it is also the list
	 * key and the toolbar title.
	 */
	private var action: String? = null
	
	//GLOBAL:
	private var mActionBar: ActionBar? = null
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.v3list)
		
		mContext = this
		
		val toolbar = findViewById<View>(R.id.ActionToolbar) as Toolbar
		setSupportActionBar(toolbar)
		mActionBar = supportActionBar
		mActionBar!!.setDisplayHomeAsUpEnabled(true)
		
		//GET DATA:
		if (intent.hasExtra("Data")) {
			val bundle = intent.extras
			// The "Data" extra must hold an mBook, or this cast fails.
			mBookData = bundle?.getSerializable("Data") as mBook
		}
		
		
		//SETUP BUTTON:
		findViewById<Button>(R.id._tool_save).text = getString(R.string.save_exit)
		findViewById<Button>(R.id._tool_save).visibility = View.VISIBLE
		findViewById<Button>(R.id._tool_next).setOnClickListener(this)
		findViewById<Button>(R.id._tool_save).setOnClickListener(this)
		
		//INFLATE VIEWS:
		nomatchfound = findViewById(R.id.no_match)
		mRecycleView = findViewById(R.id.mRecycler)
		mRecycleView!!.layoutManager = LinearLayoutManager(mContext)
		mAdapter = ListAdapter(this)
		mRecycleView!!.adapter = mAdapter
		
		//LOAD DATA:
		setData("Language")
		
	}
	
	
	/**
	 * The Up arrow takes the same step-back path as the back key.
	 */
	override fun onSupportNavigateUp(): Boolean {
		onBackPressed()
		return super.onSupportNavigateUp()
	}
	
	
	override fun onBackPressed() {
		
		Utility.viewKeyboard(mContext, findViewById<EditText>(R.id.search), false)
		
		// Back moves one list back and only finishes from the first list; super is not called, so
		// the default back handling never runs.
		when (action) {
			"Language" -> finish()
			"Subject" -> setData("Language")
			"LendingType" -> setData("Subject")
		}
		
	}
	
	
	//SET DATA:
	private fun setData(listType: String) {
		Utility.viewKeyboard(mContext, findViewById<EditText>(R.id.search), false)
		// Set before setSearchListner, because searchData reads action to choose the list and the
		// selected ID.
		action = listType
		setSearchListner()
		mActionBar!!.title = action
		
		dataset.clear()
		
		//SET DATA
		dataset = Data.StringToHelperList(mContext, listType)
		// Stays 0 when no item matches, for example a book whose ID is still 0, so the list shows
		// from the top. If the saved subject is 7 and DATA_ID 7 sits at index 3, that row is
		// flagged and the list scrolls to 3.
		var position = 0
		
		when (listType) {
			"Language" -> {
				for (i in dataset.indices) {
					val item = dataset[i]
					if (item.DATA_ID == mBookData.BOOK_LANGUAGE) {
						position = i
						item.isSelect = true
					}
				}
			}
			
			"Subject" -> {
				for (i in dataset.indices) {
					val item = dataset[i]
					if (item.DATA_ID == mBookData.BOOK_SUBJECT) {
						position = i
						item.isSelect = true
					}
				}
			}
			
			"LendingType" -> {
				for (i in dataset.indices) {
					val item = dataset[i]
					if (item.DATA_ID == mBookData.BOOK_COST_TYPE) {
						position = i
						item.isSelect = true
					}
				}
			}
		}
		
		//SET SEARCH VISIBILITY:
		if (listType != "LendingType") {
			findViewById<EditText>(R.id.search).visibility = View.VISIBLE
			findViewById<ImageView>(R.id.search_ico).visibility = View.VISIBLE
			
		} else {
			findViewById<EditText>(R.id.search).visibility = View.GONE
			findViewById<ImageView>(R.id.search_ico).visibility = View.GONE
		}
		
		mAdapter!!.notifyDataSetChanged()
		mRecycleView?.scrollToPosition(position)
		
	}
	
	
	//SET TEXT LISTNER:
	private fun setSearchListner() {
		
		// With an empty query every name contains "", so searching keeps the whole list.
		findViewById<EditText>(R.id.search).setText(null)
		findViewById<EditText>(R.id.search).addTextChangedListener(object : TextWatcher {
			override fun afterTextChanged(s: Editable?) {}
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
			
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
				searchData(s.toString().trim())
			}
		})
		// The keyboard's Next action behaves like the next button; returning true consumes every
		// editor action.
		findViewById<EditText>(R.id.search).setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
			if (actionId == EditorInfo.IME_ACTION_NEXT) {
				changeView()
			}
			true
		}
		
	}
	
	
	//SEARCH LIST:
	private fun searchData(searchText: String?) {
		findViewById<TextView>(R.id.no_match).visibility = View.GONE
		dataset.clear()
		val query = searchText?.lowercase(Locale.getDefault())
		
		// Each keystroke filters a freshly loaded list rather than the already filtered one. For
		// example, after "e", typing "en" filters the full list again.
		val mBackup = Data.StringToHelperList(mContext, action)
		if (query == null) {
			dataset = mBackup
		}
		
		// The fresh list carries no flags, so the chosen item is marked again.
		val chosen = when (action) {
			"Language" -> mBookData.BOOK_LANGUAGE
			"Subject" -> mBookData.BOOK_SUBJECT
			else -> mBookData.BOOK_COST_TYPE
		}
		// After lowercasing, "eng" keeps both "English" and "Bengali".
		for (item in mBackup) {
			item.isSelect = item.DATA_ID == chosen
			val name = item.NAME.lowercase(Locale.getDefault())
			if (name.contains(query!!)) {
				dataset.add(item)
			}
		}
		
		// The no-match label appears when the filter keeps nothing.
		if (dataset.size == 0) {
			findViewById<TextView>(R.id.no_match).visibility = View.VISIBLE
		}
		
		mAdapter?.notifyDataSetChanged()
		
	}
	
	
	//ON CLICK LISTENERS:
	override fun onClick(view: View) {
		if (view == findViewById<Button>(R.id._tool_next)) {
			changeView()
		} else if (view == findViewById<Button>(R.id._tool_save)) {
			// Only OK in the dialog saves; passing the save button makes saveBook return to Books
			// rather than go on.
			Utility.appConfirm(mContext, getString(R.string.msg_save_exit), object : Utility.Companion.AlertCallback {
				override fun onAlertOk() {
					saveBook(findViewById<Button>(R.id._tool_save))
				}
				
				override fun onAlertCancel() {}
			})
		}
	}
	
	
	//CHANGE VIEW:
	private fun changeView() {
		Utility.viewKeyboard(mContext, findViewById<EditText>(R.id.search), false)
		when (action) {
			"Language" -> {
				// An ID above zero counts as chosen; otherwise a toast names the missing choice
				// and the step stays.
				if (mBookData.BOOK_LANGUAGE > 0) {
					setData("Subject")
				} else {
					DataFun.showToast(mContext!!, "Error", "Select language")
				}
			}
			
			"Subject" -> {
				if (mBookData.BOOK_SUBJECT > 0) {
					setData("LendingType")
				} else {
					DataFun.showToast(mContext!!, "Error", "Select subject")
				}
			}
			
			"LendingType" -> {
				if (mBookData.BOOK_COST_TYPE > 0) {
					// The last step saves, then moves on to NewBook3.
					saveBook(findViewById<Button>(R.id._tool_next))
				} else {
					DataFun.showToast(mContext!!, "Error", "Select a lending type")
				}
			}
		}
		// The no-match label is hidden whichever branch ran.
		findViewById<TextView>(R.id.no_match).visibility = View.GONE
	}
	
	
	//ON HELPER CLICK:
	override fun Helper_Click(mData: mHelper) {
		Utility.viewKeyboard(mContext, findViewById<EditText>(R.id.search), false)
		// Only records the ID for the current step; moving on waits for next or Enter.
		if (action == "Language") {
			mBookData.BOOK_LANGUAGE = mData.DATA_ID
		} else if (action == "Subject") {
			mBookData.BOOK_SUBJECT = mData.DATA_ID
		} else if (action == "LendingType") {
			mBookData.BOOK_COST_TYPE = mData.DATA_ID
		}
	}
	
	
	//SAVE BOOK:
	private fun saveBook(view: View?) {
		
		// The whole book is sent, and a successful reply replaces mBookData before anything else
		// uses it.
		ApiFun.updateBook(mContext, mBookData, object : Api.Companion.ApiResponse {
			override fun onSuccess(data: dcApi) {
				// Any status other than "Success" shows the status and message and stays on this
				// screen.
				if ("Success" == data.status) {
					//GET DATA:
					mBookData = Data.to_mBook(data.data)
					
					//UPDATE BOOK IN DB:
					val mDatabase = Database(mContext!!)
					// The local update result is ignored; navigation goes ahead either way.
					mDatabase.updateBook(mBookData, object : Database.Callback {
						override fun onSuccess(msg: String?) {}
						override fun onFailed() {}
					})
					mDatabase.close()
					
					//NEXT SCREEN:
					if (view == findViewById<Button>(R.id._tool_next)) {
						val intent = Intent(mContext, NewBook3::class.java)
						intent.putExtra("Data", mBookData)
						startActivity(intent)
					} else {
						val intent = Intent(mContext, Books::class.java)
						intent.putExtra("Data", mBookData)
						intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
						startActivity(intent)
					}
				} else {
					DataFun.showToast(mContext!!, data.status, data.message)
				}
			}
			
			override fun onFail(error: String?) {
				DataFun.showToast(mContext!!, "Error", error!!)
			}
		})
	}
	
	
	//LIST ADAPTER:
	inner class ListAdapter(var callback: iHelper?) : RecyclerView.Adapter<ListAdapter.ViewHolder>() {
		
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
			val v = LayoutInflater.from(mContext).inflate(R.layout.v3card_list, parent, false) as ConstraintLayout
			return ViewHolder(v)
		}
		
		/**
		 * Context.getColor(int) needs API 23.
		 */
		@RequiresApi(api = Build.VERSION_CODES.M)
		override fun onBindViewHolder(holder: ViewHolder, position: Int) {
			holder.title.text = dataset[position].NAME
			// Both branches set the check and the background, so a recycled row never keeps
			// another item's look.
			if (dataset[position].isSelect) {
				holder.done.visibility = View.VISIBLE
				holder.title.setBackgroundColor(getColor(R.color.lineClr))
			} else {
				holder.done.visibility = View.GONE
				holder.title.setBackgroundColor(getColor(R.color.white))
			}
		}
		
		override fun getItemCount(): Int {
			return dataset.size
		}
		
		/**
		 * Only the title text takes taps.
		 */
		inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
			val title: TextView
			val done: ImageView
			
			init {
				title = itemView.findViewById(R.id.evItemTitle)
				done = itemView.findViewById(R.id.done_check)
				title.setOnClickListener(this)
			}
			
			override fun onClick(view: View) {
				// With no callback, taps are ignored.
				if (callback == null) {
					return
				}
				// adapterPosition gives the row's current place in dataset, which may be a
				// filtered list.
				val position = adapterPosition
				if (view === title) {
					// Single selection: every flag is cleared, then the tapped item is flagged,
					// its ID is passed to the activity, and the whole list redraws.
					for (i in dataset.indices) {
						dataset[i].isSelect = false
					}
					dataset[position].isSelect = true
					callback!!.Helper_Click(dataset[position])
					notifyDataSetChanged()
					mRecycleView?.scrollToPosition(position)
				}
			}
		}
	}
	
}
