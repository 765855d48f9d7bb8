/*
 * Shows a list of shared books fetched page by page from the "book/fetch" API, with search,
 * pull-to-refresh, paging on scroll and per-book request and cancel actions. The static
 * BookDataSet is the one list both the fragment and its inner adapter aHomeBook read and change,
 * and after each update the whole list is saved as JSON to the "HomeBook" file so a later build
 * can show it before the network answers. The order is onCreate (context and host), onViewCreated
 * (views, user data, layout managers), then buildView, which attaches the adapter and the scroll
 * listener and starts the first fetch. Row taps go from the adapter's ViewHolder to the fragment
 * through iClickOnBook, and request changes go through ConfirmRequest and SendRequest back into
 * the adapter.
 */
package com.calritix.share_buddy.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.wang.avi.AVLoadingIndicatorView;
import com.calritix.share_buddy.Dialogs.RequestDialog;
import com.calritix.share_buddy.Interface.iClickAlert;
import com.calritix.share_buddy.Interface.iClickOnBook;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.account.GetMapLocation;
import com.calritix.share_buddy.activity.Details;
import com.calritix.share_buddy.activity.FileView;
import com.calritix.share_buddy.activity.Home;
import com.calritix.share_buddy.helper.Api;
import com.calritix.share_buddy.helper.ApiFun;
import com.calritix.share_buddy.helper.Constant;
import com.calritix.share_buddy.helper.DataFun;
import com.calritix.share_buddy.helper.Utility;
import com.calritix.share_buddy.models.dcBook;
import com.calritix.share_buddy.models.mUser;
import com.calritix.share_buddy.utility.Data;
import com.calritix.share_buddy.utility.dcApi;

import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

/**
 * The fragment passes itself to aHomeBook as the iClickOnBook handler, so the row actions return
 * to OnSendRequest, OnViewMore and OnViewMedia here; it also handles swipe-to-refresh and clicks
 * on the search, filter and clear icons.
 */
