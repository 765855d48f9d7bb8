/*
 * Hosts a user's book lists as three fragment tabs in a ViewPager, with a TabLayout whose headers
 * show a count for each tab. onCreate registers the fragments in the order 0, 1, 2. That index is
 * shared by the static count fields, TabCount, TabCountChange and UpdateView. The pager, tab
 * layout, adapter and context are static, which lets the static TabCount and TabCountChange reach
 * them; those calls only do anything after onCreate has set the statics, and their exceptions are
 * swallowed. Results from the add-book screen are forwarded to every fragment.
 */
package com.calritix.share_buddy.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.fragment.OwnBooks;
import com.calritix.share_buddy.fragment.borrowedBooks;
import com.calritix.share_buddy.fragment.sharedBooks;
import com.calritix.share_buddy.helper.Constant;
import com.calritix.share_buddy.helper.DataFun;
import com.calritix.share_buddy.helper.Utility;
import com.calritix.share_buddy.models.mHelper;
import com.calritix.share_buddy.newBook.NewBook1;
import com.calritix.share_buddy.utility.Data;

public class Books extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static references outlive this activity instance until the next onCreate overwrites them.
     */
    @SuppressLint("StaticFieldLeak")
    private static ViewPager viewPager;
    @SuppressLint("StaticFieldLeak")
    private static Context mContext;
    @SuppressLint("StaticFieldLeak")
    private static TabLayout tabLayout;
    /**
     * The counts are static, so they persist across activity instances in the same process and
     * seed the headers in onCreate before any fragment reports a new value.
     */
    private static int CountTab1;
    private static int CountTab2;
    private static int CountTab3;
    private ActionBar mActionBar;
    /**
     * The three fragment instances live as long as the activity; UpdateView calls buildView on
     * whichever one is selected.
     */
    private OwnBooks MyBook = new OwnBooks();
    private borrowedBooks BorrowBook = new borrowedBooks();
    private sharedBooks SharedBook = new sharedBooks();
    private Activity mActivity;
    private MenuItem MenuAdd, MenuList, MenuGrid;
    private com.google.android.material.floatingactionbutton.FloatingActionButton add_book;
    private static com.calritix.share_buddy.utility.Data.PagerAdapter mAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_books);

        mContext = this;
        mActivity = this;
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);


        add_book = findViewById(R.id.ActionButton);
        add_book.setOnClickListener(this);

        viewPager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        // With three pages, a limit of 3 keeps every tab's fragment alive while the user swipes.
        viewPager.setOffscreenPageLimit(3);
        mAdapter = new Data.PagerAdapter(this.getSupportFragmentManager(), mContext);
        // The counts passed here are whatever the static fields last held, which is 0 in a fresh
        // process.
        mAdapter.addFragment(MyBook, "My Books", CountTab1);        //0
        mAdapter.addFragment(BorrowBook, "Borrowed Books", CountTab2);//1
        mAdapter.addFragment(SharedBook, "Shared Books", CountTab3);//2
        viewPager.setAdapter(mAdapter);
        // Styles the headers once so the initially selected tab is already bold before any swipe.
        UpdateTab();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                viewPager.setCurrentItem(position);
                // On each page change the newly shown fragment rebuilds its list. Then all headers
                // are rebuilt so the bold white style moves to the new tab.
                UpdateView();
                UpdateTab();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        MenuAdd = menu.findItem(R.id.action_save);
        MenuAdd.setVisible(false);
        MenuList = menu.findItem(R.id.action_list);
        MenuGrid = menu.findItem(R.id.action_Grid);
        // A stored MY_BOOK_GRID value decides which of the list/grid toggle items is offered.
        if (Utility.Companion.getConstant(mContext, "MY_BOOK_GRID") == null) {
            MenuGrid.setVisible(true);
            MenuList.setVisible(false);
        } else {
            MenuGrid.setVisible(false);
            MenuList.setVisible(true);
        }
        // The value is cleared right after it is read and both toggle items end hidden, so the
        // menu shows neither toggle.
        Utility.Companion.removeConstant(mContext, "MY_BOOK_GRID");
        MenuGrid.setVisible(false);
        MenuList.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Any menu selection clears the stored layout value, hides both toggles and rebuilds the
        // current tab before the default handling runs.
        Utility.Companion.removeConstant(mContext, "MY_BOOK_GRID");
        MenuGrid.setVisible(false);
        MenuList.setVisible(false);
        UpdateView();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up is routed through onBackPressed, so both leave by the same home redirect.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Instead of finishing normally, back navigation is handed to DataFun with Constant.HOME
        // as the target.
        DataFun.Companion.redirectPath(mContext, mActivity, Constant.HOME);
    }

    @Override
    public void onClick(View v) {
        if (v == add_book) {
            // Request code 3 comes back through onActivityResult, which hands it to the fragments.
            startActivityForResult(new Intent(mContext, NewBook1.class), 3);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each registered fragment receives every result and must filter by requestCode itself;
        // super is not called here.
        for (mHelper.Pager p :
                mAdapter.GetPagerSet()) {
            p.getFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Rebuilds every tab header from the adapter. Only the selected tab is restyled bold and
     * white; the others keep the fresh view's default style. ContextCompat reads the colour
     * below API 23 too.
     */
    @TargetApi(23)
    private static void UpdateTab() {
        int selected = viewPager.getCurrentItem();
        for (int i = 0; i < mAdapter.GetPagerSet().size(); i++) {
            // SetTabCount builds a header view for index i from the adapter's stored title and
            // count.
            View tab = mAdapter.SetTabCount(i);
            TextView text = tab.findViewById(R.id.TabTitle);
            if (i == selected) {
                text.setTypeface(text.getTypeface(), Typeface.BOLD);
                text.setTextColor(ContextCompat.getColor(mContext, R.color.white));
            }
            // Clearing the custom view first detaches the old header before the rebuilt one is
            // attached.
            tabLayout.getTabAt(i).setCustomView(null);
            tabLayout.getTabAt(i).setCustomView(tab);
        }
    }

    /**
     * Records a new count for tab 0, 1 or 2, pushes it to the adapter and restyles the headers.
     * For example, TabCount(1, 5) sets CountTab2 to 5, and tab 1's header then shows 5. Any other
     * index skips the fields but still reaches the adapter. Any exception, such as a null adapter
     * before onCreate, is ignored.
     */
    @TargetApi(23)
    public static void TabCount(int tab, int count) {
        try {
            if (tab == 0) {
                CountTab1 = count;
            } else if (tab == 1) {
                CountTab2 = count;
            } else if (tab == 2) {
                CountTab3 = count;
            }
            mAdapter.UpdateCount(tab, count);
            UpdateTab();
        } catch (Exception ignored) {
        }
    }

    /**
     * Decrements the stored count for tab 0, 1 or 2 and shows the result; for example, a CountTab3
     * of 4 becomes 3. There is no floor, so 0 becomes -1. For any other index, count stays 0 and
     * the adapter is told 0 for that index. Exceptions are ignored as in TabCount.
     */
    @TargetApi(23)
    public static void TabCountChange(int tab) {
        int count = 0;
        try {
            if (tab == 0) {
                CountTab1--;
                count = CountTab1;
            } else if (tab == 1) {
                CountTab2--;
                count = CountTab2;
            } else if (tab == 2) {
                CountTab3--;
                count = CountTab3;
            }
            mAdapter.UpdateCount(tab, count);
            UpdateTab();
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds only the fragment at the current pager position; a position beyond 2 does nothing.
     */
    private void UpdateView() {
        int selected = viewPager.getCurrentItem();
        if (selected == 0) {
            MyBook.buildView();
        } else if (selected == 1) {
            BorrowBook.buildView();
        } else if (selected == 2) {
            SharedBook.buildView();
        }
    }
}
