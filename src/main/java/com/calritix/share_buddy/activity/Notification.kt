/*
 * Shows the signed-in user's notifications as a paged list. It loads more rows as the user
 * scrolls, and it reloads from the start on swipe-refresh or on a broadcast. getData posts the
 * user id, offset and page size to the server. Its callback stores the server path and hands the
 * parsed page to updateView, which replaces or extends dataSet through ListAdapter. dataSet is the
 * single list the adapter binds from and the reply button reads. The onFetch flag stops the scroll
 * listener from asking for another page while one is pending. Rows pick their layout from the
 * parent id, and cover images come from a local file or from the server.
 */
package com.calritix.share_buddy.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.calritix.share_buddy.R
import com.calritix.share_buddy.helper.Api
import com.calritix.share_buddy.helper.Constant
import com.calritix.share_buddy.helper.DataFun
import com.calritix.share_buddy.helper.Log
import com.calritix.share_buddy.helper.Utility
import com.calritix.share_buddy.models.dcNotify
import com.calritix.share_buddy.models.mUser
import com.calritix.share_buddy.notification.ReplayMessage
import com.calritix.share_buddy.utility.Data
import com.calritix.share_buddy.utility.dcApi
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import java.util.ArrayList
import java.util.HashMap

/**
 * Acts as its own swipe-refresh listener, and onRefresh always reloads from offset 0.
 */
