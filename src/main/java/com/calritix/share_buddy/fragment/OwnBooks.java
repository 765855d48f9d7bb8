/*
 * Shows the signed-in user's own books in a paged, searchable list that can be pulled to refresh.
 * Rows come from the local Database through getDataset, which passes them to updateView.
 * updateView replaces or extends the shared static MyBookList, and the adapter renders rows from
 * it. Row clicks reach the fragment through Callback.OnAction. Delete, block and unblock are
 * confirmed first, then sent to the server through Api. Edit opens NewBook1 for a result, and a
 * successful return rebuilds the whole list.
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
import com.valdesekamdem.library.mdtoast.MDToast;
import com.wang.avi.AVLoadingIndicatorView;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.activity.Books;
import com.calritix.share_buddy.activity.Details;
import com.calritix.share_buddy.activity.FileView;
import com.calritix.share_buddy.helper.Api;
import com.calritix.share_buddy.helper.Callback;
import com.calritix.share_buddy.helper.Constant;
import com.calritix.share_buddy.helper.DataFun;
import com.calritix.share_buddy.helper.Database;
import com.calritix.share_buddy.helper.Utility;
import com.calritix.share_buddy.models.dcmRequest;
import com.calritix.share_buddy.newBook.NewBook1;
import com.calritix.share_buddy.utility.Data;
import com.calritix.share_buddy.utility.dcApi;

import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public class OwnBooks extends Fragment implements Callback.OnAction, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {


    /**
     * Static, so the list belongs to the class rather than to one fragment instance. The adapter,
     * the popup menu and every click handler read rows from it by adapter position, so it must
     * stay in step with the adapter's notifications.
     */
    private static ArrayList<dcmRequest> MyBookList = new ArrayList<>();
    /**
     * Stops the scroll listener from starting a second page load. updateView clears it when a page
     * of exactly 50 rows arrives, so a shorter page ends paging; a failed load clears it too.
     */
    private boolean on_fetch = false;


    private TextView NoRecord;
    private RecyclerView mRecyclerView;

    /**
     * Chooses the layout manager, the row layout, the bind path and the click wiring. It starts
     * false and is only read here, so each of those reads takes its list branch.
     */
    private boolean GridView = false;

    private Context mContext;
    private aBook mAdapter;
    private LinearLayoutManager mLayoutManager;
    private GridLayoutManager mGridLayoutManager;
    private ProgressBar progressbar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private String nickName;

    private ImageView SearchData, SearchFilter, SearchClear;
    private TextView SearchHint;
    private AVLoadingIndicatorView SearchLoader;

    /**
     * Search text passed to getMyBooks with every page request, including scroll-triggered ones.
     * It is null when no filter applies: initially and after SearchClear.
     */
    private String Hint = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for later use because the view setup, adapter and async callbacks all use this
        // context.
        mContext = getContext();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout holds the swipe-refresh container, the search bar views and the recycler that
        // onViewCreated looks up.
        return inflater.inflate(R.layout.card_search_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /*
         *   Declaring View Here
         */
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        NoRecord = view.findViewById(R.id.no_record);
        progressbar = view.findViewById(R.id.progressBar);

        /*
         *  Setting Up Search View
         */
        SearchHint = view.findViewById(R.id.SearchHInt);
        SearchData = view.findViewById(R.id.SearchData);
        SearchFilter = view.findViewById(R.id.SearchFilter);
        SearchClear = view.findViewById(R.id.SearchClear);
        SearchLoader = view.findViewById(R.id.SearchLoader);
        SearchData.setOnClickListener(this);
        SearchFilter.setOnClickListener(this);
        SearchClear.setOnClickListener(this);


        /*
         *  Setting Up Recycle View
         */
        mRecyclerView = view.findViewById(R.id.mRecycler);
        mRecyclerView.setClipToPadding(false);
        // With clipToPadding off, rows scroll through the 500 px bottom padding, so the last row
        // can move up clear of the screen edge.
        mRecyclerView.setPadding(0, 0, 0, 500);
        mRecyclerView.setDrawingCacheEnabled(true);

        // Column count comes from Utility.gridCount; onConfigurationChanged recomputes it on
        // rotation.
        int Span = Utility.Companion.gridCount(mContext);
        mGridLayoutManager = new GridLayoutManager(mContext, Span);

        mLayoutManager = new LinearLayoutManager(mContext);


        /*
         *  Getting user data
         */
        nickName = Data.GetUserData(mContext).getUSER_NICKNAME();


        // Runs last because it needs the recycler, progress bar and search views found above.
        buildView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the grid manager needs this, because a linear layout has no span count.
        mGridLayoutManager.setSpanCount(Utility.Companion.gridCount(mContext));
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Picks the layout manager from GridView, attaches a new adapter, refreshes the tab count and
     * loads the first page. onActivityResult calls it again after an edit.
     */
    public void buildView() {
        if (GridView) {
            mRecyclerView.setLayoutManager(mGridLayoutManager);
        } else {
            mRecyclerView.setLayoutManager(mLayoutManager);
        }
        mAdapter = new aBook(this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setAnimation(null);
        mRecyclerView.addOnScrollListener(ScrollListener);

        updateCount();
        // Offset 0 makes updateView replace the list rather than append to it.
        getDataset(0);
    }

    /**
     * Requests the next page when the first visible row comes within Constant.SCROLL_LIMIT rows of
     * the end. The list must also hold at least Constant.LIMIT rows, so a short first page never
     * pages. Example: with 100 rows loaded, the offset passed is 100, and the new rows are
     * inserted starting at position 100.
     */
    private final RecyclerView.OnScrollListener ScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int totalItemCount;
            int firstVisibleItem;
            if (GridView) {
                totalItemCount = mGridLayoutManager.getItemCount();
                firstVisibleItem = mGridLayoutManager.findFirstVisibleItemPosition();
            } else {
                totalItemCount = mLayoutManager.getItemCount();
                firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
            }
            if (firstVisibleItem >= totalItemCount - Constant.SCROLL_LIMIT && totalItemCount >= Constant.LIMIT) {
                if (!on_fetch) {
                    // Set before the request, so further scroll events during the load do not
                    // start a duplicate fetch of the same offset.
                    on_fetch = true;
                    getDataset(totalItemCount);
                }
            }
        }
    };


    /**
     * Loads one page for the current user and Hint starting at Offset. Success and failure both
     * hide the loaders and hand the result to updateView.
     */
    private void getDataset(final int Offset) {


        progressbar.setVisibility(View.VISIBLE);
        // Each call opens its own Database. It is closed once getMyBooks has been issued.
        Database mDatabase = new Database(mContext);


        mDatabase.getMyBooks(Data.GetUserData(mContext).getUSER_ID(), Offset, Hint, new Database.Callback() {
            @Override
            public void onSuccess(@Nullable String result) {
                // Both the pull-refresh spinner and the search spinner are stopped, and the search
                // button is brought back.
                mSwipeRefreshLayout.setRefreshing(false);
                progressbar.setVisibility(View.GONE);
                SearchLoader.setVisibility(View.GONE);
                SearchData.setVisibility(View.VISIBLE);

                // The result string is turned into request models before updateView merges them.
                ArrayList<dcmRequest> TempDataSet = DataFun.Companion.string2RequestList(result);


                updateView(TempDataSet, Offset);

            }

            @Override
            public void onFailed() {
                mSwipeRefreshLayout.setRefreshing(false);
                progressbar.setVisibility(View.GONE);
                SearchLoader.setVisibility(View.GONE);
                SearchData.setVisibility(View.VISIBLE);
                // Cleared so that scrolling can retry the same offset.
                on_fetch = false;
                // Only a failed first page empties the list and shows NoRecord. A failed later
                // page leaves the rows already loaded in place.
                if (Offset == 0) {
                    updateView(new ArrayList<>(), Offset);
                }
            }
        });

        mDatabase.close();
    }

    /**
     * Fetches the user's total book count and shows it on tab 0 of Books. On failure the tab shows
     * 0.
     */
    private void updateCount() {
        Database mDatabase = new Database(mContext);
        mDatabase.getMyBooksCount(Data.GetUserData(mContext).getUSER_ID(), new Database.Callback() {
            @Override
            public void onSuccess(@Nullable String result) {
                Books.TabCount(0, Integer.parseInt(result));
            }

            @Override
            public void onFailed() {
                Books.TabCount(0, 0);
            }
        });

        mDatabase.close();
    }

    /**
     * A non-empty page with Offset above 0 is appended at Offset, and one at Offset 0 replaces the
     * list. An empty page clears the list only at Offset 0, so an empty later page changes
     * nothing.
     */
    private void updateView(ArrayList<dcmRequest> TempDataSet, int Offset) {


        NoRecord.setVisibility(View.GONE);

        // NoRecord is hidden first and shown again only for an empty first page.
        if (TempDataSet.size() > 0) {
            if (Offset > 0) {
                mAdapter.SetItemRangeChanged(Offset, TempDataSet);
            } else {
                MyBookList.clear();
                mAdapter.setDataSetChange(TempDataSet);
            }
        } else {
            // Condition if Data Set is Empty
            if (Offset == 0) {
                MyBookList.clear();
                NoRecord.setVisibility(View.VISIBLE);
                mAdapter.setDataSetChange(TempDataSet);
            }
        }

        // Only a full page re-enables paging. A shorter page means the end was reached, so
        // on_fetch stays true and the scroll listener stops.
        if (TempDataSet.size() == Constant.LIMIT) {
            on_fetch = false;
        }

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

        mRecyclerView.invalidate();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads from offset 0 with the current Hint, so an active search stays
        // applied.
        getDataset(0);
    }

    @Override
    public void onClick(View view) {
        // The search button closes the keyboard, stores the typed text as Hint and reloads from
        // offset 0. The spinner replaces the button until the load returns.
        if (view == SearchData) {
            Utility.Companion.viewKeyboard(mContext, SearchHint, false);

            Hint = SearchHint.getText().toString();

            // Blank text stops here, before any loading view is shown or any request is made.
            if (Hint != null && Hint.length() == 0) {
                return;
            }
            SearchData.setVisibility(View.GONE);
            SearchLoader.setVisibility(View.VISIBLE);
            SearchClear.setVisibility(View.VISIBLE);

            getDataset(0);
        } else if (view == SearchClear) {
            SearchData.setVisibility(View.GONE);
            SearchLoader.setVisibility(View.VISIBLE);
            SearchClear.setVisibility(View.GONE);
            SearchHint.setText(null);
            Hint = null;
            getDataset(0);
        } else if (view == SearchFilter) {
            Utility.Companion.viewKeyboard(mContext, SearchHint, false);
            // The filter button only closes the keyboard and shows a toast.
            DataFun.Companion.showToast(mContext, "Error", "Coming Soon");
        }


    }

    @Override
    public void onViewMore(int Index) {
        Intent intent = new Intent(mContext, Details.class);
        intent.putExtra("id", MyBookList.get(Index).getBOOK_ID());
        startActivity(intent);

    }

    @Override
    public void onViewMedia(int Index) {
        Intent intent = new Intent(mContext, FileView.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("Data", MyBookList.get(Index).getMEDIA());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onChangeData(final int Index, final int ChangeType) {

        // Delete, unblock and block share one confirm dialog. The message defaults to the delete
        // text and is swapped for the other two types.
        switch (ChangeType) {
            case Constant.DELETE:
            case Constant.UNBLOCK:
            case Constant.BLOCK:
                String Message = getString(R.string.confirm_delete);
                if (ChangeType == Constant.UNBLOCK) {
                    Message = getString(R.string.confirm_unblock);
                } else if (ChangeType == Constant.BLOCK) {
                    Message = getString(R.string.confirm_block);
                }

                Utility.Companion.appConfirm(mContext, Message,
                        new Utility.Companion.AlertCallback() {
                            @Override
                            public void onAlertOk() {
                                // The book id is read when the user confirms, not when the dialog
                                // opens.
                                ChangeBookView(Index, MyBookList.get(Index).getBOOK_ID(), ChangeType);
                            }

                            @Override
                            public void onAlertCancel() {

                            }
                        });
                break;
            case Constant.EDIT:
                Intent intent = new Intent(mContext, NewBook1.class);
                intent.putExtra("id", MyBookList.get(Index).getBOOK_ID());
                intent.putExtra("index", Index);
                // Request code 3 is the one onActivityResult checks. The "index" extra lets the
                // editor report which row it changed.
                startActivityForResult(intent, 3);

                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled edit, leaves the list as it is.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            data.getIntExtra("index", -1);
            // A successful edit rebuilds the adapter and reloads from offset 0 rather than
            // patching a single row.
            buildView();
        }
    }

    /**
     * Stops early if there is no connection (the bar tells why), then shows the progress dialog.
     */
    private void ChangeBookView(final int Index, int BookId, final int Status) {
        if (!Utility.Companion.isConnected(mContext, mRecyclerView)) {
            return;
        }
        Utility.Companion.progress(mContext, true);
        // Server payload: the current user id, the book id, and the change type sent as
        // status_code.
        HashMap Extra = new HashMap<>();
        Extra.put("user_id", Data.GetUserData(mContext).getUSER_ID());
        Extra.put("book_id", BookId);
        Extra.put("status_code", Status);

        Api.Companion.apiPostCall(mContext, "book", "update_status", Extra, new Api.Companion.ApiResponse() {
            @Override
            public void onSuccess(@NotNull dcApi data) {
                Utility.Companion.progress(mContext, false);

                // Only a "Success" status changes the row. Any other status shows the server
                // message as an error toast and leaves the list untouched.
                if ("Success".equals(data.getStatus())) {
                    MDToast.makeText(mContext, data.getMessage(), MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show();
                    // Delete removes the row. Block or unblock stores the change type as the row's
                    // publish status, so the bind shows the matching label.
                    if (Status == Constant.DELETE) {
                        mAdapter.RemoveItem(Index);
                    } else {
                        mAdapter.ChangeStatus(Index, Status);
                    }
                } else {
                    MDToast.makeText(mContext, data.getMessage(), MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR).show();
                }
                // The tab count is refreshed after any server reply, success or not, but not when
                // the call itself fails.
                updateCount();

            }

            @Override
            public void onFail(@Nullable String result) {
                // On a network failure, the progress dialog is closed and a warning toast is
                // shown; the list is unchanged.
                Utility.Companion.progress(mContext, false);
                MDToast.makeText(mContext, getString(R.string.connection_failed), MDToast.LENGTH_SHORT, MDToast.TYPE_WARNING).show();
            }
        });
    }

    @Override
    public void onSendRequest(int Index, int BookID) {

    }

    @SuppressLint("RestrictedApi")
    public void onPopup(View v, final int index, final Callback.OnAction BookClick) {

        final dcmRequest book = MyBookList.get(index);

        final PopupMenu popup = new PopupMenu(mContext, v);
        popup.inflate(R.menu.my_action);


        final Menu rootMenu = popup.getMenu();
        final MenuItem mDetails = rootMenu.findItem(R.id.MenuDetails);
        final MenuItem mEdit = rootMenu.findItem(R.id.MenuEdit);
        final MenuItem mBlock = rootMenu.findItem(R.id.MenuBlock);
        final MenuItem mUnBlock = rootMenu.findItem(R.id.MenuUnBlock);
        final MenuItem mDelete = rootMenu.findItem(R.id.MenuDelete);
        // Publish status 2 hides Block and status 1 hides UnBlock. Any other status keeps both
        // items.
        if (book.getPUBLISH_STATUS() == 2) {
            mBlock.setVisible(false);
        } else if (book.getPUBLISH_STATUS() == 1) {
            mUnBlock.setVisible(false);
        }


        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Without a callback, no item has any effect.
                if (BookClick == null) {
                    return false;
                }

                if (item == mDetails) {
                    BookClick.onViewMore(index);
                } else if (item == mDelete) {
                    BookClick.onChangeData(index, Constant.DELETE);
                } else if (item == mEdit) {
                    BookClick.onChangeData(index, Constant.EDIT);
                } else if (item == mBlock) {
                    BookClick.onChangeData(index, Constant.BLOCK);
                } else if (item == mUnBlock) {
                    BookClick.onChangeData(index, Constant.UNBLOCK);
                }
                // Returns false for every item, including ones that were handled.
                return false;
            }
        });

        // MenuPopupHelper, a restricted AppCompat class, is used here so that the menu icons show.
        // That is why the method carries the RestrictedApi suppression.
        MenuPopupHelper menuHelper = new MenuPopupHelper(mContext, (MenuBuilder) rootMenu, v);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();

    }

    /**
     * Adapter backed directly by the static MyBookList. Each mutator changes the list and then
     * sends the matching notification.
     */
    private class aBook extends RecyclerView.Adapter<aBook.ViewHolder> {

        private Callback.OnAction BookClick;

        public aBook(OwnBooks mActivity) {
            // The fragment itself is the callback that every holder's clicks go to.
            this.BookClick = mActivity;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The row layout follows GridView, so the layout manager set in buildView and this
            // choice must agree.
            ConstraintLayout getView;
            if (GridView) {
                getView = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_grid_book, parent, false);
            } else {
                getView = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_mybook, parent, false);
            }
            return new ViewHolder(getView);
        }

        /**
         * Replaces all rows and redraws everything. Any exception is caught and ignored.
         */
        public void setDataSetChange(ArrayList<dcmRequest> TempDataSet) {
            try {
                MyBookList.clear();
                MyBookList.addAll(TempDataSet);
                notifyDataSetChanged();
            } catch (Exception ignore) {

            }
        }

        /**
         * Inserts the page at Offset and notifies only that range, so rows already shown are not
         * redrawn. An Offset beyond the list size throws and is ignored.
         */
        public void SetItemRangeChanged(int Offset, ArrayList<dcmRequest> TempDataSet) {
            try {
                MyBookList.addAll(Offset, TempDataSet);
                notifyItemRangeInserted(Offset, TempDataSet.size());
            } catch (Exception ignore) {

            }
        }

        /**
         * Sets the publish status in place and redraws just that row, so its Block or UnBlock
         * label changes.
         */
        public void ChangeStatus(int index, int status) {
            try {
                MyBookList.get(index).setPUBLISH_STATUS(status);
                notifyItemChanged(index);
            } catch (Exception ignore) {

            }

        }

        /**
         * Removing the row shifts later positions down by one, and notifyItemRemoved keeps the
         * adapter in step with that.
         */
        public void RemoveItem(int index) {
            try {
                MyBookList.remove(index);
                notifyItemRemoved(index);
            } catch (Exception ignore) {

            }

        }

        /**
         * A negative Index adds the item at the top. Any other index replaces that row.
         */
        public void SetItemChanged(int Index, dcmRequest mItem) {
            try {
                if (Index < 0) {
                    MyBookList.add(0, mItem);
                    notifyItemInserted(0);
                } else {
                    MyBookList.set(Index, mItem);
                    notifyItemChanged(Index);
                }
            } catch (Exception ignore) {

            }

        }


        @Override
        public int getItemCount() {
            return MyBookList.size();
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {

            dcmRequest book = MyBookList.get(position);
            if (GridView == false) {

                holder.more.setVisibility(View.VISIBLE);
                String mAuthor = book.getAUTHOR();
                String mPublisher = book.getPUBLISHER();
                // Cleared first, so an empty author or publisher does not keep the text of the
                // book this holder showed before.
                holder.tv_author.setText(null);
                holder.tv_publisher.setText(null);
                if (!Data.isEmptyString(mAuthor)) {
                    holder.tv_author.setText(mAuthor);
                }
                if (!Data.isEmptyString(mPublisher)) {
                    holder.tv_publisher.setText(mPublisher);
                }

                // Status 2 shows UnBlock and status 1 shows Block; status 0 hides both.
                if (book.getPUBLISH_STATUS() == 2) {
                    holder.UnBlock.setVisibility(View.VISIBLE);
                    holder.Block.setVisibility(View.GONE);
                } else if (book.getPUBLISH_STATUS() == 1) {
                    holder.UnBlock.setVisibility(View.GONE);
                    holder.Block.setVisibility(View.VISIBLE);
                } else if (book.getPUBLISH_STATUS() == 0) {
                    holder.UnBlock.setVisibility(View.GONE);
                    holder.Block.setVisibility(View.GONE);
                }

                // The lending type and the subject are looked up by id in the "LendingType" and
                // "Subject" lists held by Data.
                holder.tv_lending.setText(Data.GetListData(mContext, "LendingType", book.getCOST_TYPE()));
                holder.tv_edition.setText(Data.GetListData(mContext, "Subject", book.getSUBJECT_ID()));
                holder.tv_title.setText(book.getNAME());
                // The regional name, when present, replaces the plain name as the title.
                if (!Data.isEmptyString(book.getREGIONAL_NAME())) {
                    holder.tv_title.setText(book.getREGIONAL_NAME());
                }
                ArrayList<String> mMedia = book.getMEDIA();
                if (mMedia != null && mMedia.size() > 0) {
                    String Server_Path = Utility.Companion.getConstant(mContext, "ServerPath");
                    String single = mMedia.get(0);//Ignoring all other Media But 1st one
                    String Local_Path = Utility.Companion.getPath(mContext, "images", single);
                    if (single == null || single.isEmpty()) {
                        Glide.with(mContext).load(R.drawable.no_cover).into(holder.iv_cover);
                    } else {
                        // A cached local file is preferred. Otherwise, when a server path is
                        // configured, the server URL is loaded, with no_cover shown on error.
                        if (Utility.Companion.isExist(Local_Path)) {
                            Glide.with(mContext).load(Local_Path).into(holder.iv_cover);
                        } else if (Server_Path != null) {
                            Glide.with(mContext).load(Server_Path + single).apply(new RequestOptions().error(R.drawable.no_cover)).into(holder.iv_cover);
                            // Also downloads the image to Local_Path, so later binds find it
                            // locally.
                            new Api.Companion.DownloadFile(Local_Path, Server_Path + single).execute();
                        }
                    }
                } else {
                    Glide.with(mContext).load(R.drawable.no_cover).into(holder.iv_cover);
                }
            }
        }


        /**
         * Looks up both layouts' view ids. Clicks are wired only in list mode, where the Edit and
         * Delete buttons are also made visible.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private ImageView iv_cover;
            private TextView tv_title, tv_edition, tv_publisher, tv_author, tv_lending, more, tv_UName, Delete, Edit, Block, UnBlock;

            ViewHolder(View v) {
                super(v);

                iv_cover = v.findViewById(R.id.cover_pic);
                tv_title = v.findViewById(R.id.card_title);
                tv_author = v.findViewById(R.id.card_author);
                tv_edition = v.findViewById(R.id.card_subject);
                tv_publisher = v.findViewById(R.id.card_publish);
                tv_lending = v.findViewById(R.id.card_lending);
                tv_UName = v.findViewById(R.id.cardUser);

                more = v.findViewById(R.id.info);

                Delete = v.findViewById(R.id.CardDelete);
                Edit = v.findViewById(R.id.CardEdit);
                Block = v.findViewById(R.id.CardBlock);
                UnBlock = v.findViewById(R.id.CardUnBlock);

                if (!GridView) {
                    iv_cover.setOnClickListener(this);
                    tv_title.setOnClickListener(this);
                    more.setOnClickListener(this);
                    Edit.setOnClickListener(this);
                    Delete.setOnClickListener(this);
                    Block.setOnClickListener(this);
                    UnBlock.setOnClickListener(this);

                    Edit.setVisibility(View.VISIBLE);
                    Delete.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) for a holder not bound
                // to a row, e.g. one being removed; such a click is ignored.
                int Index = getAdapterPosition();

                if (BookClick == null || Index == RecyclerView.NO_POSITION) {
                    return;
                }

                // Routes the click by which view was hit. In grid mode, "more" opens the popup
                // menu; in list mode, "more" and the title open details, and the cover opens the
                // media.
                if (GridView == true && v == more) {
                    onPopup(v, Index, BookClick);
                } else if (v == more) {
                    BookClick.onViewMore(Index);
                } else if (v == tv_title) {
                    BookClick.onViewMore(Index);
                } else if (v == iv_cover) {
                    BookClick.onViewMedia(Index);
                } else if (v == Delete) {
                    BookClick.onChangeData(Index, Constant.DELETE);
                } else if (v == Edit) {
                    BookClick.onChangeData(Index, Constant.EDIT);
                } else if (v == Block) {
                    BookClick.onChangeData(Index, Constant.BLOCK);
                } else if (v == UnBlock) {
                    BookClick.onChangeData(Index, Constant.UNBLOCK);
                }

            }
        }
    }
}
