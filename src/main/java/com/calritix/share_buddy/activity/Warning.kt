/*
 * Shows one bundled HTML page, chosen by the integer "Data" extra, in a WebView under a toolbar
 * with an up arrow. Both the up arrow and the back key go through onBackPressed, which calls
 * DataFun.redirectPath with Constant.HOME before the normal back handling finishes the screen.
 */
package com.calritix.share_buddy.activity

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.calritix.share_buddy.R
import com.calritix.share_buddy.helper.Constant
import com.calritix.share_buddy.helper.DataFun

class Warning : AppCompatActivity()
{
    private var mContext: Context? = null
    private var mActivity: Activity? = null
    private var mActionBar: ActionBar? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.v3warning)

        mContext = this
        mActivity = this

        // toolbar
        val mToolbar = findViewById<View>(R.id.mToolbar) as Toolbar
        setSupportActionBar(mToolbar)

        mActionBar = supportActionBar
        mActionBar?.setDisplayHomeAsUpEnabled(true)
        // Null clears the title text, so the toolbar shows only the up arrow.
        mActionBar?.setTitle(null)

        // content: 5 = about, 6 = privacy, 7 = terms
        val intentData = intent.getIntExtra("Data", 0)

        // A missing extra reads as 0, and 0 or any value other than the three constants matches no
        // branch, so the WebView stays empty.
        when (intentData)
        {
            Constant.ABOUT -> findViewById<WebView>(R.id.message).loadUrl("file:///android_asset/about.html")
            Constant.PRIVACY -> findViewById<WebView>(R.id.message).loadUrl("file:///android_asset/privacy.html")
            Constant.CONDITIONS -> findViewById<WebView>(R.id.message).loadUrl("file:///android_asset/terms.html")
        }
    }

    override fun onSupportNavigateUp(): Boolean
    {
        // Up is routed through onBackPressed so both ways out take the same redirect.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onBackPressed()
    {
        DataFun.redirectPath(mContext!!, mActivity!!, Constant.HOME)
        super.onBackPressed()
    }
}
