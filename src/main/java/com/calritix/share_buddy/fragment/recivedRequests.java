/*
 * Shows the signed-in user's received share requests as a paged list or grid, lets the user act on
 * each one, and reports a count to the host Home activity. Pages come from
 * Database.getRecivedRequests by item offset. buildView and pull-to-refresh load offset 0, and the
 * scroll listener asks for the next page when the first visible row nears the end. Rows live in
 * viewData, which the fragment reads by index and the inner AdapterRequest changes. ViewHolder
 * clicks and the popup menu pass status codes to onSendRequest, which asks for confirmation, opens
 * another activity or calls sendRequest. After a server update, the row is removed or fetched
 * again through updateData, and updateCount refreshes the tab count.
 */
package com.calritix.share_buddy.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.activity.Details;
import com.calritix.share_buddy.activity.FileView;
import com.calritix.share_buddy.activity.Home;
import com.calritix.share_buddy.activity.Issuer;
import com.calritix.share_buddy.activity.Rating;
import com.calritix.share_buddy.helper.Api;
import com.calritix.share_buddy.helper.ApiFun;
import com.calritix.share_buddy.helper.Callback;
import com.calritix.share_buddy.helper.Constant;
import com.calritix.share_buddy.helper.DataFun;
import com.calritix.share_buddy.helper.Database;
import com.calritix.share_buddy.helper.Log;
import com.calritix.share_buddy.helper.Utility;
import com.calritix.share_buddy.models.dcReqSteps;
import com.calritix.share_buddy.models.dcmRequest;
import com.calritix.share_buddy.utility.Data;
import com.calritix.share_buddy.utility.dcApi;

import java.util.ArrayList;

