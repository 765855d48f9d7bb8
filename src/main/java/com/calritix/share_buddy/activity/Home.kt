/*
 * The home screen activity: a navigation drawer whose items and header depend on sign-in state,
 * and a three-page ViewPager of one books fragment and two request fragments, each tab showing a
 * count. onCreate fills the drawer header, builds the pager and its adapter, selects the starting
 * page, and then checks for a pending update prompt. Page changes rebuild the visible fragment's
 * view and restyle the tabs, while tabCount, tabCountChange and updateTabData let other code
 * change counts or rebuild the request pages. A broadcast receiver, registered only between
 * onResume and onPause, reacts to update and notification messages. Options items route to adding
 * a book, toggle a stored grid flag, or open the notification screen.
 */
package com.calritix.share_buddy.activity

import android.annotation.TargetApi
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.valdesekamdem.library.mdtoast.MDToast
import com.calritix.share_buddy.R
import com.calritix.share_buddy.account.ChangePwd
import com.calritix.share_buddy.fragment.allBooks
import com.calritix.share_buddy.fragment.recivedRequests
import com.calritix.share_buddy.fragment.sendRequests
import com.calritix.share_buddy.helper.Api
import com.calritix.share_buddy.helper.Constant
import com.calritix.share_buddy.helper.DataFun
import com.calritix.share_buddy.helper.Log
import com.calritix.share_buddy.helper.Utility
import com.calritix.share_buddy.utility.Data
import java.io.File
import java.util.concurrent.TimeUnit

