/*
 * Shows one book, fetched from the server by the id in the launching intent, and lets a signed-in
 * user other than its owner send or cancel a request for it. onCreate reads the id and list index,
 * hides both action buttons and calls GetBookData when a connection is reported. A successful
 * fetch replaces mBook, and setView fills the header, cover, buttons and the info/review tabs.
 * Request and cancel both go through ConfirmRequest to SendRequest, whose success triggers a fresh
 * GetBookData so the screen reflects the new request state. Back returns the list index, with
 * RESULT_OK only once a load has succeeded.
 */
package com.calritix.share_buddy.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.calritix.share_buddy.Dialogs.RequestDialog;
import com.calritix.share_buddy.Interface.iClickAlert;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.account.Signin;
import com.calritix.share_buddy.fragment.DetailsInfo;
import com.calritix.share_buddy.fragment.DetailsReview;
import com.calritix.share_buddy.helper.Api;
import com.calritix.share_buddy.helper.ApiFun;
import com.calritix.share_buddy.helper.Constant;
import com.calritix.share_buddy.helper.DataFun;
import com.calritix.share_buddy.helper.Utility;
import com.calritix.share_buddy.models.mBook;
import com.calritix.share_buddy.models.mUser;
import com.calritix.share_buddy.utility.Data;
import com.calritix.share_buddy.utility.dcApi;