class Notification : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set to the activity in onCreate; the many !! uses below rely on onCreate having run first.
     */
    var mContext: Context? = null
    private var mAdapter: ListAdapter? = null
    private var mRecycleView: RecyclerView? = null
    private var mActionBar: ActionBar? = null
    private var mLayoutManager: LinearLayoutManager? = null
    /**
     * True while a scroll-triggered page is pending or paging has stopped; onCreate and refresh
     * never set it.
     */
    private var onFetch = false
    /**
     * Backing list shared by the adapter and updateView: updateView clears it for a reload, and
     * the adapter's two setters append to it.
     */
    var dataSet: ArrayList<dcNotify> = ArrayList()
    /**
     * The same request code is used for both overlay-settings launches, the one in onCreate and
     * the one from the reply button.
     */
    val overlayRequestCode = 4524

    /**
     * Reloads the first page when a broadcast caught while registered in onResume carries the
     * extra "Data" equal to "Notify"; any other value is ignored.
     */
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val data = intent.getStringExtra("Data")
            if ("Notify" == data) {
                getData(0)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.notifylist)

        mContext = this

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        mActionBar = this.supportActionBar
        mActionBar!!.setDisplayHomeAsUpEnabled(true)
        mActionBar!!.title = getString(R.string.nofifications)

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener(this)

        mRecycleView = findViewById<RecyclerView>(R.id.mRecycler) // View object
        mLayoutManager = LinearLayoutManager(mContext)
        mAdapter = ListAdapter()

        mRecycleView?.setLayoutManager(mLayoutManager)
        mRecycleView?.setAdapter(mAdapter)

        mRecycleView?.addOnScrollListener(scrollListner)

        // Writes "0" under the "Notify" key each time this screen is created.
        Utility.saveConstant(this, "Notify", "0")

        // Overlay permission is only checked from Android M on. If it is missing, the system
        // settings screen for this package opens, and loading still continues below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {

                intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )

                startActivityForResult(intent, overlayRequestCode)
            }
        }

        getData(0)
    }

    /**
     * Up navigation goes through onBackPressed, so both lead to Home.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        val intent = Intent(mContext, Home::class.java)
        // CLEAR_TASK together with NEW_TASK clears the current task, so Home starts as its only
        // activity, and finish then closes this screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        finish()
    }

    /**
     * Shows the progress bar, then asks for NOTIFY_LIMIT rows starting at offset for the stored
     * user. Offset 0 means a full reload; any other offset is the current item count passed by the
     * scroll listener.
     */
    private fun getData(offset: Int) {
        (findViewById<MaterialProgressBar>(R.id.progressbar)).visibility = View.VISIBLE

        val requestBody = HashMap<String, String>()

        val user: mUser = Data.GetUserData(mContext)
        requestBody["user_id"] = user.getUSER_ID().toString()
        requestBody["offset"] = offset.toString()
        requestBody["limit"] = Constant.NOTIFY_LIMIT.toString()

        Api.apiPostFetch(
            mContext, "request", "get_notification", requestBody,
            object : Api.Companion.ApiResponse {
                override fun onSuccess(data: dcApi) {
                    (findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)).isRefreshing = false
                    (findViewById<MaterialProgressBar>(R.id.progressbar)).visibility = View.GONE

                    // Saved whenever the server sends it, so onBindViewHolder can build image URLs
                    // from it.
                    val serverPath = data.getServerPath()
                    if (serverPath != null) {
                        Utility.saveConstant(mContext, "ServerPath", serverPath)
                    }

                    if ("Success" == data.getStatus()) {
                        val list = Data.json2NotifyList(data.data)
                        updateView(list, offset)
                    } else {
                        // A non-success status on the first page shows the empty state. On a later
                        // page it leaves the list and onFetch as they are.
                        if (offset == 0) {
                            updateView(ArrayList<dcNotify>(), offset)
                        }
                    }
                }

                override fun onFail(error: String?) {
                    (findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)).isRefreshing = false
                    (findViewById<MaterialProgressBar>(R.id.progressbar)).visibility = View.GONE
                    // A failed page may be asked for again by scrolling.
                    onFetch = false

                    DataFun.showToast(
                        mContext!!,
                        "Error",
                        getString(R.string.connection_failed)
                    )
                }
            })
    }

    /**
     * With a page size of 15, a first load of 15 rows clears and refills dataSet. A second page of
     * 15 at offset 15 is inserted at index 15, giving 30 rows.
     */
    private fun updateView(newData: ArrayList<dcNotify>, offset: Int) {
        (findViewById<TextView>(R.id.NotifyNoData)).visibility = View.GONE

        if (newData.size > 0) {
            if (offset > 0) {
                // Inserts at index offset, which the scroll listener sets to the current item
                // count, so the page lands at the end of the list.
                mAdapter?.setItemRangeChanged(offset, newData)
            } else {
                dataSet.clear()
                mAdapter?.setDataSetChange(newData)
            }
        } else {
            // An empty later page changes nothing, while an empty first page clears the list and
            // shows the no-data text.
            if (offset == 0) {
                dataSet.clear()
                (findViewById<TextView>(R.id.NotifyNoData)).visibility = View.VISIBLE
                mAdapter?.setDataSetChange(newData)
            }
        }

        if (newData.size == Constant.NOTIFY_LIMIT)
            onFetch = false

        if ((findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)) != null) {
            (findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)).isRefreshing = false
        }
    }

    override fun onRefresh() {
        getData(0)
    }

    /**
     * Registering here and unregistering in onPause keeps the receiver live only in the
     * foreground. The two calls must stay paired, since unregisterReceiver throws for a receiver
     * that is not registered.
     */
    override fun onResume() {
        super.onResume()

        val intentFilter = IntentFilter()
        intentFilter.addAction("service_intent")

        mContext!!.registerReceiver(mMessageReceiver, intentFilter)
    }

    override fun onPause() {
        super.onPause()
        mContext!!.unregisterReceiver(mMessageReceiver)
    }

    private val scrollListner: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            // Both values are nullable only because of the safe calls; the !! below relies on
            // mLayoutManager being set in onCreate.
            val totalItemCount: Int? = mLayoutManager?.getItemCount()
            val firstVisibleItem: Int? = mLayoutManager?.findFirstVisibleItemPosition()
            val visibleThreshold = Constant.NOTIFY_SCROLL_LIMIT

            // totalItemCount holds the layout manager's total item count, not the number of
            // visible rows. Loading starts once the first visible row is within 10 of the end.
            // With 15 items, row 5 becoming first (5 >= 15 - 10) fetches the next page at offset
            // 15.
            if (firstVisibleItem!! >= totalItemCount!! - visibleThreshold) {
                // Fewer rows than one page means the first page was already short, so no further
                // page is requested.
                if (totalItemCount >= Constant.NOTIFY_LIMIT) {
                    // onFetch blocks repeat requests while scrolling continues. updateView clears
                    // it only when a full page of 15 arrives, and a failed request clears it. A
                    // short page therefore stops paging until a refresh returns a full page.
                    if (!onFetch) {
                        onFetch = true
                        getData(totalItemCount!!)
                    }
                }
            }
        }
    }

    /**
     * Inner class, so it reads the activity's dataSet, mContext and layoutInflater directly.
     */
    inner class ListAdapter : RecyclerView.Adapter<ListAdapter.ViewHolder>() {
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var notifyTitle: TextView = itemView.findViewById<TextView>(R.id.notifyTitle)
            var notifyMessage: TextView = itemView.findViewById(R.id.notifyMessage)
            var notifyTime: TextView = itemView.findViewById(R.id.notifyTime)
            var replayMessage: TextView = itemView.findViewById(R.id.replayMessage)
            var parentMessage: TextView = itemView.findViewById(R.id.parent_message)
            var notifyCover: ImageView = itemView.findViewById(R.id.notifyCover)

            init {
                replayMessage.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Without overlay permission a tap only reopens the settings screen. With
                        // it, the row's sender, message, request number and notification id go to
                        // the ReplayMessage service.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this@Notification)) {
                            this@Notification.intent = Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + this@Notification.packageName)
                            )
                            this@Notification.startActivityForResult(
                                this@Notification.intent,
                                overlayRequestCode
                            )
                        } else {
                            val intent = Intent(this@Notification.mContext, ReplayMessage::class.java)
                            // getAdapterPosition is read at click time, so it reflects rows
                            // inserted after this holder was bound.
                            intent.putExtra("notifyUserId", dataSet[getAdapterPosition()].getSEND_BY())
                            intent.putExtra("notifyMessage", dataSet[getAdapterPosition()].getMESSAGE())
                            intent.putExtra("notifyRequestNumber", dataSet[getAdapterPosition()].getREQUEST_NUMBER())
                            intent.putExtra("notify_id", dataSet[getAdapterPosition()].getNOTIFICATION_ID())
                            this@Notification.startService(intent)
                        }
                    }
                })
            }
        }

        /**
         * The parent id doubles as view type: 0 selects card_notify, and any other value, e.g. 37,
         * selects card_replay_notify. Each distinct parent id gets its own recycling pool.
         */
        override fun getItemViewType(position: Int): Int {
            return dataSet[position].getPARENT_ID()
        }

        /**
         * Appends rather than replaces; updateView clears dataSet before calling this for a
         * reload. Exceptions are logged and not rethrown.
         */
        fun setDataSetChange(newData: ArrayList<dcNotify>) {
            try {
                dataSet.addAll(newData)
                notifyDataSetChanged()
            } catch (e: Exception) {
                Log.print(e)
            }
        }

        /**
         * Notifies only the inserted range, so existing rows are not rebound. If position is past
         * the list size, addAll throws and the catch logs it.
         */
        fun setItemRangeChanged(position: Int, newData: ArrayList<dcNotify>) {
            try {
                dataSet.addAll(position, newData)
                notifyItemRangeInserted(position, newData.size)
            } catch (e: Exception) {
                Log.print(e)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // card_replay_notify is inflated first and replaced when viewType is 0.
            var v = layoutInflater.inflate(R.layout.card_replay_notify, parent, false) as ConstraintLayout
            if (viewType == 0) {
                v = layoutInflater.inflate(R.layout.card_notify, parent, false) as ConstraintLayout
            }
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.notifyTitle.text = dataSet[position].getTITLE()
            holder.notifyMessage.text = dataSet[position].getMESSAGE()
            holder.parentMessage.text = dataSet[position].getPARENT_MESSAGE()
            holder.notifyTime.text = Data.getTimeAgo(dataSet[position].getCREATED_ON())

            // Hidden first because holders are reused. Only unanswered items show the button: type
            // 2 gets the reply text and type 1 the send-message text.
            holder.replayMessage.visibility = View.GONE
            val data = dataSet[position]
            if (data.getTYPE() == 2 && data.getIS_REPLAY() == 0) {
                holder.replayMessage.text = getString(R.string.replay)
                holder.replayMessage.visibility = View.VISIBLE
            } else {
                if (data.getTYPE() == 1 && data.getIS_REPLAY() == 0) {
                    holder.replayMessage.text = getString(R.string.send_message)
                    holder.replayMessage.visibility = View.VISIBLE
                }
            }

            val MEDIA_NAME = dataSet[position].getMEDIA_NAME()
            if (MEDIA_NAME != null) {
                val serverPath = Utility.getConstant(
                    mContext,
                    "ServerPath"
                )
                val filePath = Utility.getPath(
                    mContext!!,
                    "images", MEDIA_NAME
                )

                // A local copy wins. Otherwise the image loads from serverPath plus the media
                // name, falls back to no_cover on error, and DownloadFile saves it to filePath so
                // later binds find it locally. With no local file and no saved server path, no
                // image load is made here.
                if (Utility.isExist(filePath)) {
                    Glide.with(mContext!!).load(filePath).into(holder.notifyCover)
                } else if (serverPath != null) {
                    val option = RequestOptions().error(R.drawable.no_cover) // Image shown when loading fails
                    Glide.with(mContext!!).load(serverPath + MEDIA_NAME).apply(option)
                        .into(holder.notifyCover)

                    Api.Companion.DownloadFile(
                        filePath,
                        serverPath + MEDIA_NAME
                    ).execute()
                }
            } else {
                // Rows without a media name show no_cover.
                Glide.with(mContext!!).load(R.drawable.no_cover).into(holder.notifyCover)
            }
        }

        override fun getItemCount(): Int {
            // Counts every row in dataSet, including rows appended by paging.
            return dataSet.size
        }
    }
}