class Home : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Per-page counts, all starting at 0 and passed to addFragment in onCreate. countTab2 belongs
     * to page 1 (myRequests) and countTab3 to page 2 (requests), matching the order the pages are
     * added.
     */
    private var countTab1 = 0
    private var countTab2 = 0
    private var countTab3 = 0
    /**
     * Armed by the first back press and cleared by a delayed task 2 seconds later; a second press
     * while it is true exits.
     */
    private var backPress = false
    private var mActivity: Activity? = null
    private var mContext: Context? = null
    private var mAdapter: Data.PagerAdapter? = null
    /**
     * These stay null until onCreateOptionsMenu runs; onOptionsItemSelected matches items by
     * identity against them.
     */
    private var menuAdd: MenuItem? = null
    private var menuGrid: MenuItem? = null
    private var menuList: MenuItem? = null
    private var menuNotify: MenuItem? = null

    // Tab fragments
    private val books = allBooks()
    /**
     * Each fragment is created once with the activity, and updateView calls buildView on these
     * exact instances.
     */
    private val requests = recivedRequests()
    private val myRequests = sendRequests()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_home)
        mContext = this
        mActivity = this
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Starting page, default 0. It is applied at the end of onCreate, after the page listener
        // is attached, so a non-zero index also runs updateView and updateTab through
        // onPageSelected.
        val Index = intent.getIntExtra("index", 0)

        // Load drawer view
        val toggle = ActionBarDrawerToggle(
                mActivity,
                findViewById<DrawerLayout>(R.id.drawer_layout),
                findViewById<Toolbar>(R.id.toolbar),
                R.string.drawer_open,
                R.string.drawer_close)
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        findViewById<NavigationView>(R.id.nav_view).itemIconTintList = null
        // Signed-out users lose the profile, my-books, change-password and logout items; signed-in
        // users lose only sign-in.
        if (!Data.isSigned(mContext)) {
            findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_profile).isVisible = false
            findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_my_book).isVisible = false
            findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_change_pass).isVisible = false
            findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_logout).isVisible = false
        } else {
            findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_sign_in).isVisible = false
        }
        val header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        // Any exception while filling the header is logged and the rest of the header is left as
        // it was.
        try {
            val user = Data.GetUserData(mContext)
            if (Data.isSigned(mContext)) {
                header.findViewById<TextView>(R.id.navName).text = user.getUSER_NICKNAME().toString()
                header.findViewById<TextView>(R.id.navMAil).text = user.getUSER_EMAIL_ID().toString()
                val imageName = user.getUSER_IMAGE()?.toString()
                val myPath = user.getPATH()?.toString()
                // Local cache location of the profile picture under the "pic" directory; logout
                // deletes that directory.
                val userPic = Utility.getPath(mContext!!, "pic", imageName)
                // The cached file is preferred. Otherwise the picture is loaded from the remote
                // path and name joined directly (myPath "p/" and imageName "x.png" give
                // "p/x.png"), and a download into userPic starts, so a later onCreate can find the
                // local file.
                if (Utility.isExist(userPic) && !Data.isEmptyString(imageName)) {
                    Glide.with(mContext!!).load(File(userPic)).apply(RequestOptions.circleCropTransform()).into(header.findViewById<ImageView>(R.id.navDp))
                } else {
                    if (!Data.isEmptyString(myPath) && !Data.isEmptyString(imageName)) {
                        Glide.with(mContext!!).load("$myPath$imageName")
                                .apply(RequestOptions.circleCropTransform().error(R.drawable.ico_pro_pic))
                                .into(header.findViewById<ImageView>(R.id.navDp))
                        Api.Companion.DownloadFile(userPic, "$myPath$imageName").execute()
                    } else {
                        // With no usable path or image name, the launcher icon stands in for the
                        // picture.
                        Glide.with(mContext!!).load(R.mipmap.ic_launcher_round)
                                .apply(RequestOptions.circleCropTransform())
                                .into(header.findViewById<ImageView>(R.id.navDp))
                    }
                }
            } else {
                header.findViewById<TextView>(R.id.navName).setText(R.string.app_name)
                Glide.with(mContext!!).load(R.drawable.ico_pro_pic).apply(RequestOptions.circleCropTransform()).into(header.findViewById<ImageView>(R.id.navDp))
            }
        } catch (e: Exception) {
            Log.print(e)
        }

        // Load pagers
        findViewById<TabLayout>(R.id.home_tablayout).setupWithViewPager(findViewById<ViewPager>(R.id.home_pager))
        // A limit of 3 keeps all three pages alive while the user switches, so the fragments stay
        // attached.
        findViewById<ViewPager>(R.id.home_pager).offscreenPageLimit = 3
        mAdapter = Data.PagerAdapter(supportFragmentManager, mContext)
        // Insertion order fixes the page indexes (0 books, 1 myRequests, 2 requests), which
        // updateView, tabCount and tabCountChange rely on. The title strings do not follow the
        // same order: page 1 uses home_tab3.
        mAdapter?.addFragment(books, getString(R.string.home_tab1), countTab1)
        mAdapter?.addFragment(myRequests, getString(R.string.home_tab3), countTab2)
        mAdapter?.addFragment(requests, getString(R.string.home_tab2), countTab3)
        findViewById<ViewPager>(R.id.home_pager).adapter = mAdapter
        // Any failure while styling the tabs is ignored here.
        try {
            updateTab()
        } catch (e: Exception) {
        }
        findViewById<ViewPager>(R.id.home_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // Rebuilds the newly shown page's view, then restyles the tabs so the bold highlight
            // follows the selection.
            override fun onPageSelected(position: Int) {
                findViewById<ViewPager>(R.id.home_pager).currentItem = position
                updateView()
                updateTab()
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        findViewById<ViewPager>(R.id.home_pager).currentItem = Index
        checkUpdate()
    }

    private fun checkUpdate() {
        // The prompt appears only while the stored "update" constant is "YES". Both OK and cancel
        // store "NO", so it shows once per flag. A failure to open the store link is ignored.
        if ("YES" == Utility.getConstant(mContext, "update")) {
            Utility.appUpdate(mContext, object : Utility.Companion.AlertCallback {
                override fun onAlertOk() {
                    Utility.saveConstant(mContext, "update", "NO")
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.calritix.share_buddy")))
                    } catch (e: Exception) {
                    }
                }

                override fun onAlertCancel() {
                    Utility.saveConstant(mContext, "update", "NO")
                }
            })
        }
    }

    override fun onBackPressed() {
        // An open drawer is closed first. Otherwise the first press shows a toast and arms
        // backPress, and a second press within 2 seconds removes "Timestamp" and finishes every
        // activity in this task's affinity.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START) else if (!backPress) {
            backPress = true
            MDToast.makeText(mContext!!, getString(R.string.back_msg), MDToast.LENGTH_SHORT, 2).show()
            Handler().postDelayed({ backPress = false }, TimeUnit.SECONDS.toMillis(2L))
        } else {
            Utility.removeConstant(mContext, "Timestamp")
            ActivityCompat.finishAffinity(this)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.home, menu)
        menuAdd = menu.findItem(R.id.action_save)
        menuList = menu.findItem(R.id.action_list)
        menuGrid = menu.findItem(R.id.action_Grid)
        menuNotify = menu.findItem(R.id.action_notify)
        // The "Notify" constant is read as an integer, and any value above 0 gives the active
        // icon. A missing constant, or an SDK below 21, leaves or sets the plain icon.
        if (Build.VERSION.SDK_INT >= 21) {
            if (Utility.getConstant(mContext, "Notify") != null) {
                val notify = Utility.getConstant(mContext, "Notify")!!.toInt()
                if (notify > 0) {
                    menuNotify!!.setIcon(getDrawable(R.drawable.ic_notifications_active))
                } else {
                    menuNotify!!.setIcon(getDrawable(R.drawable.ic_notifications))
                }
            } else {
                menuNotify!!.setIcon(getDrawable(R.drawable.ic_notifications))
            }
        }
        // The grid flag is cleared each time the menu is built, and both the grid and list items
        // start hidden.
        Utility.removeConstant(mContext, "HOME_BOOK_GRID")
        menuGrid!!.isVisible = false
        menuList!!.isVisible = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // All branches fall through to the superclass call, so its result is what gets returned.
        if (item === menuAdd) {
            if (Data.isSigned(mContext)) {
                DataFun.redirectPath(mContext!!, mActivity!!, Constant.ADD_BOOK)
            } else {
                DataFun.redirectPath(mContext!!, mActivity!!, Constant.SIGN)
            }
        } else if (item === menuGrid) {
            Utility.saveConstant(mContext, "HOME_BOOK_GRID", "YES")
            menuGrid!!.isVisible = false
            menuList!!.isVisible = true
            updateView()
        } else if (item === menuList) {
            Utility.removeConstant(mContext, "HOME_BOOK_GRID")
            menuGrid!!.isVisible = true
            menuList!!.isVisible = false
            updateView()
        } else if (item === menuNotify) {
            // Home is finished after the notification screen starts.
            val intent = Intent(mContext, Notification::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Items that need sign-in fall to the last branch when signed out, as does any unmatched id,
     * and that branch asks the user to sign in. nav_add_book is not hidden for signed-out users,
     * so it reaches the prompt this way. The drawer is closed in every case.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.nav_sign_in) {
            DataFun.redirectPath(mContext!!, mActivity!!, Constant.SIGN)
        } else if (id == R.id.nav_profile && Data.isSigned(mContext)) {
            DataFun.redirectPath(mContext!!, mActivity!!, Constant.PROFILE)
        } else if (id == R.id.nav_my_book && Data.isSigned(mContext)) {
            DataFun.redirectPath(mContext!!, mActivity!!, Constant.MY_BOOK)
        } else if (id == R.id.nav_add_book && Data.isSigned(mContext)) {
            DataFun.redirectPath(mContext!!, mActivity!!, Constant.ADD_BOOK)
        } else if (id == R.id.nav_privacy) {
            DataFun.redirectPath(mContext!!, mActivity!!, Constant.PRIVACY)
        } else if (id == R.id.nav_terms) {
            DataFun.redirectPath(mContext!!, mActivity!!, Constant.CONDITIONS)
        } else if (id == R.id.nav_about) {
            DataFun.redirectPath(mContext!!, mActivity!!, Constant.ABOUT)
        } else if (id == R.id.nav_settings) {
            DataFun.redirectPath(mContext!!, mActivity!!, Constant.SETTINGS)
        } else if (id == R.id.nav_change_pass && Data.isSigned(mContext)) {
            val intent = Intent(mContext, ChangePwd::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
            finish()
        } else if (id == R.id.nav_logout && Data.isSigned(mContext)) {
            logout()
        } else confirmLogin()
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * OK goes to the sign-in screen; cancel does nothing.
     */
    private fun confirmLogin() {
        val msg = getString(R.string.confirm_login)
        Utility.appConfirm(mContext, msg, object : Utility.Companion.AlertCallback {
            override fun onAlertOk() {
                DataFun.redirectPath(mContext!!, mActivity!!, Constant.SIGN)
            }

            override fun onAlertCancel() {}
        })
    }

    /**
     * Removes the SIGN and USER constants and deletes the entries directly inside the images, data
     * and pic directories, then each directory itself. File.delete does not remove non-empty
     * subdirectories. It then restarts at Splash with CLEAR_TASK so no earlier screen stays on the
     * back stack. The progress indicator wraps this synchronous work on the main thread.
     */
    private fun logout() {
        Utility.progress(mContext!!, true)
        Utility.removeConstant(mContext, "SIGN")
        Utility.removeConstant(mContext, "USER")
        val imgPath = Utility.getPath(mContext!!, "images", null)
        val img = File(imgPath)
        if (img.isDirectory) {
            for (child in img.list()) File(img, child).delete()
            img.delete()
        }
        val dataPath = Utility.getPath(mContext!!, "data", null)
        val data = File(dataPath)
        if (data.isDirectory) {
            for (child in data.list()) File(data, child).delete()
            data.delete()
        }
        val userPath = Utility.getPath(mContext!!, "pic", null)
        val pics = File(userPath)
        if (pics.isDirectory) {
            for (child in pics.list()) File(pics, child).delete()
            pics.delete()
        }
        Utility.progress(mContext!!, false)
        val intent = Intent(this, Splash::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter()
        intentFilter.addAction("service_intent")
        // Registration here pairs with unregistration in onPause. The two must stay balanced,
        // because unregistering a receiver that is not registered throws IllegalArgumentException.
        mContext!!.registerReceiver(mMessageReceiver, intentFilter)
    }

    override fun onPause() {
        super.onPause()
        mContext!!.unregisterReceiver(mMessageReceiver)
    }

    /**
     * Switches on the "Data" extra. "FetchUpdate" reruns the update check, and "Notify" repeats
     * the icon logic of onCreateOptionsMenu, but only once the menu exists. Other values are
     * ignored.
     */
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val dataPassed = intent.getStringExtra("Data")
            if ("FetchUpdate" == dataPassed) {
                checkUpdate()
            } else if ("Notify" == dataPassed) {
                if (menuNotify != null) if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) if (Utility.getConstant(context, "Notify") != null) {
                    val notify = Utility.getConstant(context, "Notify")!!.toInt()
                    if (notify > 0) menuNotify!!.setIcon(getDrawable(R.drawable.ic_notifications_active)) else menuNotify!!.setIcon(getDrawable(R.drawable.ic_notifications))
                } else {
                    menuNotify!!.setIcon(getDrawable(R.drawable.ic_notifications))
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            // The result goes to every fragment in the adapter, not just the visible one. A
            // failure is logged under "Home" and stops delivery to the remaining fragments.
            for (pager in mAdapter!!.GetPagerSet()) pager.getFragment().onActivityResult(requestCode, resultCode, data)
        } catch (e: Exception) {
            Log.w("Home", e.message)
        }
    }

    private fun updateView() {
        val item = findViewById<ViewPager>(R.id.home_pager).currentItem
        // Indexes follow the addFragment order in onCreate; any other index rebuilds nothing.
        when (item) {
            0 -> books.buildView()
            1 -> myRequests.buildView()
            2 -> requests.buildView()
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun updateTab() {
        // For each tab, the adapter supplies a view from SetTabCount, and only the tab at the
        // current index gets bold white text. The !! on the pager size throws if the adapter is
        // missing, which callers catch.
        val item = findViewById<ViewPager>(R.id.home_pager).currentItem
        var Tab: View?
        val tabSize = mAdapter?.GetPagerSet()?.size!!
        for (i in 0 until tabSize) {
            Tab = mAdapter?.SetTabCount(i)
            val tv = Tab?.findViewById<TextView>(R.id.TabTitle)
            // Only the current tab's title is made bold and white. ContextCompat reads the colour
            // below API 23 too.
            if (i == item) {
                tv?.setTypeface(tv.typeface, Typeface.BOLD)
                tv?.setTextColor(ContextCompat.getColor(mContext!!, R.color.white))
            }
            // The custom view is cleared before the new one is set on the tab.
            findViewById<TabLayout>(R.id.home_tablayout).getTabAt(i)!!.customView = null
            findViewById<TabLayout>(R.id.home_tablayout).getTabAt(i)!!.customView = Tab
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun tabCount(tab: Int, count: Int) {
        try {
            when (tab) {
                0 -> countTab1 = count
                1 -> countTab2 = count
                2 -> countTab3 = count
            }
            mAdapter?.UpdateCount(tab, count)
            updateTab()
        } catch (e: Exception) {
        }
    }

    /**
     * Rebuilds only the two request pages; the books page is left as it is.
     */
    fun updateTabData() {
        myRequests.buildView()
        requests.buildView()
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun tabCountChange(tab: Int) {
        try {
            when (tab) {
                0 -> countTab1 -= 1
                1 -> countTab2 -= 1
                2 -> countTab3 -= 1
            }
            when (tab) {
                0 -> mAdapter?.UpdateCount(tab, countTab1)
                1 -> mAdapter?.UpdateCount(tab, countTab2)
                2 -> mAdapter?.UpdateCount(tab, countTab3)
                else -> mAdapter?.UpdateCount(tab, 0)
            }
            updateTab()
        } catch (e: Exception) {
        }
    }

    companion object {
        private const val TAG = "Home"
    }
}
