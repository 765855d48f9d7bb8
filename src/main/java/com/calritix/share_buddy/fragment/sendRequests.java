/*
 * Lists the signed-in user's sent requests in a paged, swipe-refreshable RecyclerView and lets the
 * user act on each one. Rows come from local Database queries, are parsed by DataFun, and land in
 * the shared viewData list, which the inner AdapterRequest both edits and binds from. A scroll
 * listener asks for further pages by offset, and the on_fetch flag guards it. Card buttons and
 * popup menu items route through the Callback.OnAction methods. These either open another activity
 * for a result or confirm and then call the API through sendRequest, and returning results re-read
 * a single row through onActivityResult. The request count is pushed separately to tab 1 of the
 * Home activity.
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
import com.calritix.share_buddy.activity.Rating;
import com.calritix.share_buddy.activity.Reader;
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

/**
 * Serves as the adapter's action callback and as the swipe refresh listener, so every position a
 * card passes back indexes directly into viewData.
 */
public class sendRequests extends Fragment implements Callback.OnAction, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Holds the rows in display order. AdapterRequest edits it and then issues the matching
     * notification, so positions read in callbacks stay in step with what the RecyclerView shows.
     */
    private ArrayList<dcmRequest> viewData = new ArrayList<>();
    private TextView NoRecord;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RelativeLayout LayoutLoader;
    private ProgressBar progressbar;
    private RecyclerView mRecyclerView;
    private AdapterRequest mAdapter;
    private LinearLayoutManager mLayoutManager;
    private GridLayoutManager mGridLayoutManager;
    /**
     * Set when a scroll-triggered page load starts and cleared only when a page of exactly
     * Constant.LIMIT rows arrives. A short, empty or failed page therefore stops further scroll
     * loads until a full page comes back, for example from a refresh.
     */
    private boolean on_fetch = false;
    /**
     * Chooses the layout manager, the card layout inflated per row, which views get click
     * listeners, and whether list-only binding runs. It is read at build, bind and scroll time.
     */
    private boolean GridView = false;
    private Activity mActivity;
    private Context mContext;
    /**
     * Stays null unless the host activity is Home, and every tab-count update is skipped when it
     * is null.
     */
    private Home mHome=null;

    /**
     * Context and activity are captured once here and reused by every later callback and intent in
     * this fragment.
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = getContext();
        this.mActivity = getActivity();
        if (mActivity instanceof Home) {
            this.mHome = (Home) mActivity;
        }
    }

    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.card_list, container, false);
    }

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
        // Both layout managers are created up front so buildView can pick one. The grid's span
        // count comes from Utility for the current context and is recomputed on configuration
        // changes.
        mGridLayoutManager = new GridLayoutManager(mContext, Utility.Companion.gridCount(mContext));
        mLayoutManager = new LinearLayoutManager(mContext);
        // Runs only after all views are looked up, because buildView and the loads it starts touch
        // mRecyclerView, progressbar and NoRecord.
        buildView();
    }

    public void onConfigurationChanged(Configuration config) {
        // Keeps the grid's column count in line with the new configuration, such as a rotation.
        // The linear manager needs no change.
        mGridLayoutManager.setSpanCount(Utility.Companion.gridCount(mContext));
        super.onConfigurationChanged(config);
    }

    /**
     * The layout manager and adapter must be set before getDataset runs, because updateView calls
     * into mAdapter when the data arrives.
     */
    public void buildView() {
        if (GridView) {
            mRecyclerView.setLayoutManager(mGridLayoutManager);
        } else {
            mRecyclerView.setLayoutManager(mLayoutManager);
        }
        mAdapter = new AdapterRequest(this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(ScrollListener);
        // The count and the first page are loaded independently. The count feeds Home's tab, while
        // getDataset(0) replaces the list.
        updateCount();
        getDataset(0);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Only results from screens this fragment opened with ACT_MY_REQUEST_BOOK (Details,
            // Rating and Reader) refresh a row. The index extra is the row the screen was opened
            // for and defaults to 0 when it is absent.
            if (requestCode == Constant.ACT_MY_REQUEST_BOOK) {
                int index = data.getIntExtra("index", 0);
                updateData(index);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * offset is the number of rows already shown, so it is both the query offset and the position
     * where the new page is inserted. On failure only the first page, offset 0, empties the list,
     * and a failed later page keeps the current rows.
     */
    private void getDataset(final int offset) {
        if (Data.isSigned(mContext)) {
            progressbar.setVisibility(View.VISIBLE);
            Database mDatabase = new Database(mContext);
            mDatabase.getSendRequest(Data.GetUserData(mContext).getUSER_ID(), offset, new Database.Callback() {
                public void onSuccess(@Nullable String response) {
                    // Both spinners are stopped before parsing, so they stop even when the parsed
                    // list is empty.
                    mSwipeRefreshLayout.setRefreshing(false);
                    progressbar.setVisibility(View.GONE);
                    ArrayList<dcmRequest> result = DataFun.Companion.string2RequestList(response);
                    updateView(result, offset);
                }

                public void onFailed() {
                    mSwipeRefreshLayout.setRefreshing(false);
                    progressbar.setVisibility(View.GONE);
                    if (offset == 0) {
                        updateView(new ArrayList<>(), offset);
                    }
                }
            });
            mDatabase.close();
        } else if (offset == 0) {
            updateView(new ArrayList<>(), offset);
        }
    }

    /**
     * Shows the spinner around the count query and reports the result as tab 1's badge on Home. A
     * failure or a signed-out user reports 0.
     */
    private void updateCount() {
        if (Data.isSigned(mContext)) {
            progressbar.setVisibility(View.VISIBLE);
            Database mDatabase = new Database(this.mContext);
            mDatabase.getSendRequestCount(Data.GetUserData(this.mContext).getUSER_ID(), new Database.Callback() {
                public void onSuccess(@Nullable String response) {
                    if (mHome != null) {
                        // The response must be a plain decimal integer string for
                        // Integer.parseInt.
                        mHome.tabCount(1, Integer.parseInt(response));
                    }
                }
                public void onFailed() {
                    if (mHome != null) {
                        mHome.tabCount(1, 0);
                    }
                }
            });
            mDatabase.close();
            progressbar.setVisibility(View.GONE);
        } else if (this.mHome != null) {
            mHome.tabCount(1, 0);
        }
    }

    /**
     * Re-reads one request by its request number and swaps the parsed row in place through
     * SetItemChanged. A failed read leaves the row as it was. index must be valid in viewData,
     * since it is read before the query starts.
     */
    private void updateData(final int index) {
        Database mDatabase = new Database(this.mContext);
        Log.Companion.e("data", this.viewData.get(index).getREQUEST_NUMBER());
        mDatabase.getBookData(this.viewData.get(index).getREQUEST_NUMBER(), new Database.Callback() {
            public void onSuccess(@Nullable String response) {
                dcmRequest book = DataFun.Companion.string2Request(response);
                mAdapter.SetItemChanged(index, book);
            }

            public void onFailed() {
            }
        });
        mDatabase.close();
    }

    /**
     * Merges a page into the list. Offset 0 replaces everything, and a positive offset inserts at
     * that position. For example, with 20 rows shown, a second page of 20 goes to
     * SetItemRangeChanged(20, page), filling positions 20 to 39. An empty page with a positive
     * offset changes nothing.
     */
    private void updateView(ArrayList<dcmRequest> requests, int offset) {
        // Hidden first so that only an empty first page makes the empty message visible.
        NoRecord.setVisibility(View.GONE);
        int recordCount = requests.size();
        if (recordCount > 0) {
            if (offset > 0) {
                this.mAdapter.SetItemRangeChanged(offset, requests);
            } else {
                // The list is cleared here because setDataSetChange appends with addAll and does
                // not replace.
                this.viewData.clear();
                this.mAdapter.setDataSetChange(requests);
            }
        } else if (offset == 0) {
            NoRecord.setVisibility(View.VISIBLE);
            this.viewData.clear();
            this.mAdapter.setDataSetChange(requests);
        }
        // A page of exactly LIMIT rows suggests more may exist, so paging is unlocked. Fewer rows
        // leave on_fetch as it was.
        if (recordCount == Constant.LIMIT) {
            this.on_fetch = false;
        }
        SwipeRefreshLayout swipeRefreshLayout = this.mSwipeRefreshLayout;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        this.mRecyclerView.invalidate();
    }

    /**
     * Swipe refresh reloads only the first page, which replaces the list. The tab count is not
     * re-read here.
     */
    public void onRefresh() {
        getDataset(0);
    }

    /**
     * Details is started for a result through the activity, so the row at index is re-read when it
     * returns with RESULT_OK.
     */
    public void onViewMore(int index) {
        Intent intent = new Intent(this.mContext, Details.class);
        intent.putExtra("id", this.viewData.get(index).getBOOK_ID());
        intent.putExtra("index", index);
        this.mActivity.startActivityForResult(intent, Constant.ACT_MY_REQUEST_BOOK);
    }

    /**
     * Dispatches by the requested status. Signed-out users are redirected, and users without a
     * name get no action. REQ_RETURN opens Rating, cancel and delete ask for confirmation before
     * calling the API, and any other status opens Reader. For example, the Collect button passes
     * REQ_COLLECTED, which falls through to Reader with the request number.
     */
    public void onSendRequest(final int Index, final int Status) {
        // The row is read before the sign-in check, so Index must be valid even when the user is
        // redirected.
        dcmRequest Book = this.viewData.get(Index);
        if (!Data.isSigned(this.mContext)) {
            DataFun.Companion.redirectPath(this.mContext, this.mActivity, 3);
            return;
        }
        if (Data.isHaveName(this.mContext)) {
            if (Status == Constant.REQ_RETURN) {
                Intent intent = new Intent(mContext, Rating.class);
                intent.putExtra("id", Book.getREQUEST_NUMBER());
                intent.putExtra("index", Index);
                intent.putExtra("Data", "reader");
                this.mActivity.startActivityForResult(intent, Constant.ACT_MY_REQUEST_BOOK);
            } else if (Status == Constant.REQ_CANCEL) {
                // Only confirming the dialog sends the change, and dismissing it with cancel does
                // nothing.
                Utility.Companion.appConfirm(this.mContext, getString(R.string.confirm_cancel), new Utility.Companion.AlertCallback() {
                    public void onAlertOk() {
                        sendRequest(Index, Status);
                    }

                    public void onAlertCancel() {
                    }
                });
            } else {
                if (Status == Constant.REQ_DELETE) {
                    Utility.Companion.appConfirm(this.mContext, getString(R.string.confirm_delete_request), new Utility.Companion.AlertCallback() {
                        public void onAlertOk() {
                            sendRequest(Index, Status);
                        }

                        public void onAlertCancel() {
                        }
                    });
                } else {
                    // Reached for REQ_COLLECTED and REQ_MEET, the statuses sent by the Collect and
                    // Meet-up actions.
                    Intent intent = new Intent(mContext, Reader.class);
                    intent.putExtra("id", Book.getREQUEST_NUMBER());
                    intent.putExtra("index", Index);
                    mActivity.startActivityForResult(intent, Constant.ACT_MY_REQUEST_BOOK);
                }
            }
        }
    }

    /**
     * Passes the row's whole media list as a Serializable extra. It uses the fragment's own
     * startActivity because no result is needed.
     */
    public void onViewMedia(int index) {
        Intent intent = new Intent(mContext, FileView.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("Data", viewData.get(index).getMEDIA());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Kept empty to satisfy Callback.OnAction, and nothing here reacts to it.
     */
    public void onChangeData(int position, int Limit) {
    }

    /**
     * Shows the full-screen loader while the API call runs. On success a delete removes the row
     * locally, and any other status re-reads the row from the Database. Both paths then refresh
     * the tab count, and every outcome hides the loader.
     */
    void sendRequest(final int Index, int Status) {
        LayoutLoader.setVisibility(View.VISIBLE);
        dcmRequest Book = viewData.get(Index);
        ApiFun.Companion.updateRequest(mContext, Book.getREQUEST_NUMBER(), Book.getBOOK_ID(), Status, new ApiFun.Callback() {
            public void onSuccess(@Nullable dcApi api) {
                LayoutLoader.setVisibility(View.GONE);
                if (Status == Constant.REQ_DELETE) {
                    // Removing locally shifts every later row up by one, and notifyItemRemoved
                    // keeps adapter positions matching viewData.
                    mAdapter.RemoveItem(Index);
                } else {
                    updateData(Index);
                }
                // The toast shows the status and message that the API returned for this update.
                DataFun.Companion.showToast(mContext, api.getStatus(), api.getMessage());
                updateCount();
            }

            public void onError(@Nullable String message) {
                LayoutLoader.setVisibility(View.GONE);
                // A transport-level error shows a fixed connection message instead of any server
                // text.
                DataFun.Companion.showToast(mContext, "Error", getString(R.string.connection_failed));
            }

            public void onFailed(@Nullable dcApi api) {
                LayoutLoader.setVisibility(View.GONE);
                DataFun.Companion.showToast(mContext, api.getStatus(), api.getMessage());
            }
        });
    }

    /**
     * Builds the action menu for a grid card from the row's current status. The library-internal
     * MenuBuilder and MenuPopupHelper are used, hence the RestrictedApi suppression, so that icons
     * are forced to show.
     */
    @SuppressLint({"RestrictedApi"})
    public void OnPopupMenu(final int index, View v, final Callback.OnAction callback) {
        PopupMenu popupMenu = new PopupMenu(mContext, v);
        popupMenu.inflate(R.menu.request_action);
        Menu menu = popupMenu.getMenu();
        final MenuItem mCollect = menu.findItem(R.id.MenuCollect);
        final MenuItem mCancel = menu.findItem(R.id.MenuCancel);
        final MenuItem mMore = menu.findItem(R.id.MenuMore);
        final MenuItem mMeetup = menu.findItem(R.id.MenuMeetup);
        final MenuItem mReturn = menu.findItem(R.id.MenuReturned);
        final MenuItem mRate = menu.findItem(R.id.MenuRate);
        // Items are only ever made visible here. Which items start visible is decided by the
        // request_action menu resource, and the switch plus the cancel check below add to that.
        int STATUS = viewData.get(index).getREQUEST_STATUS();
        switch (STATUS) {
            case Constant.REQ_CONFIRM:
                mCollect.setVisible(true);
                mMeetup.setVisible(true);
                break;
            case Constant.REQ_REJECT:
                break;
            case Constant.REQ_COLLECT:
            case Constant.REQ_MEET_CONFIRM:
                mCollect.setVisible(true);
                break;
            case Constant.REQ_COLLECTED:
                mReturn.setVisible(true);
                break;
            case Constant.REQ_RETURNED:
                mRate.setVisible(true);
                break;
        }
        // Cancel is offered in the confirmed, requested and meet states, and the switch may have
        // already shown other items for confirmed.
        if (STATUS == Constant.REQ_CONFIRM || STATUS == Constant.REQ_REQUEST || STATUS == Constant.REQ_MEET) {
            mCancel.setVisible(true);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Returns false for every item, and with no callback a click does nothing.
                if (callback == null) {
                    return false;
                }
                if (menuItem == mMore) {
                    callback.onViewMore(index);
                } else if (menuItem == mCollect) {
                    callback.onSendRequest(index, Constant.REQ_COLLECTED);
                } else if (menuItem == mCancel) {
                    callback.onSendRequest(index, Constant.REQ_CANCEL);
                } else if (menuItem == mMeetup) {
                    callback.onSendRequest(index, Constant.REQ_MEET);
                } else if (menuItem == mReturn) {
                    callback.onSendRequest(index, Constant.REQ_RETURN);
                } else if (menuItem == mRate) {
                    // Rate and Returned both send REQ_RETURN, which onSendRequest turns into
                    // opening the Rating screen.
                    callback.onSendRequest(index, Constant.REQ_RETURN);
                }
                return false;
            }
        });
        // The popup's menu is cast to MenuBuilder and shown through MenuPopupHelper at the anchor
        // view. Only this helper's popup is shown, not popupMenu itself.
        MenuPopupHelper menuHelper = new MenuPopupHelper(mContext, (MenuBuilder) menu, v);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();
    }

    /**
     * Adapter over the outer viewData list. Each mutator edits the list and then notifies the
     * matching range, and any exception is swallowed. An out-of-range position therefore fails
     * before the list changes and is silently ignored.
     */
    public class AdapterRequest extends RecyclerView.Adapter<ViewHolder> {

        private static final String newline = "\n";
        private static final String space = " ";
        private Callback.OnAction callback;

        @NonNull
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewgroup, int i) {
            if (GridView) {
                ConstraintLayout v = (ConstraintLayout) LayoutInflater.from(viewgroup.getContext()).inflate(R.layout.card_grid_book, viewgroup, false);
                return new ViewHolder(v, this.callback);
            } else {
                ConstraintLayout v = (ConstraintLayout) LayoutInflater.from(viewgroup.getContext()).inflate(R.layout.card_request, viewgroup, false);
                return new ViewHolder(v, this.callback);
            }
        }

        public AdapterRequest(sendRequests mCallback) {
            this.callback = mCallback;
        }

        /**
         * Appends and does not replace, so a full reload relies on the caller clearing viewData
         * first.
         */
        public void setDataSetChange(ArrayList<dcmRequest> Data) {
            try {
                viewData.addAll(Data);
                notifyDataSetChanged();
            } catch (Exception ignored) {
            }
        }

        /**
         * Position may range from 0 to the current size, and inserting at the size appends the
         * page at the end.
         */
        public void SetItemRangeChanged(int Position, ArrayList<dcmRequest> Data) {
            try {
                viewData.addAll(Position, Data);
                notifyItemRangeInserted(Position, Data.size());
            } catch (Exception ignored) {
            }
        }

        /**
         * Replaces one row and redraws only that position.
         */
        public void SetItemChanged(int Position, dcmRequest Data) {
            try {
                viewData.set(Position, Data);
                notifyItemChanged(Position);
            } catch (Exception ignored) {
            }
        }

        public void RemoveItem(int Position) {
            try {
                viewData.remove(Position);
                notifyItemRemoved(Position);
            } catch (Exception ignored) {
            }
        }

        public int getItemCount() {
            return viewData.size();
        }

        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            dcmRequest data = viewData.get(position);

            if (!GridView) {
                // Every action view is hidden first because holders are recycled and would
                // otherwise keep the previous row's buttons.
                holder.Cancel.setVisibility(View.GONE);
                holder.TB_Return.setVisibility(View.GONE);
                holder.Collect.setVisibility(View.GONE);
                holder.TB_MeetUp.setVisibility(View.GONE);
                holder.TB_Rate.setVisibility(View.GONE);
                holder.TbDelete.setVisibility(View.GONE);
                holder.TvMap.setVisibility(View.GONE);

                int REQUEST_STATUS = data.getREQUEST_STATUS();
                int PUBLISH_STATUS = data.getPUBLISH_STATUS();

                // Branches are checked in order and at most one runs. For example, REQUEST_STATUS
                // REQ_COLLECTED with PUBLISH_STATUS REQ_RETURNED fails the Return branch, which
                // excludes returned, and matches the Rate branch.
                if (PUBLISH_STATUS == Constant.REQ_DEFAULT && REQUEST_STATUS == Constant.REQ_REQUEST) {
                    holder.Cancel.setVisibility(View.VISIBLE);
                } else if (PUBLISH_STATUS == Constant.REQ_CONFIRM && REQUEST_STATUS == Constant.REQ_REQUEST) {
                    holder.TB_MeetUp.setVisibility(View.VISIBLE);
                    holder.Cancel.setVisibility(View.VISIBLE);
                } else if (REQUEST_STATUS == Constant.REQ_MEET_CONFIRM && (PUBLISH_STATUS == Constant.REQ_COLLECT || PUBLISH_STATUS == Constant.REQ_CONFIRM)) {
                    holder.Collect.setVisibility(View.VISIBLE);
                    holder.Cancel.setVisibility(View.VISIBLE);
                    // The map link is shown only when the coordinates are not both zero, because
                    // (0, 0) is treated as no meeting location.
                    if (data.getLATITUDE() != 0 || data.getLONGITUDE() != 0) {
                        holder.TvMap.setVisibility(View.VISIBLE);
                    }
                } else if (REQUEST_STATUS == Constant.REQ_COLLECTED && PUBLISH_STATUS != Constant.REQ_RETURNED && PUBLISH_STATUS != Constant.REQ_DELETE) {
                    holder.TB_Return.setVisibility(View.VISIBLE);
                } else if ((REQUEST_STATUS == Constant.REQ_COLLECTED || REQUEST_STATUS == Constant.REQ_MEET_CONFIRM) && PUBLISH_STATUS != Constant.REQ_REJECT && PUBLISH_STATUS != Constant.REQ_CANCEL && (PUBLISH_STATUS == Constant.REQ_RETURNED || PUBLISH_STATUS == Constant.REQ_DELETE)) {
                    holder.TB_Rate.setVisibility(View.VISIBLE);
                } else if (REQUEST_STATUS == Constant.REQ_RETURNED || REQUEST_STATUS == Constant.REQ_REJECT || REQUEST_STATUS == Constant.REQ_CANCEL || PUBLISH_STATUS == Constant.REQ_REJECT || PUBLISH_STATUS == Constant.REQ_CANCEL || PUBLISH_STATUS == Constant.REQ_DELETE) {
                    holder.TbDelete.setVisibility(View.VISIBLE);
                }
                // The account user name replaces the nickname whenever it is non-empty.
                String Name = data.getNICKNAME();
                if (!Data.isEmptyString(data.getUSER_NAME())) {
                    Name = data.getUSER_NAME();
                }
                // Any exception while building the history text, such as missing steps, leaves
                // it empty, so a recycled holder keeps no earlier row's text.
                try {
                    dcReqSteps steps = data.getSTEPS();
                    // The history text starts with the requested line and then adds one line per
                    // non-empty step date, in a fixed order regardless of when each happened.
                    String State = getString(R.string.requested_to) + " " + Name + " " + mContext.getString(R.string.request_on) + " " + steps.getRequestedOn();
                    if (!Data.isEmptyString(steps.getConfirmOn())) {
                        State += newline + getString(R.string.state_request) + " " + steps.getConfirmOn();
                    }
                    if (!Data.isEmptyString(steps.getMeetConfirmOn())) {
                        State += newline + getString(R.string.state_meetup) + " " + steps.getMeetConfirmOn();
                    }
                    if (!Data.isEmptyString(steps.getCollectedOn())) {
                        State += newline + getString(R.string.state_collected) + " " + steps.getCollectedOn();
                    }
                    if (!Data.isEmptyString(steps.getReturnedOn())) {
                        State += newline + getString(R.string.state_return) + " " + steps.getReturnedOn();
                    }
                    if (!Data.isEmptyString(steps.getRejectedOn())) {
                        State += newline + getString(R.string.state_reject) + " " + steps.getRejectedOn();
                    }
                    if (!Data.isEmptyString(steps.getReqCanceledOn())) {
                        State += newline + getString(R.string.state_cancel) + " " + steps.getReqCanceledOn();
                    }
                    holder.ReqState.setText(State);
                } catch (Exception ignored) {
                    holder.ReqState.setText("");
                }
            }

            // The regional name overrides the plain name whenever it is non-empty, because both
            // are set and the second wins.
            holder.tv_title.setText(data.getNAME());
            if (!Data.isEmptyString(data.getREGIONAL_NAME())) {
                holder.tv_title.setText(data.getREGIONAL_NAME());
            }

            // Only the first media file is used as the cover, and a null or empty list shows the
            // no_cover drawable.
            ArrayList<String> Media = data.getMEDIA();
            if (Media != null && Media.size() > 0) {
                String ServerPath = Utility.Companion.getConstant(mContext, "ServerPath");
                String fileName = Media.get(0);
                String filePath = Utility.Companion.getPath(mContext, "images", fileName);
                if (fileName != null && !fileName.isEmpty()) {
                    // A local copy is preferred. Otherwise the image loads from ServerPath plus
                    // the file name with no_cover on error, and a background download saves it to
                    // filePath so that later binds find it locally.
                    if (Utility.Companion.isExist(filePath)) {
                        Glide.with(mContext).load(filePath).into(holder.iv_cover);
                    } else {
                        // With no configured server path, no image load is started for this
                        // holder.
                        if (ServerPath != null) {
                            String DownloadURL = ServerPath + fileName;
                            Glide.with(mContext).load(DownloadURL).apply(new RequestOptions().error(R.drawable.no_cover)).into(holder.iv_cover);
                            new Api.Companion.DownloadFile(filePath, DownloadURL).execute();
                        }
                    }
                } else {
                    Glide.with(mContext).load(R.drawable.no_cover).into(holder.iv_cover);
                }
            } else {
                Glide.with(mContext).load(R.drawable.no_cover).into(holder.iv_cover);
            }
        }
    }

    /**
     * Holds the views of either card layout and forwards clicks to the OnAction callback. Which
     * views listen depends on GridView when the holder is created.
     */
    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView iv_cover;
        private TextView tv_title, ReqState, TbDelete, TB_Rate, Cancel, Collect, more, TB_Return, TB_MeetUp, TvMap;
        private Callback.OnAction OnClick;

        ViewHolder(View v, Callback.OnAction callback) {
            super(v);

            this.OnClick = callback;
            iv_cover = v.findViewById(R.id.cover_pic);
            tv_title = v.findViewById(R.id.card_title);
            ReqState = v.findViewById(R.id.Request_state);

            TbDelete = v.findViewById(R.id.CardDelete);
            TB_Rate = v.findViewById(R.id.CardRate);
            Cancel = v.findViewById(R.id.CardCancel);
            Collect = v.findViewById(R.id.CardCollect);
            more = v.findViewById(R.id.info);
            TB_Return = v.findViewById(R.id.CardReturn);
            TB_MeetUp = v.findViewById(R.id.CardMeetUp);
            TvMap = v.findViewById(R.id.CardMap);

            iv_cover.setOnClickListener(this);
            // In grid mode only the cover and the info view listen, and the per-status actions are
            // reached through the popup menu instead.
            if (GridView) {
                more.setOnClickListener(this);
            } else {
                Cancel.setOnClickListener(this);
                Collect.setOnClickListener(this);
                TB_Return.setOnClickListener(this);
                TB_MeetUp.setOnClickListener(this);
                TB_Rate.setOnClickListener(this);
                TbDelete.setOnClickListener(this);
                TvMap.setOnClickListener(this);
            }
        }

        public void onClick(View v) {
            // NO_POSITION is returned while the row is being removed or laid out, and such clicks
            // are dropped.
            int index = getAdapterPosition();
            if (index == RecyclerView.NO_POSITION) {
                return;
            }
            dcmRequest Book = viewData.get(index);
            if (this.OnClick == null) {
                return;
            }
            // The info view opens the popup only in grid mode. The button comparisons after it can
            // only match in list mode, where those listeners are attached.
            if (GridView && v == more) {
                OnPopupMenu(index, v, this.OnClick);
            } else if (v == Cancel) {
                OnClick.onSendRequest(index, Constant.REQ_CANCEL);
            } else if (v == Collect) {
                OnClick.onSendRequest(index, Constant.REQ_COLLECTED);
            } else if (v == TB_Rate) {
                // Rate and Return both send REQ_RETURN, and onSendRequest opens Rating for it.
                OnClick.onSendRequest(index, Constant.REQ_RETURN);
            } else if (v == TB_Return) {
                OnClick.onSendRequest(index, Constant.REQ_RETURN);
            } else if (v == TB_MeetUp) {
                OnClick.onSendRequest(index, Constant.REQ_MEET);
            } else if (v == iv_cover && Book.getMEDIA() != null) {
                OnClick.onViewMedia(index);
            } else if (v == TbDelete) {
                OnClick.onSendRequest(index, Constant.REQ_DELETE);
            } else if (v == TvMap) {
                // Builds a geo URI from the row's coordinates, with the URI-encoded address as the
                // query and zoom level 15. The intent is pinned to the named maps package.
                Uri gmmIntentUri = Uri.parse("geo:" + Book.getLATITUDE() + "," + Book.getLONGITUDE() + "?q=" + Uri.encode(Book.getADDRESS()) + "&z=15");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                startActivity(mapIntent);
            }
        }
    }

    /**
     * Starts the next page load when the user nears the end of the list. It reads counts from
     * whichever layout manager is active.
     */
    private final RecyclerView.OnScrollListener ScrollListener = new RecyclerView.OnScrollListener() {
        public void onScrolled(RecyclerView recyclerView, int deltaX, int deltaY) {
            super.onScrolled(recyclerView, deltaX, deltaY);
            int totalItemCount;
            int firstVisibleItem;
            if (GridView) {
                totalItemCount = mGridLayoutManager.getItemCount();
                firstVisibleItem = (mGridLayoutManager).findFirstVisibleItemPosition();
            } else {
                totalItemCount = mLayoutManager.getItemCount();
                firstVisibleItem = (mLayoutManager).findFirstVisibleItemPosition();
            }
            // All three conditions must hold: the first visible row is within SCROLL_LIMIT of the
            // end, at least LIMIT rows are loaded, and no load is pending. For example, with LIMIT
            // 10, SCROLL_LIMIT 5 and 10 rows, scrolling until row 5 is first visible loads offset
            // 10.
            if (firstVisibleItem >= totalItemCount - Constant.SCROLL_LIMIT && totalItemCount >= Constant.LIMIT && !on_fetch) {
                // Set before the load so repeated scroll events cannot start the same page twice.
                on_fetch = true;
                getDataset(totalItemCount);
            }
        }
    };
}