public class allBooks extends Fragment implements iClickOnBook, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Set once in onCreate and used by every later callback and adapter bind, so nothing below may
     * run before onCreate.
     */
    private Context mContext;
    private Activity mActivity;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Both layout managers are kept, and GridView picks which one buildView attaches; the scroll
     * listener must read the same one to get correct positions.
     */
    private GridLayoutManager mGridLayoutManager;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private aHomeBook mAdapter;
    private ProgressBar progressbar;
    private RelativeLayout LayoutLoader;
    private TextView NoRecord;
    /**
     * on_fetch blocks paging while a page request is pending. It goes back to false when a page of
     * exactly 50 books arrives, so a shorter page stops further paging, or when the request fails,
     * so the next scroll asks again.
     */
    private boolean on_fetch = false, GridView = false;
    /**
     * Static, so it outlives this fragment's view; buildView reads its size to decide whether the
     * cached file must fill it first, and the adapter has no list of its own but binds straight
     * from this one.
     */
    public static ArrayList<dcBook> BookDataSet = new ArrayList<>();
    private mUser UserData;
    private FragmentManager manager;
    /**
     * A single dialog instance is reused for every request; ConfirmRequest removes any fragment
     * under TAG_REQUEST before showing it again.
     */
    private RequestDialog requestDialog = new RequestDialog();
    private TextView SearchHint;
    private ImageView SearchData, SearchFilter, SearchClear;
    private AVLoadingIndicatorView SearchLoader;
    /**
     * Search text sent as "searchHint" with every page, so paging on scroll keeps the current
     * search; it is null when no search is active.
     */
    private String Hint = null;
    /**
     * Reset to 0 in each buildView and filled by CheckGps only when the "GPS_CHECK" constant is
     * "YES"; every fetch sends them as strings.
     */
    private double AppLatitude, AppLongitude;
    private String TAG_REQUEST = "TagRequest";
    /**
     * Set only when the host activity is Home; each tab update checks it for null first.
     */
    private Home mHome = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        mActivity = getActivity();
        if (mActivity instanceof Home) {
            mHome = (Home) mActivity;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.card_search_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Used to show and remove the RequestDialog in ConfirmRequest.
        manager = getFragmentManager();
        NoRecord = view.findViewById(R.id.no_record);
        LayoutLoader = view.findViewById(R.id.layoutLoader);
        progressbar = view.findViewById(R.id.progressBar);

        SearchHint = view.findViewById(R.id.SearchHInt);
        SearchData = view.findViewById(R.id.SearchData);
        SearchFilter = view.findViewById(R.id.SearchFilter);
        SearchClear = view.findViewById(R.id.SearchClear);
        SearchLoader = view.findViewById(R.id.SearchLoader);
        // The filter icon is made visible here, but its click only hides the keyboard and shows a
        // toast.
        SearchFilter.setVisibility(View.VISIBLE);
        SearchData.setOnClickListener(this);
        SearchFilter.setOnClickListener(this);
        SearchClear.setOnClickListener(this);

        mRecyclerView = view.findViewById(R.id.mRecycler);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // Read before buildView because CheckGps takes the stored coordinates from this object.
        UserData = Data.GetUserData(mContext);
        // The span count comes from Utility.gridCount and is recomputed in onConfigurationChanged,
        // as the count may change with orientation.
        mGridLayoutManager = new GridLayoutManager(mContext, Utility.Companion.gridCount(mContext));
        mLayoutManager = new LinearLayoutManager(mContext);

        // Must come last, since buildView uses every view and layout manager found above.
        buildView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the grid manager has a span count; the linear manager needs no change.
        mGridLayoutManager.setSpanCount(Utility.Companion.gridCount(mContext));
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Runs on first view creation and again on every pull-to-refresh, each time with a new adapter
     * over the same static list and a new page-0 fetch. When the list is empty it first loads the
     * cached "HomeBook" JSON at offset 0, so stored books show while the request is pending.
     */
    public void buildView() {
        // With "GPS_CHECK" not "YES", CheckGps leaves these at 0 and the fetch sends latitude and
        // longitude "0.0".
        AppLatitude = AppLongitude = 0;
        CheckGps();
        if (GridView) {
            mRecyclerView.setLayoutManager(mGridLayoutManager);
        } else {
            mRecyclerView.setLayoutManager(mLayoutManager);
        }
        // The new adapter reads the existing static list, so books already loaded stay visible
        // until the fetch replaces them.
        mAdapter = new aHomeBook(this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setAnimation(null);
        mRecyclerView.invalidate();
        mRecyclerView.addOnScrollListener(ScrollListener);
        if (BookDataSet.size() == 0) {
            // Offset 0 makes UpdateGetBookData clear the list and show the cached books, or the
            // no-record text when the file gives none.
            UpdateGetBookData(Data.jsonToBookList(Utility.Companion.readFile(mContext, "HomeBook")), 0);
            // The fetch starts only when isConnected reports a connection; otherwise just the
            // cached books stay on screen.
            if (Utility.Companion.isConnected(mContext, mRecyclerView)) {
                GetBookData(0);
            }
        } else {
            // The list already holds books, so only a fresh page 0 is asked for; it replaces them
            // when the reply differs from the cached file.
            if (Utility.Companion.isConnected(mContext, mRecyclerView)) {
                GetBookData(0);
            }
        }
    }

    /**
     * Prompts for a location only when "GPS_CHECK" is "YES", both stored coordinates are exactly
     * 0.0, and "GPS_CHECK_VIEW" has never been saved. Skip saves "NO" so the prompt does not
     * return, while cancel saves nothing, so the prompt comes back on the next buildView.
     */
    private void CheckGps() {
        if ("YES".equals(Utility.Companion.getConstant(mContext, "GPS_CHECK"))) {
            AppLatitude = UserData.getUSER_LATITUDE();
            AppLongitude = UserData.getUSER_LONGITUDE();
            if (AppLatitude == 0.0 && AppLongitude == 0.0) {
                if (Utility.Companion.getConstant(mContext, "GPS_CHECK_VIEW") == null) {
                    Utility.Companion.appOption(mContext, "Select Your Current Location ?", new Utility.Companion.OptionCallback() {
                        @Override
                        public void onOk() {
                            // OK opens the map location screen and finishes the host activity, so
                            // this fragment is torn down with it.
                            Intent intent = new Intent(mContext, GetMapLocation.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            mContext.startActivity(intent);
                            mActivity.finish();
                        }

                        @Override
                        public void onSkip() {
                            Utility.Companion.saveConstant(mContext, "GPS_CHECK_VIEW", "NO");
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            }
        }
    }

    @Override
    public void OnChangeData(int index, int count, int length) {

    }

    /**
     * Checks run in order: a user who is not signed in goes to sign-in, a signed user without a
     * name goes to the profile screen, and only a signed user with a name reaches ConfirmRequest.
     */
    @Override
    public void OnSendRequest(int index, dcBook mBook, int requestType) {
        if (!Data.isSigned(mContext)) {
            DataFun.Companion.redirectPath(mContext, mActivity, Constant.SIGN);
        } else {
            if (Data.isHaveName(mContext)) {
                ConfirmRequest(mBook, requestType);
            } else {
                DataFun.Companion.redirectPath(mContext, mActivity, Constant.PROFILE);
            }
        }
    }

    @Override
    public void OnViewMore(int index, dcBook mBook) {
        // Details gets the book id and the adapter position; the activity is started through the
        // host with request code ACT_REQUEST_BOOK.
        Intent intent = new Intent(mContext, Details.class);
        intent.putExtra("id", mBook.getBOOK_ID());
        intent.putExtra("index", index);
        mActivity.startActivityForResult(intent, Constant.ACT_REQUEST_BOOK);
    }

    @Override
    public void OnViewMedia(int key, ArrayList<String> media) {
        // The media list goes in a Bundle under "Data" as a Serializable, which an ArrayList of
        // strings is.
        Intent intent = new Intent(mContext, FileView.class);
        Bundle b = new Bundle();
        b.putSerializable("Data", media);
        intent.putExtras(b);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constant.ACT_REQUEST_BOOK) {
                data.getIntExtra("index", 0);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * A REQ_REQUEST type opens the RequestDialog for the book, and any other type opens a plain
     * confirm alert; in both, only the OK path reaches SendRequest and cancelling sends nothing.
     */
    private void ConfirmRequest(dcBook mBookData, int requestType) {
        if (requestType == Constant.REQ_REQUEST) {
            // Removing the fragment already under TAG_REQUEST before show keeps the reused dialog
            // from being added twice.
            Fragment prev = manager.findFragmentByTag(TAG_REQUEST);
            if (prev != null) {
                manager.beginTransaction().remove(prev).commit();
            }
            // The dialog gets the book id before it is shown, and the callback keeps mBookData and
            // requestType for the OK path.
            requestDialog.setBook_Id(mBookData.getBOOK_ID());
            requestDialog.setClickCallback(new iClickAlert() {
                @Override
                public void On_Ok() {
                    SendRequest(mBookData, requestType);
                }

                @Override
                public void On_cancel() {

                }
            });
            requestDialog.show(manager, TAG_REQUEST);
        } else {
            Utility.Companion.appConfirm(mContext, getString(R.string.confirm_cancel), new Utility.Companion.AlertCallback() {
                @Override
                public void onAlertOk() {
                    SendRequest(mBookData, requestType);
                }

                @Override
                public void onAlertCancel() {

                }
            });
        }
    }

    /**
     * Shows the full-screen loader while updateRequest runs with the book's request number and id.
     * On success, the row at the book's INDEX, set by ViewHolder.onClick when the row was tapped,
     * gets its new request number and is redrawn; each outcome hides the loader and shows a toast.
     */
    private void SendRequest(dcBook mData, int requestType) {
        LayoutLoader.setVisibility(View.VISIBLE);
        ApiFun.Companion.updateRequest(mContext, mData.getREQUEST_NUMBER(), mData.getBOOK_ID(), requestType, new ApiFun.Callback() {
            @Override
            public void onSuccess(@Nullable dcApi mResponse) {
                LayoutLoader.setVisibility(View.GONE);
                // A cancel (4) ends the request, so the row drops its number and offers Request again.
                mAdapter.setStatusChange(mData.getINDEX(), requestType == Constant.REQ_CANCEL ? null : Data.toRequestFetch(mResponse.getData()).getREQUEST().getREQUEST_NUMBER());
                // The host recomputes its tab data, as a request changes what its other tabs show.
                if (mHome != null) {
                    mHome.updateTabData();
                }
                DataFun.Companion.showToast(mContext, mResponse.getStatus(), mResponse.getMessage());
            }

            @Override
            public void onFailed(@Nullable dcApi mResponse) {
                LayoutLoader.setVisibility(View.GONE);
                DataFun.Companion.showToast(mContext, mResponse.getStatus(), mResponse.getMessage());
            }

            @Override
            public void onError(@Nullable String mError) {
                LayoutLoader.setVisibility(View.GONE);
                DataFun.Companion.showToast(mContext, "Error", getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Asks for the next page when the first visible row is within SCROLL_LIMIT of the end. For
     * example, with 100 rows loaded and a SCROLL_LIMIT of 10, the fetch at offset 100 starts once
     * the first visible position reaches 90.
     */
    private final RecyclerView.OnScrollListener ScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int totalItemCount = 0;
            int firstVisibleItem = 0;
            if (GridView) {
                totalItemCount = mGridLayoutManager.getItemCount();
                firstVisibleItem = mGridLayoutManager.findFirstVisibleItemPosition();
            } else {
                totalItemCount = mLayoutManager.getItemCount();
                firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
            }
            // The second test stops paging when fewer than one full page (LIMIT rows) is loaded,
            // since the server then has no more to send.
            if (firstVisibleItem >= totalItemCount - Constant.SCROLL_LIMIT && totalItemCount >= Constant.LIMIT) {
                if (on_fetch == false) {
                    // Set before the call so scroll events during the request start no second
                    // fetch; the offset is the row count, so the new page begins right after the
                    // last row.
                    on_fetch = true;
                    GetBookData(totalItemCount);
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Hides the keyboard and reads the search text; empty text returns without a fetch and
        // leaves the icons as they were.
        if (v == SearchData) {
            Utility.Companion.viewKeyboard(mContext, SearchHint, false);
            Hint = SearchHint.getText().toString();
            if (Hint != null && Hint.length() == 0) {
                return;
            }
            // The search icon is swapped for the loader until GetBookData's reply brings it back;
            // offset 0 replaces the whole list with the search result.
            SearchData.setVisibility(View.GONE);
            SearchLoader.setVisibility(View.VISIBLE);
            SearchClear.setVisibility(View.VISIBLE);
            GetBookData(0);

        } else if (v == SearchClear) {
            // Clearing sets Hint back to null and fetches page 0 again, so the list returns to
            // results with no search.
            SearchData.setVisibility(View.GONE);
            SearchLoader.setVisibility(View.VISIBLE);
            SearchClear.setVisibility(View.GONE);
            SearchHint.setText(null);
            Hint = null;
            GetBookData(0);

        } else if (v == SearchFilter) {
            // The filter action is not built yet and only shows a "Coming Soon" toast.
            Utility.Companion.viewKeyboard(mContext, SearchHint, false);
            DataFun.Companion.showToast(mContext, "Error", "Coming Soon");

        }
    }

    /**
     * Posts user id, offset, search text, location, distance and LIMIT to "book/fetch". On
     * "Success" the page reaches UpdateGetBookData only when its raw data string differs from the
     * text in the "HomeBook" file or no file exists; any other status sets the tab count to 0 and,
     * for page 0, shows an empty list.
     */
    private void GetBookData(int offset) {
        progressbar.setVisibility(View.VISIBLE);
        // "GPS_RADIUS" is sent as the distance; when it is empty, "0" is sent.
        String distance = Utility.Companion.getConstant(mContext, "GPS_RADIUS");
        if (Data.isEmptyString(distance)) {
            distance = String.valueOf(0);
        }
        HashMap<String, String> api_param = new HashMap<>();
        // The user id is read from stored data again here rather than from UserData.
        api_param.put("user_id", String.valueOf(Data.GetUserData(mContext).getUSER_ID()));
        api_param.put("offset", String.valueOf(offset));
        // Hint is null when no search is active, and a HashMap stores the null value as it is.
        api_param.put("searchHint", Hint);
        api_param.put("latitude", String.valueOf(AppLatitude));
        api_param.put("longitude", String.valueOf(AppLongitude));
        api_param.put("distance", distance);
        api_param.put("limit", String.valueOf(Constant.LIMIT));
        Api.Companion.apiPostFetch(mContext, "book", "fetch", api_param, new Api.Companion.ApiResponse() {
            @Override
            public void onSuccess(@NotNull dcApi mData) {
                mSwipeRefreshLayout.setRefreshing(false);
                progressbar.setVisibility(View.GONE);
                // Kept as the "ServerPath" constant; onBindViewHolder prefixes it to each cover's
                // path to build the download URL.
                if (mData.getServerPath() != null) {
                    Utility.Companion.saveConstant(mContext, "ServerPath", mData.getServerPath());
                }
                if ("Success".equals(mData.getStatus())) {
                    String HomeBook = Utility.Companion.readFile(mContext, "HomeBook");
                    if (HomeBook == null || !HomeBook.equals(mData.getData())) {
                        UpdateGetBookData(Data.jsonToBookList(mData.getData()), offset);
                        if (mHome != null) {
                            mHome.tabCount(0, mData.getCount());
                        }
                    }
                    SearchLoader.setVisibility(View.GONE);
                    SearchData.setVisibility(View.VISIBLE);
                } else {
                    SearchLoader.setVisibility(View.GONE);
                    SearchData.setVisibility(View.VISIBLE);
                    if (mHome != null) {
                        mHome.tabCount(0, 0);
                    }
                    // A failed later page leaves the list as it is and on_fetch stays true, so
                    // scrolling asks for no more pages.
                    if (offset == 0) {
                        UpdateGetBookData(new ArrayList<dcBook>(), offset);
                    }
                }
            }

            @Override
            public void onFail(@Nullable String mError) {
                // Restores the refresh spinner, loader and search icon so the user can try again.
                mSwipeRefreshLayout.setRefreshing(false);
                progressbar.setVisibility(View.GONE);
                SearchLoader.setVisibility(View.GONE);
                SearchData.setVisibility(View.VISIBLE);
                on_fetch = false;
                DataFun.Companion.showToast(mContext, "Error", getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Chooses among three cases: a non-empty page at offset 0 replaces the list, a non-empty page
     * at a later offset is inserted there, and an empty page at offset 0 clears the list and shows
     * the no-record text. An empty later page changes nothing. For example, with a page size of
     * 50, offset 50 and 20 books, rows 50 to 69 are inserted and on_fetch stays true because 20 is
     * not a full page.
     */
    private void UpdateGetBookData(ArrayList<dcBook> mData, int offset) {
        NoRecord.setVisibility(View.GONE);
        if (mData != null && mData.size() > 0) {
            if (offset > 0) {
                mAdapter.SetItemRangeChanged(offset, mData);
            } else {
                // Cleared first because setDataSetChange appends to the list rather than replacing
                // it.
                BookDataSet.clear();
                mAdapter.setDataSetChange(mData);
            }
        } else if (offset == 0) {
            BookDataSet.clear();
            NoRecord.setVisibility(View.VISIBLE);
            mAdapter.setDataSetChange(mData);
        }
        if (mData.size() == Constant.LIMIT) {
            on_fetch = false;
        }
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        // The whole list, all loaded pages, is written as JSON, so the next empty-list buildView
        // restores every page at once; nothing is written when onNetwork reports no network.
        if (Utility.Companion.onNetwork(mContext)) {
            Utility.Companion.saveFile(mContext, new Gson().toJson(BookDataSet), "HomeBook");
        }
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh reruns all of buildView: location reset, new adapter, and a page-0
        // fetch.
        buildView();
    }

    //Adapter
    public class aHomeBook extends RecyclerView.Adapter<aHomeBook.ViewHolder> {
        /**
         * The fragment itself, passed in by buildView; each row action goes through it, and when
         * it is null taps do nothing.
         */
        private iClickOnBook BookClick;

        /**
         * Each holder is also the click listener for its own cover, title, info and action views,
         * so onClick compares the tapped view with its fields.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private ImageView iv_cover, iv_writer, iv_publish;
            private TextView tv_title, tv_author, tv_edition, tv_publisher;
            private TextView tv_lending, tv_UName, tvDate;
            private TextView Request, Cancel, Delete, Edit, more;


            ViewHolder(View itemView) {
                super(itemView);
                iv_cover = itemView.findViewById(R.id.cover_pic);
                tv_title = itemView.findViewById(R.id.card_title);
                tv_author = itemView.findViewById(R.id.card_author);
                tv_edition = itemView.findViewById(R.id.card_subject);
                tv_publisher = itemView.findViewById(R.id.card_publish);
                tv_lending = itemView.findViewById(R.id.card_lending);

                tv_UName = itemView.findViewById(R.id.cardUser);
                tvDate = itemView.findViewById(R.id.cardDate);

                iv_writer = itemView.findViewById(R.id.iv_writer);
                iv_publish = itemView.findViewById(R.id.iv_publish);

                Request = itemView.findViewById(R.id.CardRequest);
                Cancel = itemView.findViewById(R.id.CardCancel);
                Delete = itemView.findViewById(R.id.CardDelete);
                Edit = itemView.findViewById(R.id.CardEdit);
                more = itemView.findViewById(R.id.info);
                more.setOnClickListener(this);

                iv_cover.setOnClickListener(this);
                tv_title.setOnClickListener(this);
                // The request, cancel, edit and delete buttons are wired only in list mode; edit
                // and delete stay hidden in this list.
                if (!GridView) {
                    Request.setOnClickListener(this);
                    Cancel.setOnClickListener(this);
                    Edit.setOnClickListener(this);
                    Delete.setOnClickListener(this);
                    Edit.setVisibility(View.GONE);
                    Delete.setVisibility(View.GONE);
                }

            }

            @Override
            public void onClick(View v) {
                // The position is stored on the book so later callbacks, such as SendRequest, can
                // find its row again. A row with no position (-1), e.g. during a reload, is ignored.
                int index = getAdapterPosition();
                if (index == RecyclerView.NO_POSITION) {
                    return;
                }
                // The adapter position is the index into BookDataSet, since rows are bound
                // straight from it in order.
                dcBook mData = BookDataSet.get(index);
                mData.setINDEX(index);
                if (BookClick == null) {
                    return;
                }
                // Order matters: in grid mode the info icon opens the popup menu, while in list
                // mode the same icon falls through to OnViewMore, as the title does.
                if (GridView && v == more) {
                    OnPopupMenu(v, mData);
                } else if (v == Request) {
                    BookClick.OnSendRequest(index, mData, Constant.REQ_REQUEST);
                } else if (v == Cancel) {
                    BookClick.OnSendRequest(index, mData, Constant.REQ_CANCEL);
                } else if (v == more) {
                    BookClick.OnViewMore(index, mData);
                } else if (v == tv_title) {
                    BookClick.OnViewMore(index, mData);
                } else if (v == iv_cover) {
                    BookClick.OnViewMedia(index, mData.getMEDIA());
                }
            }

        }

        public aHomeBook(iClickOnBook clickHandler) {
            this.BookClick = clickHandler;
        }

        /**
         * Appends to the static list, so callers clear it first when the data should replace what
         * is shown.
         */
        public void setDataSetChange(ArrayList<dcBook> dataSet) {
            try {
                BookDataSet.addAll(dataSet);
                notifyDataSetChanged();
            } catch (Exception e) {
            }

        }

        /**
         * mPos is the page offset, which while paging equals the list size, so the new books go at
         * the end and only the inserted range is redrawn.
         */
        public void SetItemRangeChanged(int mPos, ArrayList<dcBook> mData) {
            try {
                BookDataSet.addAll(mPos, mData);
                notifyItemRangeInserted(mPos, mData.size());
            } catch (Exception e) {
            }
        }

        /**
         * A null number makes the row show Request again (for books of other users), and a
         * non-null one shows Cancel, once onBindViewHolder runs for that row.
         */
        public void setStatusChange(int mPos, String mNumber) {
            try {
                BookDataSet.get(mPos).setREQUEST_NUMBER(mNumber);
                notifyItemChanged(mPos);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View v;
            if (GridView) {
                // Both card layouts are cast to ConstraintLayout, so each must have a
                // ConstraintLayout root.
                v = (ConstraintLayout) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_grid_book, viewGroup, false);
            } else {
                v = (ConstraintLayout) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_book, viewGroup, false);
            }
            return new ViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return BookDataSet.size();
        }

        @Override
        public void onBindViewHolder(@NonNull aHomeBook.ViewHolder holder, int i) {
            dcBook mData = BookDataSet.get(i);
            if (!GridView) {
                holder.tv_author.setVisibility(View.GONE);
                holder.tv_publisher.setVisibility(View.GONE);

                holder.Cancel.setVisibility(View.GONE);
                holder.Request.setVisibility(View.GONE);
                holder.more.setVisibility(View.VISIBLE);

                holder.iv_writer.setVisibility(View.GONE);
                holder.iv_publish.setVisibility(View.GONE);

                if (mData.getREQUEST_NUMBER() != null) {
                    holder.Cancel.setVisibility(View.VISIBLE);
                } else {
                    if (mData.getUSER_ID() != Data.GetUserData(mContext).getUSER_ID()) {
                        holder.Request.setVisibility(View.VISIBLE);
                    }
                }
                holder.tv_edition.setText(Data.GetListData(mContext, "Subject", mData.getBOOK_SUBJECT()));

                holder.tv_UName.setText(mData.getUSER_NICKNAME());
                holder.tvDate.setText(mData.getTIMESTAMP());

                String author = mData.getBOOK_AUTHOR();
                String publisher = mData.getBOOK_PUBLISHER();
                if (!Data.isEmptyString(author)) {
                    holder.tv_author.setText(author);
                    holder.tv_author.setVisibility(View.VISIBLE);
                    holder.iv_writer.setVisibility(View.VISIBLE);
                }
                if (!Data.isEmptyString(publisher)) {
                    holder.tv_publisher.setText(publisher);
                    holder.tv_publisher.setVisibility(View.VISIBLE);
                    holder.iv_publish.setVisibility(View.VISIBLE);
                }
                holder.tv_lending.setText(mData.getCOST_NAME());
            }

            holder.tv_title.setText(mData.getBOOK_NAME());

            // When a language name is present it replaces the book name in the title view.
            if (!Data.isEmptyString(mData.getBOOK_LANGUAGE_NAME())) {
                holder.tv_title.setText(mData.getBOOK_LANGUAGE_NAME());
            }

            //Image
            ArrayList<String> media = mData.getMEDIA();
            // Only the first media path is used as the cover. A file already saved under "images"
            // is loaded from disk; otherwise the image comes from the server path plus the media
            // path, with no_cover on error, and a download to the local path starts so later binds
            // can use the file.
            if (media != null && media.size() > 0) {
                String serPath = Utility.Companion.getConstant(mContext, "ServerPath");
                String Url = media.get(0);
                String LocalPath = Utility.Companion.getPath(mContext, "images", Url);
                if (!Data.isEmptyString(Url)) {
                    if (Utility.Companion.isExist(LocalPath)) {
                        Glide.with(mContext).load(LocalPath).into(holder.iv_cover);
                    } else if (!Data.isEmptyString(serPath)) {
                        Glide.with(mContext)
                                .load(serPath + Url)
                                .apply(new RequestOptions().error(R.drawable.no_cover))
                                .into(holder.iv_cover);
                        new Api.Companion.DownloadFile(LocalPath, serPath + Url).execute();
                    }
                } else {
                    Glide.with(mContext)
                            .load(R.drawable.no_cover)
                            .into(holder.iv_cover);
                }

            } else {
                Glide.with(mContext)
                        .load(R.drawable.no_cover)
                        .into(holder.iv_cover);
            }
        }

        @SuppressLint("RestrictedApi")
        public void OnPopupMenu(View item, dcBook mData) {
            PopupMenu popup = new PopupMenu(mContext, item);
            popup.inflate(R.menu.request_action);
            Menu mMenu = popup.getMenu();
            mMenu.findItem(R.id.MenuRequest);
            mMenu.findItem(R.id.MenuCancel);
            mMenu.findItem(R.id.MenuMore);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (BookClick == null) {
                    }
                    return false;
                }
            });
            MenuPopupHelper menuHelper = new MenuPopupHelper(mContext, (MenuBuilder) mMenu, item);
            menuHelper.setForceShowIcon(true);
            menuHelper.show();
        }
    }


}
