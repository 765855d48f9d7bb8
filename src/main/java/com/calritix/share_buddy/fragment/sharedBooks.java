/*
 * Shows the signed-in user's shared-book requests in a list or grid, with pull-to-refresh and
 * paging as the user scrolls. getDataset reads a page from the local Database by offset, parses it
 * with DataFun, and passes it to updateView, which changes the shared viewData list through
 * AdapterRequest. Card buttons and the grid popup menu call back into this fragment through
 * Callback.OnAction. onSendRequest then asks for confirmation, opens another screen, or posts a
 * new status with sendRequest. After a status change, the row is reloaded from the database or
 * removed, and the tab count is refreshed.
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

/**
 * The fragment is its own Callback.OnAction: buildView passes it to AdapterRequest, which hands it
 * to every ViewHolder, so every card action ends up in onSendRequest, onViewMore or onViewMedia
 * here.
 */
public class sharedBooks extends Fragment implements Callback.OnAction, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Both references are captured once in onCreate and reused by the Database, dialog, Glide and
     * intent calls, including those made inside callbacks.
     */
    private Activity mActivity;
    private Context mContext;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private AdapterRequest mAdapter;
    private ProgressBar progressbar;
    /**
     * Backing list shared by the fragment and the adapter; positions in it are adapter positions.
     * Only updateView clears it, and only the adapter's Set/Remove methods add, replace or remove
     * entries.
     */
    private ArrayList<dcmRequest> viewData = new ArrayList<>();
    private TextView NoRecord;
    private RecyclerView mRecyclerView;
    /**
     * Both layout managers are built once in onViewCreated. The scroll listener must read
     * whichever one GridView selected, because that one is attached to the RecyclerView.
     */
    private GridLayoutManager mGridLayoutManager;
    private LinearLayoutManager mLayoutManager;
    private RelativeLayout LayoutLoader;
    /**
     * Set to true when the scroll listener requests a page. Only updateView sets it back to false,
     * and only when a full page of Constant.LIMIT rows arrives. A short or failed page leaves it
     * true, so no more pages are requested until a refresh returns a full page.
     */
    private boolean on_fetch = false;
    /**
     * Nothing in this class assigns this after it is initialized. It selects the layout manager,
     * the card layout, which views get click listeners, and whether onBindViewHolder fills the
     * action buttons.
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

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.card_list, container, false);

    }

    /**
     * All views must be looked up before buildView runs, because buildView and the first load use
     * mRecyclerView, progressbar and NoRecord.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        NoRecord = view.findViewById(R.id.no_record);
        NoRecord.setText(R.string.no_book_found);
        LayoutLoader = view.findViewById(R.id.LayoutLoader);
        progressbar = view.findViewById(R.id.progressBar);
        mRecyclerView = view.findViewById(R.id.mRecycler);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // The span count comes from Utility.gridCount for the current context and is recomputed on
        // each configuration change.
        mGridLayoutManager = new GridLayoutManager(mContext, Utility.Companion.gridCount(mContext));
        mLayoutManager = new LinearLayoutManager(mContext);
        buildView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the span count of the existing grid manager changes, so the adapter, the data and
        // the scroll position stay as they are.
        mGridLayoutManager.setSpanCount(Utility.Companion.gridCount(mContext));
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Attaches the selected layout manager and a new adapter over viewData, registers paging, then
     * refreshes the tab count and loads the first page at offset 0.
     */
    public void buildView() {

        if (GridView)
            mRecyclerView.setLayoutManager(mGridLayoutManager);
        else
            mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new AdapterRequest(this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(ScrollListener);
        updateCount();
        getDataset(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful ACT_PENDING_REQUEST result is handled. The "index" extra (default 0)
        // names the row to reload from the database.
        if (resultCode == Activity.RESULT_OK && requestCode == Constant.ACT_PENDING_REQUEST) {
            int index = data.getIntExtra("index", 0);
            updateData(index);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * offset is the number of rows already loaded, or 0 for a full reload. When no user is signed
     * in, nothing is queried and a first-page call just shows the empty state.
     */
    private void getDataset(final int offset) {

        if (Data.isSigned(mContext)) {
            progressbar.setVisibility(View.VISIBLE);
            Database database = new Database(mContext);
            database.getSharedBooks(Data.GetUserData(mContext).getUSER_ID(), offset, new Database.Callback() {
                @Override
                public void onSuccess(@Nullable String data) {
                    progressbar.setVisibility(View.GONE);
                    // The callback delivers the page as a string, which DataFun turns into request
                    // models before updateView applies it at the same offset.
                    ArrayList<dcmRequest> newData = DataFun.Companion.string2RequestList(data);
                    updateView(newData, offset);
                }

                @Override
                public void onFailed() {
                    mSwipeRefreshLayout.setRefreshing(false);
                    progressbar.setVisibility(View.GONE);
                    // A failed first page is shown as an empty list with the no-record message. A
                    // failed later page leaves the list as it is.
                    if (offset == 0) {
                        updateView(new ArrayList<>(), offset);
                    }
                }
            });
            database.close();
        } else {
            if (offset == 0) {
                updateView(new ArrayList<>(), offset);
            }
        }
    }

    /**
     * Updates the badge of tab 2 in Books with the number of shared-book requests. A database
     * failure, or no signed-in user, sets it to 0.
     */
    private void updateCount() {

        if (Data.isSigned(mContext)) {
            progressbar.setVisibility(View.VISIBLE);
            Database database = new Database(mContext);
            database.getSharedBooksCount(Data.GetUserData(mContext).getUSER_ID(), new Database.Callback() {
                @Override
                public void onSuccess(@Nullable String data) {
                    // The count arrives as a string and is parsed to an int before it is shown.
                    Books.TabCount(2, Integer.parseInt(data));
                }

                @Override
                public void onFailed() {
                    Books.TabCount(2, 0);

                }
            });
            database.close();
            progressbar.setVisibility(View.GONE);
        } else {
            Books.TabCount(2, 0);
        }
    }

    /**
     * Reloads one request by its request number and replaces the row at index through the adapter.
     * index must still be a valid position in viewData, or the get call throws before the query
     * runs.
     */
    private void updateData(final int index) {
        Database database = new Database(mContext);
        Log.Companion.e("data", viewData.get(index).getREQUEST_NUMBER());
        database.getShareData(viewData.get(index).getREQUEST_NUMBER(), new Database.Callback() {
            @Override
            public void onSuccess(@Nullable String data) {

                dcmRequest ModelData = DataFun.Companion.string2Request(data);
                mAdapter.SetItemChanged(index, ModelData);
            }

            @Override
            public void onFailed() {
            }
        });
        database.close();
    }

    /**
     * For offset > 0, a non-empty page is inserted at offset. For offset 0, the list is replaced,
     * and an empty page shows NoRecord. An empty page with offset > 0 changes nothing. For
     * example, 20 rows at offset 50 become positions 50 to 69.
     */
    private void updateView(ArrayList<dcmRequest> newData, int offset) {
        NoRecord.setVisibility(View.GONE);
        if (newData.size() > 0) {

            if (offset > 0)
                mAdapter.SetItemRangeChanged(offset, newData);
            else {
                // setDataSetChange appends with addAll, so the list must be cleared first for
                // offset 0 to replace the data instead of duplicating it.
                viewData.clear();
                mAdapter.setDataSetChange(newData);
            }
        } else if (offset == 0) {
            NoRecord.setVisibility(View.VISIBLE);

            viewData.clear();
            mAdapter.setDataSetChange(newData);
        }

        // Only a full page re-enables paging; a shorter page is taken as the end of the data.
        if (newData.size() == Constant.LIMIT)
            on_fetch = false;

        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(false);
        mRecyclerView.invalidate();
    }

    @Override
    public void onChangeData(int position, int count) {

    }

    /**
     * Pull-to-refresh reloads from offset 0. The spinner is stopped in updateView, or in onFailed
     * when the load fails.
     */
    @Override
    public void onRefresh() {

        getDataset(0);
    }

    /**
     * Opens book details for the row. The book id and row index travel with ACT_PENDING_REQUEST so
     * that the result can name the row to reload.
     */
    @Override
    public void onViewMore(int position) {
        Intent intent = new Intent(mContext, Details.class);
        intent.putExtra("id", viewData.get(position).getBOOK_ID());
        intent.putExtra("index", position);
        mActivity.startActivityForResult(intent, Constant.ACT_PENDING_REQUEST);
    }

    /**
     * Checks sign-in first (redirect path 3), then that the user has a name (redirect path 1).
     * Reject, cancel and delete need a confirmation before sendRequest. REQ_RETURNED opens Rating
     * in "issuer" mode. Every other status, such as REQ_CONFIRM or REQ_COLLECT, opens Issuer with
     * the request number.
     */
    @Override
    public void onSendRequest(final int index, final int status) {
        // The row is read before the sign-in check, so index must already be valid when this is
        // called.
        final dcmRequest bookInfo = viewData.get(index);
        if (!Data.isSigned(mContext)) {
            DataFun.Companion.redirectPath(mContext, mActivity, 3);
            return;
        }
        if (Data.isHaveName(mContext))
        {
            if (status == Constant.REQ_REJECT) {
                Utility.Companion.appConfirm(mContext, getString(R.string.confirm_reject), new Utility.Companion.AlertCallback() {
                    @Override
                    public void onAlertOk() {
                        sendRequest(index, status);
                    }

                    @Override
                    public void onAlertCancel() {
                    }
                });
            } else if (status == Constant.REQ_RETURNED) {
                Intent intent = new Intent(mContext, Rating.class);
                intent.putExtra("id", bookInfo.getREQUEST_NUMBER());
                intent.putExtra("index", index);
                intent.putExtra("Data", "issuer");
                mActivity.startActivityForResult(intent, Constant.ACT_PENDING_REQUEST);
            } else if (status == Constant.REQ_CANCEL) {
                Utility.Companion.appConfirm(mContext, getString(R.string.confirm_cancel), new Utility.Companion.AlertCallback() {
                    @Override
                    public void onAlertOk() {
                        sendRequest(index, status);
                    }

                    @Override
                    public void onAlertCancel() {
                    }
                });
            } else if (status == Constant.REQ_DELETE) {
                Utility.Companion.appConfirm(mContext, getString(R.string.confirm_delete_request), new Utility.Companion.AlertCallback() {
                    @Override
                    public void onAlertOk() {
                        sendRequest(index, status);
                    }

                    @Override
                    public void onAlertCancel() {
                    }
                });
            } else {
                Intent intent = new Intent(mContext, Issuer.class);
                intent.putExtra("id", bookInfo.getREQUEST_NUMBER());
                intent.putExtra("index", index);
                mActivity.startActivityForResult(intent, Constant.ACT_PENDING_REQUEST);
            }
        } else DataFun.Companion.redirectPath(mContext, mActivity, 1);
    }

    /**
     * The full media list for the row is passed to FileView as a serializable extra under "Data".
     */
    @Override
    public void onViewMedia(int position) {
        Intent intent = new Intent(mContext, FileView.class);
        Bundle args = new Bundle();
        args.putSerializable("Data", viewData.get(position).getMEDIA());
        intent.putExtras(args);
        startActivity(intent);
    }

    /**
     * Shows the loader overlay and posts the new status for the row's request and book through
     * ApiFun. Every callback branch hides the loader again. On success, a deleted row is dropped
     * locally, any other row is reloaded with updateData, the server's message is shown, and the
     * tab count is refreshed.
     */
    void sendRequest(final int index, final int status) {
        LayoutLoader.setVisibility(View.VISIBLE);
        dcmRequest bookInfo = viewData.get(index);
        ApiFun.Companion.updateRequest(mContext, bookInfo.getREQUEST_NUMBER(), bookInfo.getBOOK_ID(), status, new ApiFun.Callback() {

            @Override
            public void onSuccess(@Nullable dcApi response) {
                LayoutLoader.setVisibility(View.GONE);
                if (status == Constant.REQ_DELETE)
                    mAdapter.RemoveItem(index);
                else
                    updateData(index);

                DataFun.Companion.showToast(mContext, response.getStatus(), response.getMessage());
                updateCount();
            }

            @Override
            public void onError(@Nullable String failed) {
                LayoutLoader.setVisibility(View.GONE);
                // A connection-level error has no server response, so a generic connection-failed
                // message is shown instead.
                DataFun.Companion.showToast(mContext, "Error", getString(R.string.connection_failed));
            }

            @Override
            public void onFailed(@Nullable dcApi response) {
                LayoutLoader.setVisibility(View.GONE);
                // A failed response still carries a status and message from the server, and these
                // are shown as they are.
                DataFun.Companion.showToast(mContext, response.getStatus(), response.getMessage());
            }
        });

    }

    /**
     * Loads the next page of requests when the list is scrolled near its end.
     */
    private final RecyclerView.OnScrollListener ScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            super.onScrolled(recyclerView, dx, dy);

            int firstVisibleItem;
            int count;

            // The counts must come from the manager that buildView attached, because the other one
            // is not connected to the RecyclerView.
            if (GridView) {
                count = mGridLayoutManager.getItemCount();
                firstVisibleItem = mGridLayoutManager.findFirstVisibleItemPosition();
            } else {
                count = mLayoutManager.getItemCount();
                firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
            }

            // The first visible position is compared, so paging starts well before the
            // end. With 50 rows loaded, scrolling row 15 to the top requests offset 50. Lists with
            // fewer than 50 rows never page, and on_fetch blocks repeat requests while one is
            // pending.
            if (firstVisibleItem >= count - Constant.SCROLL_LIMIT && count >= Constant.LIMIT && !on_fetch) {

                // The flag is set before the load starts so that further scroll events cannot
                // start the same page again.
                on_fetch = true;
                getDataset(count);
            }

        }

    };

    /**
     * Builds the grid card's action menu from the request status. The RestrictedApi suppression
     * covers MenuBuilder and MenuPopupHelper, which are used to force icons to show. For example,
     * REQ_CONFIRM shows Collect, Meetup and Cancel, and REQ_COLLECTED shows Return. The More
     * item's visibility is left as the menu resource defines it.
     */
    @SuppressLint("RestrictedApi")
    public void OnPopupMenu(final int position, View view, final Callback.OnAction mCallback) {
        PopupMenu popup = new PopupMenu(mContext, view);
        popup.inflate(R.menu.request_action);
        Menu menu = popup.getMenu();
        final MenuItem mCollect = menu.findItem(R.id.MenuCollect);
        final MenuItem mCancel = menu.findItem(R.id.MenuCancel);
        final MenuItem mMore = menu.findItem(R.id.MenuMore);
        final MenuItem mMeetup = menu.findItem(R.id.MenuMeetup);
        final MenuItem mReturn = menu.findItem(R.id.MenuReturned);
        final MenuItem mRate = menu.findItem(R.id.MenuRate);
        dcmRequest data = viewData.get(position);

        int status = data.getREQUEST_STATUS();

        // This check runs before the non-reject chain, so a confirmed request shows Collect even
        // though the chain below also shows Meetup for it.
        if (status == Constant.REQ_CONFIRM) mCollect.setVisible(true);
        if (status != Constant.REQ_REJECT) {
            if (status == Constant.REQ_MEET_CONFIRM || status == Constant.REQ_COLLECT)
                mCollect.setVisible(true);
            else if (status == Constant.REQ_CONFIRM)
                mMeetup.setVisible(true);
            else if (status == Constant.REQ_COLLECTED)
                mReturn.setVisible(true);
            else if (status == Constant.REQ_RETURNED)
                mRate.setVisible(true);
        }
        // Cancel is shown only for these open states, independent of the chain above.
        if (status == Constant.REQ_CONFIRM || status == Constant.REQ_REQUEST || status == Constant.REQ_MEET) mCancel.setVisible(true);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The listener returns false in every case, and with no callback the click is
                // ignored.
                if (mCallback == null)
                    return false;
                // Each item maps to a target status. Collect sends REQ_COLLECTED, Return sends
                // REQ_RETURN, and Rate sends REQ_RETURNED, which onSendRequest routes to the
                // Rating screen.
                if (item == mMore)
                    mCallback.onViewMore(position);
                else if (item == mCollect)
                    mCallback.onSendRequest(position, Constant.REQ_COLLECTED);
                else if (item == mCancel)
                    mCallback.onSendRequest(position, Constant.REQ_CANCEL);
                else if (item == mMeetup)
                    mCallback.onSendRequest(position, Constant.REQ_MEET);
                else if (item == mReturn)
                    mCallback.onSendRequest(position, Constant.REQ_RETURN);
                else if (item == mRate)
                    mCallback.onSendRequest(position, Constant.REQ_RETURNED);

                return false;
            }
        });

        // The popup is shown through MenuPopupHelper instead of popup.show() so that
        // setForceShowIcon can display the item icons.
        MenuPopupHelper menuHelper = new MenuPopupHelper(mContext, (MenuBuilder) menu, view);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();
    }

    /**
     * View Holder for a shared book request card.
     */
    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tv_title, more, Confirm, Reject, TBReceived, TBIssued, TvMap, Cancel, TB_Rate, TbDelete, ReqState;
        private Callback.OnAction OnClick;
        private ImageView iv_cover;

        ViewHolder(View itemView, Callback.OnAction listener) {

            super(itemView);
            OnClick = listener;
            iv_cover = itemView.findViewById(R.id.cover_pic);
            tv_title = itemView.findViewById(R.id.card_title);
            ReqState = itemView.findViewById(R.id.Request_state);
            Confirm = itemView.findViewById(R.id.CardConfirm);
            Reject = itemView.findViewById(R.id.CardReject);
            more = itemView.findViewById(R.id.info);
            TBReceived = itemView.findViewById(R.id.CardReceived);
            TBIssued = itemView.findViewById(R.id.CardIssued);
            TbDelete = itemView.findViewById(R.id.CardDelete);
            TvMap = itemView.findViewById(R.id.CardMap);
            Cancel = itemView.findViewById(R.id.CardCancel);
            TB_Rate = itemView.findViewById(R.id.CardRate);
            iv_cover.setOnClickListener(this);
            // In grid mode only the cover and the "more" button react, and actions go through the
            // popup menu. In list mode the inline action buttons and the cover get the listener.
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
        public void onClick(View view) {
            // NO_POSITION means the holder no longer maps to a row, for example while it is being
            // removed, so the click is dropped.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;
            // The row is read here but used only by the map branch.
            dcmRequest data = viewData.get(position);

            if (OnClick == null)
                return;
            if (GridView && view == more) {
                OnPopupMenu(position, view, OnClick);

            } else if (view == Confirm) {
                // REQ_CONFIRM and REQ_COLLECT (Issued) match no special case in onSendRequest, so
                // they open the Issuer screen. Received and Rate both send REQ_RETURNED, which
                // opens Rating.
                OnClick.onSendRequest(position, Constant.REQ_CONFIRM);
            } else if (view == Cancel) {
                OnClick.onSendRequest(position, Constant.REQ_CANCEL);
            } else if (view == Reject) {
                OnClick.onSendRequest(position, Constant.REQ_REJECT);
            } else if (view == TBReceived) {
                OnClick.onSendRequest(position, Constant.REQ_RETURNED);
            } else if (view == TBIssued) {
                OnClick.onSendRequest(position, Constant.REQ_COLLECT);
            } else if (view == TbDelete) {
                OnClick.onSendRequest(position, Constant.REQ_DELETE);
            } else if (view == TB_Rate) {
                OnClick.onSendRequest(position, Constant.REQ_RETURNED);
            } else if (view == more) {
                OnClick.onViewMore(position);
            } else if (view == iv_cover) {
                OnClick.onViewMedia(position);
            } else if (view == TvMap) {
                // Builds a geo URI centred on the coordinates that searches for the address at
                // zoom 15, for example "geo:12.5,77.6?q=<encoded address>&z=15". Setting the
                // package limits the intent to the Google Maps app.
                Uri gmmIntentUri = Uri.parse("geo:" + data.getLATITUDE() + "," + data.getLONGITUDE() + "?q=" + Uri.encode(data.getADDRESS()) + "&z=15");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                startActivity(mapIntent);
            }
        }
    }

    /**
     * Adapter that shows the shared book requests in the list or grid.
     */
    public class AdapterRequest extends RecyclerView.Adapter<ViewHolder> {

        /**
         * Separators used to build the request history text in onBindViewHolder.
         */
        private final static String space = " ";
        private final static String newline = "\n";
        /**
         * Always the fragment passed to the constructor; every ViewHolder gets it as its click
         * target.
         */
        private Callback.OnAction callback;

        public AdapterRequest(sharedBooks listener) {
            this.callback = listener;
        }

        /**
         * Appends to viewData and redraws everything. Callers that want a replacement must clear
         * viewData first. Any exception is swallowed.
         */
        public void setDataSetChange(ArrayList<dcmRequest> newData) {
            try {
                viewData.addAll(newData);
                notifyDataSetChanged();
            } catch (Exception e) {
            }
        }

        /**
         * Inserts the page at offset and animates only the new rows. For example, with 50 rows and
         * offset 50 the rows are appended. An offset beyond the list size throws
         * IndexOutOfBoundsException inside the try, so the list is left unchanged.
         */
        public void SetItemRangeChanged(int offset, ArrayList<dcmRequest> newData) {
            try {
                viewData.addAll(offset, newData);
                notifyItemRangeInserted(offset, newData.size());
            } catch (Exception e) {
            }
        }

        /**
         * Replaces the model at index in place and rebinds just that row. An out-of-range index is
         * caught, and nothing changes.
         */
        public void SetItemChanged(int index, dcmRequest newData) {
            try {
                viewData.set(index, newData);
                notifyItemChanged(index);
            } catch (Exception e) {
            }
        }

        /**
         * Removes by position (the int overload), so index must match the row's current adapter
         * position.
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

        /**
         * In list mode all action buttons are hidden first, because recycled holders keep their
         * old visibility. Then at most one group is shown, chosen from the request status and the
         * publish status in the order of the chain below.
         */
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

            dcmRequest data = viewData.get(position);

            if (!GridView) {

                holder.Confirm.setVisibility(View.GONE);
                holder.Reject.setVisibility(View.GONE);
                holder.TBReceived.setVisibility(View.GONE);
                holder.TBIssued.setVisibility(View.GONE);
                holder.TbDelete.setVisibility(View.GONE);
                holder.TvMap.setVisibility(View.GONE);
                holder.Cancel.setVisibility(View.GONE);
                holder.TB_Rate.setVisibility(View.GONE);

                int RqStatus = data.getREQUEST_STATUS();
                int Publish_Status = data.getPUBLISH_STATUS();

                // A new request that has not yet been confirmed, rejected or cancelled on the
                // publish side offers Confirm and Reject.
                if (RqStatus == Constant.REQ_REQUEST && Publish_Status != Constant.REQ_CONFIRM && Publish_Status != Constant.REQ_REJECT && Publish_Status != Constant.REQ_CANCEL) {
                    holder.Confirm.setVisibility(View.VISIBLE);
                    holder.Reject.setVisibility(View.VISIBLE);
                } else if (RqStatus == Constant.REQ_MEET_CONFIRM && Publish_Status == Constant.REQ_CONFIRM) {
                    holder.TBIssued.setVisibility(View.VISIBLE);
                    holder.Cancel.setVisibility(View.VISIBLE);
                    // Coordinates of exactly 0.0, 0.0 are treated as no location, so the map
                    // button stays hidden.
                    if (data.getLATITUDE() != 0.0 || data.getLONGITUDE() != 0.0)
                        holder.TvMap.setVisibility(View.VISIBLE);
                } else if ((RqStatus == Constant.REQ_MEET_CONFIRM || RqStatus == Constant.REQ_COLLECTED || RqStatus == Constant.REQ_DELETE) && (Publish_Status == Constant.REQ_COLLECT || Publish_Status == Constant.REQ_CONFIRM)) {
                    holder.TBReceived.setVisibility(View.VISIBLE);
                } else if (Publish_Status == Constant.REQ_COLLECT && Publish_Status != Constant.REQ_RETURNED && RqStatus == Constant.REQ_RETURNED) {
                    holder.TB_Rate.setVisibility(View.VISIBLE);
                } else if (RqStatus == Constant.REQ_RETURNED || RqStatus == Constant.REQ_REJECT || RqStatus == Constant.REQ_CANCEL || Publish_Status == Constant.REQ_REJECT || Publish_Status == Constant.REQ_CANCEL || RqStatus == Constant.REQ_DELETE) {
                    holder.TbDelete.setVisibility(View.VISIBLE);
                }

                // USER_NAME is preferred, and the NICKNAME fallback is used when USER_NAME is
                // empty.
                String user = data.getNICKNAME();
                if (!Data.isEmptyString(data.getUSER_NAME()))
                    user = data.getUSER_NAME();

                // Any exception while building the history, such as missing steps, leaves ReqState
                // empty.
                try {
                    dcReqSteps Step = data.getSTEPS();
                    StringBuilder log = new StringBuilder();

                    // The history always starts with the "requested on" line. Each step that has a
                    // date then adds its own line in a fixed order: confirm, meet-up, issued,
                    // returned, rejected, cancelled. A request that was only confirmed gives two
                    // lines.
                    log.append(getString(R.string.request_from)+space+ user +space+ mContext.getString(R.string.request_on) + space + Step.getRequestedOn());

                    if (!Data.isEmptyString(Step.getConfirmOn())) {
                        log.append(newline);
                        log.append(getString(R.string.state_request)+space + Step.getConfirmOn());
                    }

                    if (!Data.isEmptyString(Step.getMeetConfirmOn())) {
                        log.append(newline);
                        log.append(getString(R.string.state_meetup)+space + Step.getMeetConfirmOn());
                    }

                    if (!Data.isEmptyString(Step.getCollectedOn())) {
                        log.append(newline);
                        log.append(getString(R.string.state_issued)+space + Step.getCollectedOn());
                    }

                    if (!Data.isEmptyString(Step.getReturnedOn())) {
                        log.append(newline);
                        log.append(getString(R.string.state_recived)+space + Step.getReturnedOn());
                    }
                    if (!Data.isEmptyString(Step.getRejectedOn())) {
                        log.append(newline);
                        log.append(getString(R.string.state_reject)+space + Step.getRejectedOn());
                    }
                    if (!Data.isEmptyString(Step.getReqCanceledOn())) {
                        log.append(newline);
                        log.append(getString(R.string.state_cancel)+space + Step.getReqCanceledOn());
                    }
                    holder.ReqState.setText(log.toString());
                } catch (Exception e) {
                    holder.ReqState.setText("");
                }

            }

            // The regional name replaces the plain name whenever it is not empty.
            holder.tv_title.setText(data.getNAME());
            if (!Data.isEmptyString(data.getREGIONAL_NAME()))
                holder.tv_title.setText(data.getREGIONAL_NAME());


            // Only the first media entry is used as the cover. An empty name shows the
            // placeholder, and an existing local file is loaded directly. Otherwise, if a server
            // path is configured, the image loads from the server with the placeholder on error,
            // and DownloadFile saves it to the local path that later binds check.
            ArrayList<String> arrMedia = data.getMEDIA();
            if (arrMedia != null && arrMedia.size() > 0) {
                String strServerPath = Utility.Companion.getConstant(mContext, "ServerPath");
                String mediaName = arrMedia.get(0);
                String strImagePath = Utility.Companion.getPath(mContext, "images", mediaName);

                if (mediaName == null || mediaName.isEmpty()) {
                    Glide.with(mContext).load(R.drawable.no_cover).into(holder.iv_cover);
                } else if (Utility.Companion.isExist(strImagePath)) {
                    Glide.with(mContext).load(strImagePath).into(holder.iv_cover);
                } else if (strServerPath != null) {
                    Glide.with(mContext).load(strServerPath + mediaName).apply(new RequestOptions().error(R.drawable.no_cover)).into(holder.iv_cover);
                    new Api.Companion.DownloadFile(strImagePath, strServerPath + mediaName).execute();
                }
            } else {
                Glide.with(mContext).load(R.drawable.no_cover).into(holder.iv_cover);
            }

        }

        @Override
        @NonNull
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The card layout follows GridView. Both layouts are cast to ConstraintLayout, and
            // ViewHolder looks up the same view ids in whichever one is inflated.
            ConstraintLayout v = GridView ? (ConstraintLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.card_grid_book, parent, false)
                    : (ConstraintLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.card_request, parent, false);
            return new ViewHolder(v, callback);
        }

    }

}