import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Details extends AppCompatActivity implements View.OnClickListener {

    /**
     * Separator placed between string resources and book values in the detail lines.
     */
    private final static String space = " ";
    private ActionBar mActionBar;
    private Context mContext;
    private TabLayout tabLayout;
    private RelativeLayout LayoutLoader;
    private String TAG = "Details";
    private Data.PagerAdapter mAdapter;
    private Button ActionRequest, ActionCancel;
    private ImageView iv_cover;
    private TextView tv_author, tv_edition, tv_language, tv_publisher, tv_subject;
    private ViewPager viewPager;
    /**
     * Tab fragments are created once; setView hands them the current book and review data before
     * the adapter is rebuilt.
     */
    private final DetailsInfo info = new DetailsInfo();
    private final DetailsReview review = new DetailsReview();
    private mBook mBook = new mBook();
    /**
     * RequestStatus is copied from each loaded book; Book_Id and BookIndex come from the intent.
     */
    private int RequestStatus, Book_Id, BookIndex;
    private FragmentManager manager;
    private mUser UserData = new mUser();
    /**
     * One dialog instance serves every request; ConfirmRequest removes any copy registered under
     * TagRequest before showing it.
     */
    private RequestDialog requestDialog = new RequestDialog();
    /**
     * Starts at 0, which equals Activity.RESULT_CANCELED, and becomes RESULT_OK once setView runs.
     */
    private int ActivityResult = 0;
    private String TagRequest = "requestDialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_details);
        mContext = this;
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);

        // Kept for ConfirmRequest and for finding a restored request dialog by TagRequest.
        manager = getSupportFragmentManager();
        // A request dialog restored after a configuration change reports its choice here again.
        if (manager.findFragmentByTag(TagRequest) instanceof RequestDialog) {
            ((RequestDialog) manager.findFragmentByTag(TagRequest)).setClickCallback(new iClickAlert() {
                @Override
                public void On_Ok() {
                    SendRequest(Constant.REQ_REQUEST);
                }

                @Override
                public void On_cancel() {
                }
            });
        }

        // Read once; setView compares its id with the book owner's id to choose the buttons.
        UserData = Data.GetUserData(mContext);

        Intent intent = getIntent();
        // Missing extras default to 0. The index is only echoed back to the caller in
        // onBackPressed.
        Book_Id = intent.getIntExtra("id", 0);
        BookIndex = intent.getIntExtra("index", 0);

        LayoutLoader = findViewById(R.id.loader_layout);

        ActionRequest = findViewById(R.id.ActionRequest);
        ActionCancel = findViewById(R.id.ActionCancel);
        ActionRequest.setOnClickListener(this);
        ActionCancel.setOnClickListener(this);

        // Both buttons stay hidden until a fetched book decides which one applies.
        ActionRequest.setVisibility(View.GONE);
        ActionCancel.setVisibility(View.GONE);

        // Without a reported connection no book is fetched and the buttons stay hidden.
        if (Utility.Companion.isConnected(mContext, ActionRequest)) {
            GetBookData(Book_Id);
        }
    }

    /**
     * Shows the loader and posts book_id and the current user id to the book/get_book endpoint. On
     * a Success status, compared case-insensitively, the payload becomes mBook and setView redraws
     * the screen. Any other status, or a failure, only hides the loader and leaves the previous
     * data shown.
     */
    private void GetBookData(final int Id) {
        LayoutLoader.setVisibility((View.VISIBLE));
        HashMap<String, String> value = new HashMap<>();
        value.put("book_id", String.valueOf(Id));
        // The user id is read afresh here rather than taken from the cached UserData.
        value.put("user_id", String.valueOf(Data.GetUserData(mContext).getUSER_ID()));
        Api.Companion.apiPostFetch(mContext, "book",
                "get_book", value, new Api.Companion.ApiResponse() {
                    @Override
                    public void onSuccess(@NotNull dcApi api) {
                        LayoutLoader.setVisibility(View.GONE);
                        if ("Success".equalsIgnoreCase(api.getStatus())) {
                            mBook = Data.to_mBook(api.getData());
                            setView();
                        }
                    }

                    @Override
                    public void onFail(@Nullable String message) {
                        LayoutLoader.setVisibility(View.GONE);
                    }
                });
    }

    private void setView() {
        // From the first successful load on, back reports RESULT_OK.
        ActivityResult = Activity.RESULT_OK;

        RequestStatus = mBook.getREQUEST_STATUS();

        mActionBar.setTitle(mBook.getBOOK_NAME());
        if (!Data.isEmptyString(mBook.getBOOK_LANGUAGE_NAME())) {
            mActionBar.setTitle(mBook.getBOOK_LANGUAGE_NAME());
        }
        info.setBook(mBook);
        review.setReview(mBook.getReview());

        // setView runs again after every request change, so both buttons are reset before one is
        // chosen. The owner sees neither; another user sees Cancel when the book carries a request
        // number and Request otherwise.
        ActionCancel.setVisibility(View.GONE);
        ActionRequest.setVisibility(View.GONE);
        if (UserData.getUSER_ID() != mBook.getUSER_ID()) {
            if (mBook.getREQUEST_NUMBER() != null) {
                ActionCancel.setVisibility(View.VISIBLE);
            } else {
                ActionRequest.setVisibility(View.VISIBLE);
            }
        }

        // Header views and the cover click listener are bound only once data exists, so tapping
        // the cover does nothing before a load.
        iv_cover = findViewById(R.id.book_cover);
        tv_author = findViewById(R.id.book_author);
        tv_edition = findViewById(R.id.book_edition);
        tv_publisher = findViewById(R.id.book_publish);
        tv_language = findViewById(R.id.book_language);
        tv_subject = findViewById(R.id.book_subject);
        iv_cover.setOnClickListener(this);

        String mAuthor = mBook.getBOOK_AUTHOR();
        String mEdition = mBook.getBOOK_EDITION();
        String mPublish = mBook.getBOOK_PUBLISHER();
        // Subject and language arrive as ids and are turned into display text through the lists
        // named Subject and Language.
        int mSubject = mBook.getBOOK_SUBJECT();
        int mLanguage = mBook.getBOOK_LANGUAGE();

        String subject = Data.GetListData(mContext, "Subject", mSubject);
        String Language = Data.GetListData(mContext, "Language", mLanguage);

        // Each line is filled and shown only for a non-empty value; otherwise it keeps its layout
        // visibility. For an author X, the text is the written_by string, a space, then X.
        if (!Data.isEmptyString(mAuthor)) {
            tv_author.setText(mContext.getString(R.string.written_by) + space + mAuthor);
            tv_author.setVisibility(View.VISIBLE);
        }
        if (!Data.isEmptyString(mEdition)) {
            tv_edition.setText(mEdition + space + mContext.getString(R.string.edition_of));
            tv_edition.setVisibility(View.VISIBLE);
        }
        if (!Data.isEmptyString(mPublish)) {
            tv_publisher.setText(mContext.getString(R.string.published_by) + space + mPublish);
            tv_publisher.setVisibility(View.VISIBLE);
        }
        if (!Data.isEmptyString(Language)) {
            tv_language.setText(getString(R.string.written_in) + space + Language);
            tv_language.setVisibility(View.VISIBLE);
        }
        if (!Data.isEmptyString(subject)) {
            tv_subject.setText(subject);
            tv_subject.setVisibility(View.VISIBLE);
        }

        // The first file name is the cover. A copy under images is used when it exists. Otherwise
        // the image loads from the server path plus the name and is downloaded to that local path,
        // so later views find it. With no server path and no local copy nothing is loaded; an
        // empty name or an empty file list shows no_cover.
        ArrayList<String> mFiles = mBook.getFiles();
        if (mFiles != null && mFiles.size() > 0) {
            String serverPath = Utility.Companion.getConstant(mContext, "ServerPath");
            String cover = mFiles.get(0);
            String coverPath = Utility.Companion.getPath(mContext, "images", cover);
            if (cover != null && !cover.isEmpty()) {
                if (Utility.Companion.isExist(coverPath)) {
                    Glide.with(mContext).load(coverPath).into(iv_cover);
                } else if (serverPath != null) {
                    Glide.with(mContext).load(serverPath + cover).into(iv_cover);
                    new Api.Companion.DownloadFile(coverPath, serverPath + cover).execute();
                }
            } else {
                Glide.with(mContext).load(R.drawable.no_cover).into(iv_cover);
            }
        } else {
            Glide.with(mContext).load(R.drawable.no_cover).into(iv_cover);
        }

        // The pager and its adapter are built anew on every setView, so each refetch installs a
        // new adapter with the info tab first and reviews second.
        viewPager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(viewPager);
        mAdapter = new Data.PagerAdapter(getSupportFragmentManager(), mContext);
        mAdapter.addFragment(info, getString(R.string.book_tab1), 0);
        mAdapter.addFragment(review, getString(R.string.book_tab2), 1);
        viewPager.setAdapter(mAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                viewPager.setCurrentItem(position, false);
            }
        });

        LayoutLoader.setVisibility(View.GONE);
    }

    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        // Echoes the index from the launching intent together with ActivityResult, which is
        // RESULT_OK only after a successful load.
        returnIntent.putExtra("index", BookIndex);
        setResult(ActivityResult, returnIntent);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == ActionRequest) {
            // Without sign-in, both buttons open Signin and close this screen, so the book is
            // fetched again if the screen is reopened.
            if (Data.isSigned(mContext)) {
                ConfirmRequest(Constant.REQ_REQUEST);
            } else {
                startActivity(new Intent(mContext, Signin.class));
                finish();
            }
        } else if (v == ActionCancel) {
            if (Data.isSigned(mContext)) {
                ConfirmRequest(Constant.REQ_CANCEL);
            } else {
                startActivity(new Intent(mContext, Signin.class));
                finish();
            }
        } else if (v == iv_cover) {
            // The file list goes to FileView under the key Data, the same key FileView reads.
            ArrayList<String> files = mBook.getFiles();
            if (files != null && files.size() > 0) {
                Intent intent = new Intent(mContext, FileView.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("Data", files);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    /**
     * The request type opens the shared RequestDialog for this book. Any other type, such as
     * cancel, asks for confirmation with the confirm_cancel text. On both paths SendRequest runs
     * only on the positive answer.
     */
    private void ConfirmRequest(final int requestType) {
        if (requestType == Constant.REQ_REQUEST) {
            // Drops any dialog still registered under the tag so only one copy of the shared
            // instance is attached.
            Fragment previousView = manager.findFragmentByTag(TagRequest);
            if (previousView != null) {
                manager.beginTransaction().remove(previousView).commit();
            }
            requestDialog.setBook_Id(Book_Id);
            requestDialog.setClickCallback(new iClickAlert() {
                @Override
                public void On_Ok() {
                    SendRequest(requestType);
                }

                @Override
                public void On_cancel() {
                }
            });
            requestDialog.show(manager, TagRequest);
        } else {
            Utility.Companion.appConfirm(mContext, getString(R.string.confirm_cancel), new Utility.Companion.AlertCallback() {
                @Override
                public void onAlertOk() {
                    SendRequest(requestType);
                }

                @Override
                public void onAlertCancel() {
                }
            });
        }
    }

    /**
     * Posts the change using the current book's request number, its id and the type. Success hides
     * the loader, reloads the book so setView resets the buttons, and toasts the server's status
     * and message. onFailed toasts the server's reply; onError shows a generic connection_failed
     * message.
     */
    void SendRequest(final int requestType) {
        LayoutLoader.setVisibility(View.VISIBLE);
        ApiFun.Companion.updateRequest(mContext, mBook.getREQUEST_NUMBER(),
                mBook.getBOOK_ID(), requestType,
                new ApiFun.Callback() {
                    @Override
                    public void onSuccess(@Nullable dcApi api) {
                        LayoutLoader.setVisibility(View.GONE);
                        GetBookData(mBook.getBOOK_ID());
                        DataFun.Companion.showToast(mContext, api.getStatus(), api.getMessage());
                    }

                    @Override
                    public void onError(@Nullable String message) {
                        LayoutLoader.setVisibility(View.GONE);
                        DataFun.Companion.showToast(mContext,
                                "Error", getString(R.string.connection_failed));
                    }

                    @Override
                    public void onFailed(@Nullable dcApi api) {
                        LayoutLoader.setVisibility(View.GONE);
                        DataFun.Companion.showToast(mContext, api.getStatus(), api.getMessage());
                    }
                });
    }
}
