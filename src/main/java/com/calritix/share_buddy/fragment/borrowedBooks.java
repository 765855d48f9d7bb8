/*
 * Shows the signed-in user's borrowed-book requests in a list that refreshes on a pull-down,
 * loading rows from the local Database by user id one page at a time and appending more pages as
 * the user scrolls. Row buttons, or a popup menu in grid mode, map to request status codes and all
 * go through onSendRequest. That method opens the Rating or Reader activity, or asks for
 * confirmation and then calls sendRequest. sendRequest posts the new status through ApiFun and
 * then removes or reloads that row. The shared viewData list is the single row store, changed only
 * through adapter methods, and the tab badge count is refreshed through Books.TabCount(1, ...)
 * after the first load and after each successful change.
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
import com.calritix.share_buddy.activity.Books;
import com.calritix.share_buddy.activity.Details;
import com.calritix.share_buddy.activity.FileView;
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
 * The fragment is its own OnAction callback, so the adapter and view holders pass row clicks back
 * to it, and it also handles pull-to-refresh.
 */
public class borrowedBooks extends Fragment implements Callback.OnAction, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set once in onCreate, before any view exists; every later database, API and intent call uses
     * these two references.
     */
    private Context mContext;
    private Activity mActivity;
    /**
     * Both managers are built in onViewCreated. buildView attaches one of them by GridView, and
     * the scroll listener reads the one that matches the flag.
     */
    private GridLayoutManager mGridLayoutManager;
    private LinearLayoutManager mLayoutManager;
    /**
     * LayoutLoader covers the screen while sendRequest waits on the server, while progressbar
     * shows while a page loads from the database.
     */
    private RelativeLayout LayoutLoader;
    private ProgressBar progressbar;

    private RecyclerView mRecyclerView;
    private AdapterRequest mAdapter;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView NoRecord;

    /**
     * Positions passed through click handlers, menus and activity results are indexes into this
     * list, so they hold only until the next insert or removal.
     */
    private ArrayList<dcmRequest> viewData = new ArrayList<>();
    /**
     * Stops one scroll gesture from requesting the same next page many times. It is set true when
     * a next page is requested and reset only when a returned page holds exactly Constant.LIMIT
     * rows.
     */
    private boolean on_fetch = false;
    /**
     * Picks the layout manager, the card layout, which views get click listeners, and whether the
     * popup menu or the row buttons drive actions. It is never set to true here.
     */
    private boolean GridView = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        mActivity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.card_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        // A pull-down calls onRefresh, which reloads from offset zero.
        mSwipeRefreshLayout.setOnRefreshListener(this);

        NoRecord = view.findViewById(R.id.no_record);
        // The shared card_list layout has a generic empty view, so its text is set for this
        // screen.
        NoRecord.setText(R.string.no_book_found);

        LayoutLoader = view.findViewById(R.id.LayoutLoader);
        progressbar = view.findViewById(R.id.progressBar);

        mRecyclerView = view.findViewById(R.id.mRecycler);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // The span count comes from Utility.gridCount and is recomputed in onConfigurationChanged,
        // so a rotated screen gets a new column count without rebuilding the adapter.
        mGridLayoutManager = new GridLayoutManager(mContext, Utility.Companion.gridCount(mContext));
        mLayoutManager = new LinearLayoutManager(mContext);

        buildView();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Only the grid manager has a span count, so the linear manager needs no update here.
        mGridLayoutManager.setSpanCount(Utility.Companion.gridCount(mContext));
        super.onConfigurationChanged(config);
    }

    /**
     * Attaches the layout manager, a fresh adapter and the paging scroll listener, then asks for
     * the tab count and the first page. The first page uses skip 0, which replaces anything
     * already in viewData.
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

        updateCount();
        getDataset(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for ACT_MY_REQUEST_BOOK is handled. The "index" extra is the
        // row position put into the intent by onViewMore or onSendRequest, and it defaults to 0 if
        // missing. That one row is then reloaded from the database.
        if (resultCode == Activity.RESULT_OK && requestCode == Constant.ACT_MY_REQUEST_BOOK) {
            int Index = data.getIntExtra("index", 0);
            updateData(Index);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * skip is the number of rows already shown and is used as the offset. Both callbacks stop the
     * spinners. A failure clears the list only for the first page, so a failed later page leaves
     * the current rows as they are. A user who is not signed in gets the empty state without a
     * database call.
     */
    private void getDataset(final int skip) {
        if (Data.isSigned(mContext)) {
            progressbar.setVisibility(View.VISIBLE);
            Database db = new Database(mContext);

            db.getBorrowedBooks(Data.GetUserData(mContext).getUSER_ID(), skip, new Database.Callback() {
                @Override
                public void onSuccess(@Nullable String Data) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    progressbar.setVisibility(View.GONE);
                    // The database returns one string that DataFun turns into request models.
                    // updateView then decides whether to replace or append.
                    ArrayList<dcmRequest> items = DataFun.Companion.string2RequestList(Data);
                    updateView(items, skip);
                }

                @Override
                public void onFailed() {
                    mSwipeRefreshLayout.setRefreshing(false);
                    progressbar.setVisibility(View.GONE);
                    if (skip == 0) updateView(new ArrayList<>(), skip);
                }
            });
            db.close();
        } else {
            if (skip == 0) updateView(new ArrayList<>(), skip);
        }
    }

    /**
     * Tab index 1 gets the borrowed count. The success value is parsed as an int, and a failure or
     * a signed-out user shows 0.
     */
    private void updateCount() {
        if (Data.isSigned(mContext)) {
            Database db = new Database(mContext);

            db.getBorrowedBooksCount(Data.GetUserData(mContext).getUSER_ID(), new Database.Callback() {
                @Override
                public void onSuccess(@Nullable String Data) {
                    Books.TabCount(1, Integer.parseInt(Data));
                }

                @Override
                public void onFailed() {
                    Books.TabCount(1, 0);
                }
            });
            db.close();
        } else {
            Books.TabCount(1, 0);
        }
    }

    /**
     * Reloads a single row by its REQUEST_NUMBER through getBookData and writes the result back
     * into the same position with SetItemChanged. A failure leaves the row unchanged. index must
     * be within viewData, because get is called before the query starts.
     */
    private void updateData(final int index) {
        Database db = new Database(mContext);
        Log.Companion.e("data", viewData.get(index).getREQUEST_NUMBER());
        db.getBookData(viewData.get(index).getREQUEST_NUMBER(), new Database.Callback() {
            @Override
            public void onSuccess(@Nullable String Data) {
                dcmRequest item = DataFun.Companion.string2Request(Data);
                mAdapter.SetItemChanged(index, item);
            }

            @Override
            public void onFailed() {

            }
        });
        db.close();
    }

    /**
     * Worked cases: skip 0 with 3 rows hides the empty view, clears viewData, adds the 3 rows and
     * redraws all. skip 20 with 10 rows inserts at positions 20 to 29 and notifies that range.
     * skip 0 with no rows shows the empty view and clears the list. skip above 0 with no rows
     * changes nothing.
     */
    private void updateView(ArrayList<dcmRequest> Result, int skip) {
        NoRecord.setVisibility(View.GONE);

        if (Result.size() > 0) {
            if (skip > 0) {
                mAdapter.SetItemRangeChanged(skip, Result);
            } else {
                viewData.clear();
                mAdapter.setDataSetChange(Result);
            }
        } else {
            if (skip == 0) {
                NoRecord.setVisibility(View.VISIBLE);
                viewData.clear();
                mAdapter.setDataSetChange(Result);
            }
        }
        // With LIMIT at, say, 10, a full page of 10 allows another fetch. A page of 7 leaves
        // on_fetch as it was, so after a paged fetch it stays true and no further pages are
        // requested.
        if (Result.size() == Constant.LIMIT) on_fetch = false;
        if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);
        mRecyclerView.invalidate();
    }

    @Override
    public void onRefresh() {
        // Only the rows are reloaded; the tab count is not requested again here.
        getDataset(0);
    }

    @Override
    public void onChangeData(int skip, int lengh) {

    }

    @Override
    public void onViewMore(int index) {
        // Details gets the book id plus the row index. The request is started on the host activity
        // with ACT_MY_REQUEST_BOOK.
        Intent intent = new Intent(mContext, Details.class);
        intent.putExtra("id", viewData.get(index).getBOOK_ID());
        intent.putExtra("index", index);
        mActivity.startActivityForResult(intent, Constant.ACT_MY_REQUEST_BOOK);
    }

    @Override
    public void onSendRequest(final int Index, final int Status) {
        final dcmRequest request = viewData.get(Index);

        if (!Data.isSigned(mContext)) {
            DataFun.Companion.redirectPath(mContext, mActivity, 3);
            return;
        }
        // When the user has no name stored, the action is dropped silently.
        if (Data.isHaveName(mContext)) {
            if (Status == Constant.REQ_RETURN) {
                Intent intent = new Intent(mContext, Rating.class);
                intent.putExtra("id", request.getREQUEST_NUMBER());
                intent.putExtra("index", Index);
                intent.putExtra("Data", "reader");
                mActivity.startActivityForResult(intent, Constant.ACT_MY_REQUEST_BOOK);
            } else {
                if (Status == Constant.REQ_CANCEL) {
                    Utility.Companion.appConfirm(mContext, getString(R.string.confirm_cancel),
                            new Utility.Companion.AlertCallback() {
                                @Override
                                public void onAlertOk() {
                                    sendRequest(Index, Status);
                                }

                                @Override
                                public void onAlertCancel() {
                                }
                            });
                } else if (Status == Constant.REQ_DELETE) {
                    Utility.Companion.appConfirm(mContext, getString(R.string.confirm_delete_request),
                            new Utility.Companion.AlertCallback() {
                                @Override
                                public void onAlertOk() {
                                    sendRequest(Index, Status);
                                }

                                @Override
                                public void onAlertCancel() {

                                }
                            });
                } else {
                    // Collect and meet-up actions reach no server call here. The Reader activity
                    // receives the request number and row index instead.
                    Intent intent = new Intent(mContext, Reader.class);
                    intent.putExtra("id", request.getREQUEST_NUMBER());
                    intent.putExtra("index", Index);
                    mActivity.startActivityForResult(intent, Constant.ACT_MY_REQUEST_BOOK);
                }
            }
        }
    }

    @Override
    public void onViewMedia(int Index) {
        Intent intent = new Intent(mContext, FileView.class);
        Bundle bundle = new Bundle();
        // The whole media list of the row is passed to FileView under the "Data" key.
        bundle.putSerializable("Data", viewData.get(Index).getMEDIA());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Shows the loader, then posts the request number, book id and new status. On success, a
     * delete removes the row and any other status reloads that row from the database. Both paths
     * then refresh the tab count and show the server's status and message. The loader is hidden in
     * each of the three callbacks.
     */
    void sendRequest(final int Index, final int Status) {
        LayoutLoader.setVisibility(View.VISIBLE);
        dcmRequest request = viewData.get(Index);
        ApiFun.Companion.updateRequest(mContext, request.getREQUEST_NUMBER(), request.getBOOK_ID(), Status, new ApiFun.Callback() {
            @Override
            public void onSuccess(@Nullable dcApi result) {
                LayoutLoader.setVisibility(View.GONE);
                if (Status == Constant.REQ_DELETE) {
                    // Removing shifts every later row up by one, so any index captured for those
                    // rows now points one position further on.
                    mAdapter.RemoveItem(Index);
                } else {
                    updateData(Index);
                }
                updateCount();
                DataFun.Companion.showToast(mContext, result.getStatus(), result.getMessage());
            }

            @Override
            public void onError(@Nullable String Data) {
                LayoutLoader.setVisibility(View.GONE);
                DataFun.Companion.showToast(mContext, "Error", getString(R.string.connection_failed));
            }

            @Override
            public void onFailed(@Nullable dcApi result) {
                LayoutLoader.setVisibility(View.GONE);
                DataFun.Companion.showToast(mContext, result.getStatus(), result.getMessage());
            }
        });
    }

    /**
     * Used only from grid cards. Menu items that the code does not make visible keep the
     * visibility set in the request_action resource. Example: REQ_CONFIRM shows Collect, Meetup
     * and Cancel, while REQ_REJECT makes none of them visible.
     */
    @SuppressLint("RestrictedApi")
    public void OnPopupMenu(final int index, View view, final Callback.OnAction callback) {
        PopupMenu popup = new PopupMenu(mContext, view);
        popup.inflate(R.menu.request_action);

        Menu menu = popup.getMenu();
        final MenuItem mCollect = menu.findItem(R.id.MenuCollect);
        final MenuItem mCancel = menu.findItem(R.id.MenuCancel);
        final MenuItem mMore = menu.findItem(R.id.MenuMore);
        final MenuItem mMeetup = menu.findItem(R.id.MenuMeetup);
        final MenuItem mReturn = menu.findItem(R.id.MenuReturned);
        final MenuItem mRate = menu.findItem(R.id.MenuRate);

        final int request_STATUS = viewData.get(index).getREQUEST_STATUS();
        if (request_STATUS == Constant.REQ_CONFIRM) mCollect.setVisible(true);
        // A rejected request gets none of the follow-up steps. Within this chain only the first
        // matching status applies.
        if (request_STATUS != Constant.REQ_REJECT) {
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
        // Cancel is offered only before collection, for the confirmed, requested and meet
        // statuses.
        if (request_STATUS == Constant.REQ_CONFIRM || request_STATUS == Constant.REQ_REQUEST || request_STATUS == Constant.REQ_MEET)
            mCancel.setVisible(true);

        // Return and Rate both send REQ_RETURN, which onSendRequest turns into the Rating screen.
        // With a null callback the click is ignored.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (callback == null) {
                    return false;
                } else if (item == mMore) {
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
                    callback.onSendRequest(index, Constant.REQ_RETURN);
                }
                return false;
            }
        });
        // MenuPopupHelper is a restricted AppCompat class, hence the SuppressLint. It is used so
        // the menu icons are shown.
        MenuPopupHelper menuHelper = new MenuPopupHelper(mContext, (MenuBuilder) menu, view);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();
    }

    /**
     * Reads and writes the outer viewData directly. Each mutator pairs one list change with the
     * matching notify call, and any exception, such as an out-of-range position, is caught before
     * a notify call is made.
     */
    public class AdapterRequest extends RecyclerView.Adapter<ViewHolder> {
        private Callback.OnAction callback;

        public AdapterRequest(borrowedBooks mcallback) {
            callback = mcallback;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ConstraintLayout v;
            // Both card layouts are cast to ConstraintLayout, so each must have that as its root
            // view.
            if (GridView) {
                v = (ConstraintLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.card_grid_book, parent, false);
            } else {
                v = (ConstraintLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.card_request, parent, false);
            }
            return new ViewHolder(v, callback);
        }

        private static final String newline = "\n";
        private static final String space = " ";

        /**
         * Appends rather than replaces; callers that want a fresh list clear viewData first, as
         * updateView does.
         */
        public void setDataSetChange(ArrayList<dcmRequest> items) {
            try {
                viewData.addAll(items);
                notifyDataSetChanged();
            } catch (Exception e) {
            }
        }

        /**
         * Inserts at position skip, which must not exceed the current size. Paging passes the
         * current item count, so new rows land at the end.
         */
        public void SetItemRangeChanged(int skip, ArrayList<dcmRequest> items) {
            try {
                viewData.addAll(skip, items);
                notifyItemRangeInserted(skip, items.size());
            } catch (Exception e) {
            }
        }

        public void SetItemChanged(int position, dcmRequest item) {
            try {
                viewData.set(position, item);
                notifyItemChanged(position);
            } catch (Exception e) {
            }
        }

        public void RemoveItem(int position) {
            try {
                viewData.remove(position);
                notifyItemRemoved(position);
            } catch (Exception e) {
            }
        }

        @Override
        public int getItemCount() {
            return viewData.size();
        }

        /**
         * In list mode every action view is first set to GONE, because recycled holders keep the
         * visibility from their last row. Then at most one branch of the status chain turns views
         * back on.
         */
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            dcmRequest book = viewData.get(position);
            if (!GridView) {
                holder.Cancel.setVisibility(View.GONE);
                holder.TB_Return.setVisibility(View.GONE);
                holder.Collect.setVisibility(View.GONE);
                holder.TB_MeetUp.setVisibility(View.GONE);
                holder.TB_Rate.setVisibility(View.GONE);
                holder.TbDelete.setVisibility(View.GONE);
                holder.TvMap.setVisibility(View.GONE);

                int reqState = book.getREQUEST_STATUS();
                int pubState = book.getPUBLISH_STATUS();

                // The first matching branch wins. Examples: publish REQ_DEFAULT with request
                // REQ_REQUEST shows only Cancel. Request REQ_COLLECTED with publish REQ_RETURNED
                // skips the Return branch and shows Rate. Request REQ_RETURNED with any other
                // publish state falls through to Delete.
                if (pubState == Constant.REQ_DEFAULT && reqState == Constant.REQ_REQUEST) { // User Requested
                    holder.Cancel.setVisibility(View.VISIBLE);
                } else if (pubState == Constant.REQ_CONFIRM && reqState == Constant.REQ_REQUEST) { // User Request on MeetUp
                    holder.TB_MeetUp.setVisibility(View.VISIBLE);
                    holder.Cancel.setVisibility(View.VISIBLE);
                } else if (reqState == Constant.REQ_MEET_CONFIRM && (pubState == Constant.REQ_COLLECT || pubState == Constant.REQ_CONFIRM)) { // Request has been confirmed
                    holder.Collect.setVisibility(View.VISIBLE);
                    holder.Cancel.setVisibility(View.VISIBLE);
                    // A location of exactly 0,0 counts as no location, so the map link is shown
                    // only if either coordinate is non-zero.
                    if (book.getLATITUDE() != 0 || book.getLONGITUDE() != 0) {
                        holder.TvMap.setVisibility(View.VISIBLE);
                    }
                } else if (reqState == Constant.REQ_COLLECTED && pubState != Constant.REQ_RETURNED && pubState != Constant.REQ_DELETE) { // Request Already Collected
                    holder.TB_Return.setVisibility(View.VISIBLE);
                } else if ((reqState == Constant.REQ_COLLECTED || reqState == Constant.REQ_MEET_CONFIRM) && (pubState != Constant.REQ_REJECT && pubState != Constant.REQ_CANCEL) && (pubState == Constant.REQ_RETURNED || pubState == Constant.REQ_DELETE)) { // Request Collected and already returned and Request Confirmed but Returned
                    holder.TB_Rate.setVisibility(View.VISIBLE);
                } else if (reqState == Constant.REQ_RETURNED || reqState == Constant.REQ_REJECT || reqState == Constant.REQ_CANCEL || pubState == Constant.REQ_REJECT || pubState == Constant.REQ_CANCEL || pubState == Constant.REQ_DELETE) {
                    holder.TbDelete.setVisibility(View.VISIBLE);
                }

                // The user name is shown when it is non-empty; otherwise the nickname is used.
                String PublisherName = book.getNICKNAME();
                if (!Data.isEmptyString(book.getUSER_NAME()))
                    PublisherName = book.getUSER_NAME();
                try {
                    dcReqSteps Steps = book.getSTEPS();
                    StringBuilder dataSteps = new StringBuilder();
                    // The first line always names the owner and the request date. Each later step
                    // is added on its own line, in fixed order, only when its date is non-empty.
                    // Any exception, such as missing steps, leaves ReqState empty.
                    dataSteps.append(getString(R.string.requested_to) + space + PublisherName + space + mContext.getString(R.string.request_on) + space + Steps.getRequestedOn());
                    if (!Data.isEmptyString(Steps.getConfirmOn())) {
                        dataSteps.append(newline).append(getString(R.string.state_request) + space + Steps.getConfirmOn());
                    }
                    if (!Data.isEmptyString(Steps.getMeetConfirmOn())) {
                        dataSteps.append(newline).append(getString(R.string.state_meetup) + space + Steps.getMeetConfirmOn());
                    }
                    if (!Data.isEmptyString(Steps.getCollectedOn())) {
                        dataSteps.append(newline).append(getString(R.string.state_collected) + space + Steps.getCollectedOn());
                    }
                    if (!Data.isEmptyString(Steps.getReturnedOn())) {
                        dataSteps.append(newline).append(getString(R.string.state_return) + space + Steps.getReturnedOn());
                    }
                    if (!Data.isEmptyString(Steps.getRejectedOn())) {
                        dataSteps.append(newline).append(getString(R.string.state_reject) + space + Steps.getRejectedOn());
                    }
                    if (!Data.isEmptyString(Steps.getReqCanceledOn())) {
                        dataSteps.append(newline).append(getString(R.string.state_cancel) + space + Steps.getReqCanceledOn());
                    }
                    holder.ReqState.setText(dataSteps.toString());
                } catch (Exception e) {
                    holder.ReqState.setText("");
                }
            }

            holder.tv_title.setText(book.getNAME());
            // A non-empty regional name replaces the plain name as the title.
            if (!Data.isEmptyString(book.getREGIONAL_NAME()))
                holder.tv_title.setText(book.getREGIONAL_NAME());

            // Only the first media entry is used as the cover. An empty entry shows the
            // placeholder, and a local file at imgPath is loaded directly. Otherwise the image
            // loads from the server path plus the entry, with the placeholder on error, and a
            // download to imgPath starts so that later binds find the local file. Without a server
            // path no load starts.
            ArrayList<String> cover = book.getMEDIA();
            if (cover != null && cover.size() > 0) {
                String HostUrl = Utility.Companion.getConstant(mContext, "ServerPath");
                String media = cover.get(0);
                String imgPath = Utility.Companion.getPath(mContext, "images", media);
                if (media == null || media.isEmpty()) {
                    Glide.with(mContext).load(R.drawable.no_cover).into(holder.iv_cover);
                } else if (Utility.Companion.isExist(imgPath)) {
                    Glide.with(mContext).load(imgPath).into(holder.iv_cover);
                } else {
                    if (HostUrl != null) {
                        String path = HostUrl + media;
                        RequestOptions ro = new RequestOptions().error(R.drawable.no_cover);
                        Glide.with(mContext).load(path).apply(ro).into(holder.iv_cover);
                        new Api.Companion.DownloadFile(imgPath, HostUrl + media).execute();
                    }
                }
            } else {
                Glide.with(mContext).load(R.drawable.no_cover).into(holder.iv_cover);
            }
        }
    }

    /**
     * GridView decides which views get listeners. Grid cards listen on the cover and the info
     * view, while list cards listen on the cover and every action button.
     */
    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tv_title, ReqState, Cancel, TB_Rate, TbDelete;
        private TextView more, TB_Return, TB_MeetUp, Collect, TvMap;
        private ImageView iv_cover;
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

        @Override
        public void onClick(View v) {
            // The position is NO_POSITION while the row is being removed or the adapter is
            // changing, so such clicks are dropped.
            int index = getAdapterPosition();
            if (index == RecyclerView.NO_POSITION) {
                return;
            }
            dcmRequest RowItem = viewData.get(index);
            if (OnClick == null) {
                return;
            } else if (GridView && v == more) {
                OnPopupMenu(index, v, OnClick);
            } else if (v == Cancel) {
                OnClick.onSendRequest(index, Constant.REQ_CANCEL);
            } else if (v == Collect) {
                OnClick.onSendRequest(index, Constant.REQ_COLLECTED);
            } else if (v == TB_Rate) {
                // Rate and Return both send REQ_RETURN, so both open the Rating screen.
                OnClick.onSendRequest(index, Constant.REQ_RETURN);
            } else if (v == TB_Return) {
                OnClick.onSendRequest(index, Constant.REQ_RETURN);
            } else if (v == TB_MeetUp) {
                OnClick.onSendRequest(index, Constant.REQ_MEET);
            } else if (v == iv_cover) {
                // Only a null media list is filtered, so an empty list still opens the viewer.
                if (RowItem.getMEDIA() != null) {
                    OnClick.onViewMedia(index);
                }
            } else if (v == TbDelete) {
                OnClick.onSendRequest(index, Constant.REQ_DELETE);
            } else if (v == TvMap) {
                // Builds a geo URI with latitude, longitude, the URL-encoded address as the search
                // query and zoom level 15. The intent is then limited to a single maps package.
                String uri = "geo:" + RowItem.getLATITUDE() + "," + RowItem.getLONGITUDE() + "?q=" + Uri.encode(RowItem.getADDRESS()) + "&z=15";
                Uri IntentUri = Uri.parse(uri);
                Intent Map = new Intent(Intent.ACTION_VIEW, IntentUri);
                Map.setPackage("com.google.android.apps.maps");
                startActivity(Map);
            }
        }
    }

    /**
     * Requests the next page when the first visible position plus Constant.SCROLL_LIMIT reaches
     * the item count. Example with LIMIT 10 and SCROLL_LIMIT 5: with 10 rows loaded and row 5
     * first visible, 5+5 >= 10, so getDataset(10) runs once.
     */
    private final RecyclerView.OnScrollListener ScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int pastvisibleitems, totalitemcount;
            if (GridView) {
                totalitemcount = mGridLayoutManager.getItemCount();
                pastvisibleitems = mGridLayoutManager.findFirstVisibleItemPosition();
            } else {
                totalitemcount = mLayoutManager.getItemCount();
                pastvisibleitems = mLayoutManager.findFirstVisibleItemPosition();
            }
            int start_fetch = pastvisibleitems + Constant.SCROLL_LIMIT;
            int fetch_size = Constant.LIMIT;
            // Lists shorter than one full page never page, and on_fetch blocks repeat requests
            // until a full page arrives.
            if (start_fetch >= totalitemcount && totalitemcount >= fetch_size && on_fetch == false) {
                on_fetch = true;
                getDataset(totalitemcount);
            }
        }
    };
}