public class recivedRequests extends Fragment implements Callback.OnAction,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Built again on each buildView call. It reads and changes the shared viewData list below.
     */
    private AdapterRequest mAdapter;
    /**
     * Backing list for the adapter. Positions in it are the indexes passed to every callback,
     * intent extra and update in this fragment.
     */
    private ArrayList<dcmRequest> viewData = new ArrayList<>();
    /**
     * Paging guard. The scroll listener sets it before asking for a page, and only updateView
     * clears it, when a page comes back with exactly Constant.LIMIT rows. A shorter page, an empty
     * page or a failed fetch leaves it true, so scrolling asks for no more pages.
     */
    private boolean on_fetch = false;

    private ProgressBar progressbar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RelativeLayout LayoutLoader;
    private RecyclerView mRecyclerView;

    private Context mContext;
    private Activity mActivity;
    private TextView NoRecord;

    private GridLayoutManager mGridLayoutManager;
    private LinearLayoutManager mLayoutManager;
    /**
     * Chooses between the grid and the linear layout manager, the item layout, the views that are
     * bound and the click handling. Nothing shown here sets it to true.
     */
    private boolean GridView = false;

    /**
     * Stays null unless the host activity is Home. Every tab-count update is then skipped.
     */
    private Home mHome = null;

    public recivedRequests() {
        // Required empty public constructor
    }

    /**
     * Infinite-scroll trigger. Example: if SCROLL_LIMIT were 5 and 20 rows were loaded, the next
     * page would be asked for once the first visible position reached 15.
     */
    private final RecyclerView.OnScrollListener ScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int totalItemCount;
            int i;
            int li;
            if (GridView) {
                totalItemCount = mGridLayoutManager.getItemCount();
                i = mGridLayoutManager.findFirstVisibleItemPosition();
            } else {
                totalItemCount = mLayoutManager.getItemCount();
                i = mLayoutManager.findFirstVisibleItemPosition();
            }
            // Threshold position. Paging starts once the first visible row is within SCROLL_LIMIT
            // rows of the end.
            li = totalItemCount - Constant.SCROLL_LIMIT;
            if (i >= li) {
                // A list shorter than one full page means the server had no more rows, so no
                // further page is asked for. on_fetch stops repeat requests while one is in
                // flight.
                if ((totalItemCount >= Constant.LIMIT) && !on_fetch) {
                    on_fetch = true;
                    // The current item count is the offset of the next page. updateView then
                    // inserts the new rows at that same position, which is the end of the list.
                    getDataset(totalItemCount);
                }
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached once. Later calls such as getString, Database and Glide use these fields instead
        // of asking the fragment again.
        mContext = getContext();
        mActivity = getActivity();
        // Any other host leaves mHome null, so tab counts are simply not reported.
        if (mActivity instanceof Home) {
            mHome = (Home) mActivity;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The same list layout serves both modes. Grid or linear is chosen by the layout manager
        // in buildView.
        return inflater.inflate(R.layout.card_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        NoRecord = view.findViewById(R.id.no_record);
        NoRecord.setText(R.string.no_request_found);

        LayoutLoader = view.findViewById(R.id.LayoutLoader);
        progressbar = view.findViewById(R.id.progressBar);

        mRecyclerView = view.findViewById(R.id.mRecycler);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // The span count comes from Utility.gridCount and is recomputed in onConfigurationChanged.
        mGridLayoutManager = new GridLayoutManager(mContext, Utility.Companion.gridCount(mContext));
        mLayoutManager = new LinearLayoutManager(mContext);
        buildView();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Updates the span count so the grid fits the new screen configuration without rebuilding
        // the adapter.
        mGridLayoutManager.setSpanCount(Utility.Companion.gridCount(mContext));
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The layout manager must be set before the adapter. updateCount fills the tab badge, and
     * getDataset(0) loads the first page into the fresh adapter.
     */
    public void buildView() {
        if (GridView) {
            mRecyclerView.setLayoutManager(mGridLayoutManager);
        } else {
            mRecyclerView.setLayoutManager(mLayoutManager);
        }
        mAdapter = new AdapterRequest(this);
        mRecyclerView.setAdapter(mAdapter);
        // Each call adds the listener again, so calling buildView more than once adds it more than
        // once.
        mRecyclerView.addOnScrollListener(ScrollListener);
        updateCount();
        getDataset(0);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // Only results from the activities this fragment opens with ACT_PENDING_REQUEST are
        // handled. The row named by the "index" extra, or row 0 if that extra is absent, is
        // fetched again.
        if (result == Activity.RESULT_OK && request == Constant.ACT_PENDING_REQUEST) {
            int index = data.getIntExtra("index", 0);
            updateData(index);
        }
        super.onActivityResult(request, result, data);
    }

    /**
     * Loads one page starting at offset. Offset 0 replaces the whole list, and a larger offset
     * appends rows. A signed-out user gets an empty list only for offset 0.
     */
    private void getDataset(int offset) {

        if (Data.isSigned(mContext)) {
            progressbar.setVisibility(View.VISIBLE);
            // The callbacks run on completion, and database.close() runs right after the call is
            // made.
            Database database = new Database(mContext);
            database.getRecivedRequests
                    (
                            Data.GetUserData(mContext).getUSER_ID(),
                            offset,
                            new Database.Callback() {
                                @Override
                                public void onSuccess(@Nullable String response) {
                                    progressbar.setVisibility(View.GONE);
                                    ArrayList<dcmRequest> requests = DataFun.Companion.string2RequestList(response);
                                    // The offset is passed through so updateView knows whether to
                                    // replace the list or append to it.
                                    updateView(requests, offset);
                                    if (mHome != null) {
                                        // Tab slot 2 is set to the number of rows in this page.
                                        mHome.tabCount(2, requests.size());
                                    }
                                }

                                @Override
                                public void onFailed() {
                                    // The refresh spinner is stopped here because updateView,
                                    // which also stops it, runs only for offset 0.
                                    mSwipeRefreshLayout.setRefreshing(false);
                                    progressbar.setVisibility(View.GONE);
                                    if (mHome != null) {
                                        mHome.tabCount(2, 0);
                                    }
                                    // A failed later page keeps the rows already shown. Only a
                                    // failed first load clears the list and shows the empty
                                    // message.
                                    if (offset == 0) {
                                        updateView(new ArrayList<>(), offset);
                                    }
                                }
                            }
                    );
            database.close();
        } else {
            if (offset == 0) {
                updateView(new ArrayList<>(), offset);
            }
        }
    }

    /**
     * Asks the database for the total number of received requests and shows it in tab slot 2. A
     * signed-out user gets 0.
     */
    private void updateCount() {
        if (Data.isSigned(mContext)) {
            progressbar.setVisibility(View.VISIBLE);
            Database database = new Database(mContext);
            database.getRecivedRequestsCount
                    (
                            Data.GetUserData(mContext).getUSER_ID(),
                            new Database.Callback() {
                                @Override
                                public void onSuccess(@Nullable String response) {
                                    if (mHome != null) {
                                        // The response must be a decimal integer. Anything else
                                        // throws NumberFormatException inside the callback.
                                        mHome.tabCount(2, Integer.parseInt(response));
                                    }
                                }

                                @Override
                                public void onFailed() {
                                    if (mHome != null) {
                                        mHome.tabCount(2, 0);
                                    }
                                }
                            }
                    );
            database.close();
            // Hidden as soon as the request is made, not when the callback arrives.
            progressbar.setVisibility(View.GONE);
        } else {
            if (mHome != null) {
                mHome.tabCount(2, 0);
            }
        }
    }

    /**
     * Fetches the latest data for one request, by its request number, and swaps it into the row at
     * index. A failure leaves the row as it is. The index must still point at the same request
     * when the callback runs.
     */
    private void updateData(final int index) {
        Database database = new Database(mContext);
        Log.Companion.e("data", viewData.get(index).getREQUEST_NUMBER());
        database.getShareData(
                viewData.get(index).getREQUEST_NUMBER(),
                new Database.Callback() {
                    @Override
                    public void onSuccess(@Nullable String response) {
                        dcmRequest request = DataFun.Companion.string2Request(response);
                        mAdapter.SetItemChanged(index, request);
                    }

                    @Override
                    public void onFailed() {
                    }
                }
        );
        database.close();

    }

    /**
     * Applies a page to the list. Rows at offset 0 replace everything, and rows at a later offset
     * are inserted at that offset. An empty first page shows NoRecord. An empty later page changes
     * nothing.
     */
    private void updateView(ArrayList<dcmRequest> mData, int offset) {
        NoRecord.setVisibility(View.GONE);
        if (mData.size() > 0) {
            if (offset > 0) {
                mAdapter.SetItemRangeChanged(offset, mData);
            } else {
                // Cleared here because setDataSetChange only adds to viewData. Without this, a
                // refresh would duplicate every row.
                viewData.clear();
                mAdapter.setDataSetChange(mData);
            }
        } else if (offset == 0) {
            NoRecord.setVisibility(View.VISIBLE);
            viewData.clear();
            mAdapter.setDataSetChange(mData);
        }

        // Only a full page can have more rows after it, so only a full page lets the scroll
        // listener fetch again.
        if (mData.size() == Constant.LIMIT) {
            on_fetch = false;
        }

        // Stops the pull-to-refresh spinner whether or not the page had rows.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

        mRecyclerView.invalidate();
    }

    @Override
    public void onChangeData(int index, int count) {
    }

    @Override
    public void onRefresh() {
        getDataset(0);
    }

    @Override
    public void onViewMore(int index) {
        // Opens the details screen for the row's book. The row index travels in the intent so
        // onActivityResult can refresh that row.
        Intent intent = new Intent(mContext, Details.class);
        intent.putExtra("id", viewData.get(index).getBOOK_ID());
        intent.putExtra("index", index);
        mActivity.startActivityForResult(intent, Constant.ACT_PENDING_REQUEST);
    }

    @Override
    public void onSendRequest(final int Index, final int Status) {
        dcmRequest request = viewData.get(Index);

        if (!Data.isSigned(mContext)) {
            DataFun.Companion.redirectPath(mContext, mActivity, 3);
            return;
        }
        if (Data.isHaveName(mContext)) {

            if (Status == Constant.REQ_REJECT) {
                Utility.Companion.appConfirm(mContext,
                        getString(R.string.confirm_reject), new Utility.Companion.AlertCallback() {
                            @Override
                            public void onAlertOk() {
                                sendRequest(Index, Status);
                            }

                            @Override
                            public void onAlertCancel() {

                            }
                        });
            } else if (Status == Constant.REQ_RETURNED) {
                Intent intent = new Intent(mContext, Rating.class);
                intent.putExtra("id", request.getREQUEST_NUMBER());
                intent.putExtra("index", Index);
                // The "Data" extra is set to "issuer" for the Rating screen.
                intent.putExtra("Data", "issuer");
                mActivity.startActivityForResult(intent, Constant.ACT_PENDING_REQUEST);
            } else if (Status == Constant.REQ_CANCEL) {
                Utility.Companion.appConfirm(
                        mContext, getString(R.string.confirm_cancel),
                        new Utility.Companion.AlertCallback() {
                            @Override
                            public void onAlertOk() {
                                sendRequest(Index, Status);
                            }

                            @Override
                            public void onAlertCancel() {

                            }
                        }
                );
            } else if (Status == Constant.REQ_DELETE) { //Delete
                Utility.Companion.appConfirm(
                        mContext, getString(R.string.confirm_delete_request),
                        new Utility.Companion.AlertCallback() {
                            @Override
                            public void onAlertOk() {
                                sendRequest(Index, Status);
                            }

                            @Override
                            public void onAlertCancel() {

                            }
                        }
                );
            } else {
                Intent intent = new Intent(mContext, Issuer.class);
                intent.putExtra("id", request.getREQUEST_NUMBER());
                intent.putExtra("index", Index);
                mActivity.startActivityForResult(intent, Constant.ACT_PENDING_REQUEST);
            }

        } else {
            DataFun.Companion.redirectPath(mContext, mActivity, 1);
        }

    }

    @Override
    public void onViewMedia(int Index) {
        // Passes the row's whole media list as a serializable extra. It is started without a
        // result, so the row is not refreshed afterwards.
        Intent intent = new Intent(mContext, FileView.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("Data", viewData.get(Index).getMEDIA());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Sends a status change to the server and shows the LayoutLoader overlay until a callback
     * arrives. On success, a delete removes the row locally and any other status fetches the row
     * again. Both then refresh the tab count. Errors only show a toast.
     */
    void sendRequest(final int Index, final int Status) {
        LayoutLoader.setVisibility(View.VISIBLE);
        final dcmRequest request = viewData.get(Index);
        ApiFun.Companion.updateRequest(
                mContext, request.getREQUEST_NUMBER(), request.getBOOK_ID(), Status,
                new ApiFun.Callback() {
                    @Override
                    public void onSuccess(@Nullable dcApi api) {
                        LayoutLoader.setVisibility(View.GONE);
                        if (Status == Constant.REQ_DELETE) {//Delete
                            // The server already deleted the request, so the row is dropped
                            // locally instead of being fetched again.
                            mAdapter.RemoveItem(Index);
                        } else {
                            updateData(Index);
                        }
                        // The toast shows the server's own status and message.
                        DataFun.Companion.showToast(mContext, api.getStatus(), api.getMessage());
                        updateCount();
                    }

                    @Override
                    public void onError(@Nullable String error) {
                        LayoutLoader.setVisibility(View.GONE);
                        DataFun.Companion.showToast(mContext, "Error", getString(R.string.connection_failed));
                    }

                    @Override
                    public void onFailed(@Nullable dcApi api) {
                        LayoutLoader.setVisibility(View.GONE);
                        DataFun.Companion.showToast(mContext, api.getStatus(), api.getMessage());
                    }
                }
        );
    }

    /**
     * Builds the grid-mode action menu for one row. Which items show depends on the row's request
     * status. RestrictedApi is suppressed because MenuPopupHelper and MenuBuilder are used to
     * force icons into the popup.
     */
    @SuppressLint("RestrictedApi")
    public void OnPopupMenu(final int index, final View menuItemView, final Callback.OnAction callback) {
        PopupMenu popup = new PopupMenu(mContext, menuItemView);
        popup.inflate(R.menu.request_action);

        Menu menu = popup.getMenu();

        final MenuItem mCollect = menu.findItem(R.id.MenuCollect);
        final MenuItem mCancel = menu.findItem(R.id.MenuCancel);
        final MenuItem mMore = menu.findItem(R.id.MenuMore);
        final MenuItem mMeetup = menu.findItem(R.id.MenuMeetup);
        final MenuItem mReturn = menu.findItem(R.id.MenuReturned);
        final MenuItem mRate = menu.findItem(R.id.MenuRate);

        int request_STATUS = viewData.get(index).getREQUEST_STATUS();
        // The Collect item can be turned on by this check or by the branch below, whichever
        // matches.
        if (request_STATUS == Constant.REQ_CONFIRM) {
            mCollect.setVisible(true);
        }
        if (request_STATUS != Constant.REQ_REJECT) {//rejected
            if (request_STATUS == Constant.REQ_MEET_CONFIRM || request_STATUS == Constant.REQ_COLLECT) {
                mCollect.setVisible(true);
            } else if (request_STATUS == Constant.REQ_CONFIRM) {
                mMeetup.setVisible(true);
            } else if (request_STATUS == Constant.REQ_COLLECTED) {
                mReturn.setVisible(true);
            } else if (request_STATUS == Constant.REQ_RETURNED) {
                mRate.setVisible(true);
            }
        }

        // Cancel is offered only while the request is requested, confirmed or in meetup.
        if (request_STATUS == Constant.REQ_CONFIRM || request_STATUS == Constant.REQ_REQUEST || request_STATUS == Constant.REQ_MEET) {
            mCancel.setVisible(true);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // With no callback, clicks do nothing. Returning false in every case leaves the
                // event unconsumed.
                if (callback == null) {
                    return false;
                }
                // Menu choices are passed on as status codes: collect 6, cancel 4, meetup 9,
                // returned 7 and rate 8.
                if (item == mMore) {
                    callback.onViewMore(index);
                } else if (item == mCollect) {
                    callback.onSendRequest(index, Constant.REQ_COLLECTED);
                } else if (item == mCancel) {
                    callback.onSendRequest(index, Constant.REQ_CANCEL);
                } else if (item == mMeetup) {
                    callback.onSendRequest(index, Constant.REQ_MEET);
                } else if (item == mReturn) {
                    callback.onSendRequest(index, Constant.REQ_RETURN);
                } else if (item == mRate) {
                    callback.onSendRequest(index, Constant.REQ_RETURNED);
                }
                return false;
            }
        });
        // The MenuPopupHelper shows the popup instead of popup.show(), so that setForceShowIcon
        // can show item icons.
        MenuPopupHelper menuHelper = new MenuPopupHelper(mContext, (MenuBuilder) menu, menuItemView);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();
    }


    /**
     * Binds viewData rows to cards. Each method that changes viewData catches any exception, so a
     * bad index or null data leaves both the list and the view unchanged.
     */
    public class AdapterRequest extends RecyclerView.Adapter<ViewHolder> {

        private Callback.OnAction callback;
        private static final String newline = "\n";
        private static final String space = "" + ' ';

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            ConstraintLayout layout;

            // Both layouts must have a ConstraintLayout as their root, or this cast throws
            // ClassCastException.
            if (GridView) {
                layout = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_grid_book, parent, false);

            } else {
                layout = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_request, parent, false);
            }
            return new ViewHolder(layout, callback);
        }

        public AdapterRequest(recivedRequests listener) {
            callback = listener;
        }

        /**
         * Appends without clearing. Callers that want a full replace clear viewData first, as
         * updateView does.
         */
        public void setDataSetChange(ArrayList<dcmRequest> data) {
            try {
                viewData.addAll(data);
                notifyDataSetChanged();
            } catch (Exception e) {
            }
        }

        /**
         * Inserts the page at index and animates only the new range. An index past the list end
         * throws, and the throw is swallowed before any change.
         */
        public void SetItemRangeChanged(int index, ArrayList<dcmRequest> data) {
            try {
                viewData.addAll(index, data);
                notifyItemRangeInserted(index, data.size());
            } catch (Exception e) {
            }
        }

        /**
         * Replaces one row in place. The index must still be inside the list, or the update is
         * silently dropped.
         */
        public void SetItemChanged(int index, dcmRequest data) {
            try {
                viewData.set(index, data);
                notifyItemChanged(index);
            } catch (Exception e) {
            }
        }

        /**
         * Later rows shift down by one, so indexes held by pending callbacks for those rows then
         * point at the next row.
         */
        public void RemoveItem(int index) {
            try {
                viewData.remove(index);
                notifyItemRemoved(index);
            } catch (Exception e) {
            }
        }

        @Override
        public int getItemCount() {
            return viewData.size();
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int i) {
            dcmRequest dt = viewData.get(i);

            ArrayList<String> MediaName;

            int request_STATUS, publish_STATUS;
            if (!GridView) {
                // Every button is hidden first because holders are recycled. Without this, a row
                // could keep buttons from the row it showed before.
                holder.Confirm.setVisibility(View.GONE);
                holder.Reject.setVisibility(View.GONE);
                holder.TBReceived.setVisibility(View.GONE);
                holder.TBIssued.setVisibility(View.GONE);
                holder.TbDelete.setVisibility(View.GONE);
                holder.TvMap.setVisibility(View.GONE);
                holder.Cancel.setVisibility(View.GONE);
                holder.TB_Rate.setVisibility(View.GONE);

                request_STATUS = dt.getREQUEST_STATUS();
                publish_STATUS = dt.getPUBLISH_STATUS();

                // The branches are checked in order and the first match wins, so at most one
                // button group shows per row. Example: request status REQ_REQUEST with publish
                // status REQ_CONFIRM skips the first branch and shows only Cancel.
                if (request_STATUS == Constant.REQ_REQUEST && (publish_STATUS != Constant.REQ_CONFIRM && publish_STATUS != Constant.REQ_REJECT && publish_STATUS != Constant.REQ_CANCEL)) {

                    holder.Confirm.setVisibility(View.VISIBLE);
                    holder.Reject.setVisibility(View.VISIBLE);

                } else if (request_STATUS == Constant.REQ_REQUEST && publish_STATUS == Constant.REQ_CONFIRM) {

                    holder.Cancel.setVisibility(View.VISIBLE);

                } else if (request_STATUS == Constant.REQ_MEET_CONFIRM && publish_STATUS == Constant.REQ_CONFIRM) {
                    holder.TBIssued.setVisibility(View.VISIBLE);
                    holder.Cancel.setVisibility(View.VISIBLE);
                    // The map button shows when either coordinate is non-zero, so a point at 0,0
                    // has no map button.
                    if ((dt.getLATITUDE() != 0.0f) || (dt.getLONGITUDE() != 0.0f)) {
                        holder.TvMap.setVisibility(View.VISIBLE);
                    }

                } else
                    if ((request_STATUS == Constant.REQ_MEET_CONFIRM || request_STATUS == Constant.REQ_COLLECTED || request_STATUS == Constant.REQ_DELETE)
                            && (publish_STATUS == Constant.REQ_COLLECT || publish_STATUS == Constant.REQ_CONFIRM)) {

                    holder.TBReceived.setVisibility(View.VISIBLE);

                } else if (publish_STATUS == Constant.REQ_COLLECT && publish_STATUS != Constant.REQ_RETURNED && request_STATUS == Constant.REQ_RETURNED) {
                    holder.TB_Rate.setVisibility(View.VISIBLE);
                } else if (request_STATUS == Constant.REQ_RETURNED
                        || request_STATUS == Constant.REQ_REJECT
                        || request_STATUS == Constant.REQ_CANCEL
                        || publish_STATUS == Constant.REQ_REJECT
                        || publish_STATUS == Constant.REQ_CANCEL
                        || publish_STATUS == Constant.REQ_RETURNED
                        || request_STATUS == Constant.REQ_DELETE) {
                    // Rows that reached an end state, whether returned, rejected, cancelled or
                    // deleted on either side, offer only Delete.
                    holder.TbDelete.setVisibility(View.VISIBLE);
                }

                // The user name is used when it is set, and the nickname otherwise.
                String UserName = dt.getNICKNAME();
                if (!Data.isEmptyString(dt.getUSER_NAME())) {
                    UserName = dt.getUSER_NAME();
                }

                // One line per step that has a timestamp, always in this order. Example: a request
                // confirmed and then cancelled yields three lines: the request line, then the
                // confirm line, then the cancel line. Any exception here, such as missing steps,
                // leaves ReqState empty.
                try {
                    dcReqSteps steps = dt.getSTEPS();
                    StringBuilder builder = new StringBuilder();
                    builder.append(getString(R.string.request_from)
                            + space + UserName
                            + space + mContext.getString(R.string.request_on)
                            + space + steps.getRequestedOn());

                    if (!Data.isEmptyString(steps.getConfirmOn())) {
                        builder.append(newline);
                        builder.append(getString(R.string.state_request)
                                + space + steps.getConfirmOn());
                    }
                    if (!Data.isEmptyString(steps.getMeetConfirmOn())) {
                        builder.append(newline);
                        builder.append(getString(R.string.state_meetup)
                                + space + steps.getMeetConfirmOn());
                    }
                    if (!Data.isEmptyString(steps.getCollectedOn())) {
                        builder.append(newline);
                        builder.append(getString(R.string.state_issued)
                                + space + steps.getCollectedOn());
                    }
                    if (!Data.isEmptyString(steps.getReturnedOn())) {
                        builder.append(newline);
                        builder.append(getString(R.string.state_recived)
                                + space + steps.getReturnedOn());
                    }
                    if (!Data.isEmptyString(steps.getRejectedOn())) {
                        builder.append(newline);
                        builder.append(getString(R.string.state_reject)
                                + space + steps.getRejectedOn());
                    }
                    if (!Data.isEmptyString(steps.getReqCanceledOn())) {
                        builder.append(newline);
                        builder.append(getString(R.string.state_cancel)
                                + space + steps.getReqCanceledOn());
                    }
                    holder.ReqState.setText(builder.toString());
                } catch (Exception e) {
                    holder.ReqState.setText("");
                }

            }


            holder.tv_title.setText(dt.getNAME());
            // The regional name, when set, replaces the plain name.
            if (!Data.isEmptyString(dt.getREGIONAL_NAME())) {
                holder.tv_title.setText(dt.getREGIONAL_NAME());
            }


            MediaName = dt.getMEDIA();
            // Only the first media entry is used as the cover. A null or empty list shows the
            // no_cover drawable.
            if (MediaName != null && MediaName.size() > 0) {
                // The server path is read from Utility.getConstant with the key "ServerPath".
                String ServerPath = Utility.Companion.getConstant(mContext, "ServerPath");
                String coverPath = MediaName.get(0);
                String coverFile = Utility.Companion.getPath(mContext, "images", coverPath);
                // Checked after getPath is called, so getPath also receives null or empty names.
                if (coverPath == null || coverPath.isEmpty()) {//No Photo Left
                    Glide.with(mContext)
                            .load(R.drawable.no_cover)
                            .into(holder.iv_cover);
                } else if (Utility.Companion.isExist(coverFile)) {//Load From File
                    Glide.with(mContext)
                            .load(coverFile)
                            .into(holder.iv_cover);
                } else {//Load From Net
                    // With no server path, nothing is loaded into the cover here.
                    if (ServerPath != null) {
                        Glide.with(mContext)
                                .load(ServerPath + coverPath)
                                .apply(new RequestOptions()
                                        .error(R.drawable.no_cover)
                                )
                                .into(holder.iv_cover);
                        // The image is also saved to coverFile, so later binds take the file
                        // branch above.
                        new Api.Companion.DownloadFile(coverFile, ServerPath + coverPath).execute();
                    }
                }
            } else {
                Glide.with(mContext)
                        .load(R.drawable.no_cover)
                        .into(holder.iv_cover);
            }
        }
    }


    /**
     * Holds one card's views and sends its clicks to the OnAction callback as row actions.
     */
    private class ViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        private Callback.OnAction OnClick;
        private ImageView iv_cover;
        private TextView tv_title,
                ReqState,
                TBReceived,
                TBIssued,
                TbDelete,
                Confirm,
                Reject,
                more,
                Cancel,
                TB_Rate,
                TvMap;

        /**
         * Views a layout lacks come back null from findViewById. The GridView branch below sets
         * listeners only on the views that mode uses.
         */
        ViewHolder(View v, Callback.OnAction callback) {
            super(v);
            OnClick = callback;
            iv_cover = v.findViewById(R.id.cover_pic);
            tv_title = v.findViewById(R.id.card_title);
            ReqState = v.findViewById(R.id.Request_state);

            Confirm = v.findViewById(R.id.CardConfirm);
            Reject = v.findViewById(R.id.CardReject);

            more = v.findViewById(R.id.info);

            TBReceived = v.findViewById(R.id.CardReceived);
            TBIssued = v.findViewById(R.id.CardIssued);
            TbDelete = v.findViewById(R.id.CardDelete);
            TvMap = v.findViewById(R.id.CardMap);
            Cancel = v.findViewById(R.id.CardCancel);
            TB_Rate = v.findViewById(R.id.CardRate);

            // The cover is clickable in both modes and opens the media viewer.
            iv_cover.setOnClickListener(this);

            if (GridView) {
                more.setOnClickListener(this);
            } else {
                Cancel.setOnClickListener(this);
                Confirm.setOnClickListener(this);
                Reject.setOnClickListener(this);
                TBReceived.setOnClickListener(this);
                TBIssued.setOnClickListener(this);
                TbDelete.setOnClickListener(this);
                TvMap.setOnClickListener(this);
                TB_Rate.setOnClickListener(this);
            }

        }

        @Override
        public void onClick(View v) {
            // Returns NO_POSITION while the holder is being removed or the layout is pending.
            // Clicks then are ignored so viewData is never read at -1.
            int index = getAdapterPosition();
            if (index == RecyclerView.NO_POSITION) {
                return;
            }
            final dcmRequest data = viewData.get(index);
            if (OnClick == null) {
                return;
            }

            // In grid mode, "more" opens the popup menu, which offers the actions that list mode
            // shows as buttons.
            if (GridView && v == more) {//Menu
                OnPopupMenu(index, v, OnClick);
            } else if (v == Confirm) {//Confirm
                OnClick.onSendRequest(index, Constant.REQ_CONFIRM);
            } else if (v == Cancel) {
                OnClick.onSendRequest(index, Constant.REQ_CANCEL);
            } else if (v == Reject) {
                OnClick.onSendRequest(index, Constant.REQ_REJECT);
            } else if (v == TBReceived) {//Recived
                // Both TBReceived and TB_Rate send REQ_RETURNED, which onSendRequest handles by
                // opening the Rating screen.
                OnClick.onSendRequest(index, Constant.REQ_RETURNED);
            } else if (v == TBIssued) {//BookIssued
                // REQ_COLLECT is not one of the codes onSendRequest checks, so it opens the Issuer
                // screen.
                OnClick.onSendRequest(index, Constant.REQ_COLLECT);
            } else if (v == TbDelete) {
                OnClick.onSendRequest(index, Constant.REQ_DELETE);
            } else if (v == TB_Rate) {
                OnClick.onSendRequest(index, Constant.REQ_RETURNED);
            } else if (v == more) {
                OnClick.onViewMore(index);
            } else if (v == iv_cover) {
                OnClick.onViewMedia(index);
            } else if (v == TvMap) {
                //geo:37.7749,-122.4194
                Uri gmmIntentUri = Uri.parse("geo:"
                        + data.getLATITUDE() + ","
                        + data.getLONGITUDE() + "?q="
                        + Uri.encode(data.getADDRESS()) + "&z=15");

                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Pinned to one maps package. startActivity then needs that app to be installed to
                // handle the intent.
                mapIntent.setPackage("com.google.android.apps.maps");

                startActivity(mapIntent);
            }
        }

    }

}
